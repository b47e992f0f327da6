/*
 * Shows a modal text dialog for editing a tape's contents as a string of symbols. The dialog's
 * built-in text field gets a Shortcut+F key handler. The OK filter accepts the trimmed text only
 * if every character belongs to the machine's alphabet, and stores it in the static result.
 * display returns that result, or null when cancelled.
 */
package a_machine.boxes;

import a_machine.MainGUI;
import a_machine.components.Alphabet;
import a_machine.gui.TuringMachineGUI;
import a_machine.util.Translations;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;

public class TapeViewEditorBox {
    /**
     * Reset to null on each display call so that a cancelled dialog returns null.
     */
    private static String result;

    public static String display(TuringMachineGUI gui, String title, String header, String content, String text) {
        result = null;

        TextInputDialog dialog = new TextInputDialog(text);
        dialog.initOwner(MainGUI.getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setContentText(content);
        dialog.getDialogPane().getScene().getStylesheets().add("style.css");
        dialog.getDialogPane().getStyleClass().add("no-img-pane");

        // Finds the dialog's own input field through a CSS type selector, so the handlers below
        // act on the field the user types into.
        TextField textField = (TextField)dialog.getDialogPane().lookup("TextField");

        Button okButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.OK);
        Button cancelButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.CANCEL);

        //Shortcut+F inserts the alphabet's first symbol at the caret
        textField.setOnKeyPressed((KeyEvent e) -> {
            if (KeyCodeCombination.keyCombination("SHORTCUT+F").match(e)) {
                // With a selection, the symbol replaces it; otherwise it is spliced in at the
                // caret and the caret moves past it.
                if (textField.getSelectedText().length() > 0)
                    textField.replaceSelection("" + gui.getMachine().getAlphabet().getFirst());
                else {
                    int c = textField.getCaretPosition();
                    // Example: text "ab" with the caret at 1 becomes "a", the symbol, then "b",
                    // and the caret ends at 2.
                    if (c == textField.getText().length())
                        textField.setText(textField.getText() + gui.getMachine().getAlphabet().getFirst());
                    else
                        textField.setText(textField.getText().substring(0, c) + gui.getMachine().getAlphabet().getFirst() + textField.getText().substring(c));
                    textField.positionCaret(c + 1);
                }
            }
        });

        okButton.addEventFilter(ActionEvent.ACTION, e -> {
            // Consuming the event keeps the dialog open after the error message.
            if (!validate(gui.getMachine().getAlphabet(), textField.getText().trim())) {
                e.consume();
                ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.INVALID_STRING), Translations.get(Translations.INVALID_STRING_DESCRIPTION_4));
            }
            else {
                result = textField.getText().trim();
            }
        });
        cancelButton.setText(Translations.get(Translations.CANCEL_BUTTON));

        dialog.showAndWait();

        return result;
    }

    /**
     * Checks every character, accepting it if it equals the alphabet's first symbol or occurs in
     * the alphabet's string form; an empty string passes.
     */
    private static boolean validate(Alphabet alphabet, String chars) {
        boolean good = true;
        for (int i = 0; i < chars.length(); i++)
            if (alphabet.getFirst() != chars.charAt(i) && alphabet.toString().indexOf(chars.charAt(i)) == -1)
                good = false;
        return good;
    }
}
