package a_machine.boxes;

import static a_machine.util.Translations.*;

import a_machine.MainGUI;
import a_machine.components.Alphabet;
import a_machine.components.Tape;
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

/**
 * It is used to insert an additional string of the alphabet.
 */
public class AddTapeViewBox {

	/**
	 * Shared by every call: reset on entry and set only by an accepted OK, so cancelling returns
	 * null.
	 */
	private static Tape result;

	/**
	 * It shows an input box which permits to enter a new string of the alphabet.
	 * @param gui a <code>TuringMachineGUI</code> which acts as a GUI
	 * @param title the title of the dialog
	 * @param header the header of the dialog
	 * @param content the content of the dialog
	 * @param text the default text being shown
	 * @return the inserted string
	 */
	public static Tape display(TuringMachineGUI gui, String title, String header, String content, String text) {
		result = null;	// "CANCEL" clicked
		TextInputDialog dialog = new TextInputDialog(text);
		dialog.initOwner(MainGUI.getWindow());
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		dialog.setContentText(content);
		dialog.getDialogPane().getScene().getStylesheets().add("style.css");
		dialog.getDialogPane().getStyleClass().add("no-img-pane");
		TextField textField = (TextField)dialog.getDialogPane().lookup("TextField");

		Button okButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.OK);
		Button cancelButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.CANCEL);

		textField.setOnKeyPressed((KeyEvent e) -> {
			// SHORTCUT is Ctrl, or Cmd on macOS. The shortcut inserts the alphabet's first symbol
			// at the caret or over the selection.
			if(KeyCodeCombination.keyCombination("SHORTCUT+F").match(e))
				// if there is some selected text, it is replaced by the 'first' symbol of the alphabet
				if(textField.getSelectedText().length() > 0)
					textField.replaceSelection(""+gui.getMachine().getAlphabet().getFirst());
				else {
					// The symbol is inserted at caret index c and the caret moves past it. For
					// "ab" with c = 1, the symbol lands between a and b and the caret goes to 2.
					int c = textField.getCaretPosition();
					if(c == textField.getText().length())
						textField.setText(textField.getText()+gui.getMachine().getAlphabet().getFirst());
					else
						textField.setText(textField.getText().substring(0, c)+gui.getMachine().getAlphabet().getFirst()+textField.getText().substring(c));
					textField.positionCaret(c+1);
				}
		});

		// the check is done just after the "OK" button has been clicked: if there is an error, the event is consumed
		okButton.addEventFilter(ActionEvent.ACTION, e -> {
			// Validation runs on the trimmed text, and a failure consumes the event so the dialog
			// stays open.
			if(!validate(gui.getMachine().getAlphabet(), textField.getText().trim())) {
				e.consume();
				ErrorBox.display(Translations.get(ERROR), Translations.get(INVALID_STRING), Translations.get(INVALID_STRING_DESCRIPTION_4));
			}
			else
				result = new Tape(gui.getMachine().getAlphabet(), textField.getText().trim());
		});
		cancelButton.setText(Translations.get(CANCEL_BUTTON));
		dialog.showAndWait();

		return result;
	}

	/**
	 * It checks if the inserted string is composed by symbols contained in the alphabet and its blank symbol
	 * @param alphabet an <code>Alphabet</code>
	 * @param chars the inserted string
	 * @return tells if the inserted string is accepted
	 */
	private static boolean validate(Alphabet alphabet, String chars) {
		boolean good = true;
		// checks if each character of the new string is contained in the alphabet or it is the blank symbol
		for(int i = 0; i<chars.length(); i++)
			if((alphabet.getFirst() != chars.charAt(i)) && (alphabet.toString().indexOf(chars.charAt(i)) == -1))
				good = false;
		return good;
	}

}
