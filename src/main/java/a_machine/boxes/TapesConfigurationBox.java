/*
 * Builds a modal dialog with one field per tape of machine, prefilled from the action's current
 * mapping. In each field the user enters which tape of extMachine that tape maps to. For I/O
 * machines, read-only input and output fields come before and after the numbered tapes. On OK,
 * validate turns the fields into an ordered map from tape key to target tape, or sets static error
 * flags when it fails. The filter then keeps the dialog open and shows the matching error. display
 * returns the map, or null when cancelled.
 */
package a_machine.boxes;

import a_machine.MainGUI;
import a_machine.TuringMachine;
import a_machine.components.MachineAction;
import a_machine.util.Translations;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.stage.Modality;

/**
 * Displays a dialog box where the user maps the tapes of a machine to the tapes of another machine
 */
public class TapesConfigurationBox {
    //Results
    private static LinkedHashMap<String, String> result;
    /**
     * Error flags read by the OK filter to choose its message, checked in the order tapeError,
     * duplicateTape, missingTapes; display resets all three before showing the dialog.
     */
    private static boolean tapeError;
    private static boolean duplicateTape;
    private static boolean missingTapes;

    /**
     * Display the field dialog box
     * @param title title of the window
     * @param header title at the top of the dialog
     * @param content inner content of the dialog
     * @param text default value of the dialog
     * @return a LinkedHashMap<String, String> that matches the tapes to the configured tapes, or null if cancelled
     */
    public static LinkedHashMap<String, String> display(TuringMachine machine, TuringMachine extMachine, MachineAction action, String title, String header, String content, String text) {
        tapeError = false;
        duplicateTape = false;
        missingTapes = false;
        result = null;

        TextInputDialog dialog = new TextInputDialog(text);
        dialog.initOwner(MainGUI.getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setContentText(content);
        dialog.getDialogPane().getScene().getWindow().setWidth(300);
        dialog.getDialogPane().getScene().getStylesheets().add("style.css");
        dialog.getDialogPane().getStyleClass().add("no-img-pane");

        //Members init
        GridPane tapesGridPane = new GridPane();
        tapesGridPane.setHgap(20);
        tapesGridPane.setVgap(10);

        ArrayList<TextField> textFields = new ArrayList<>();
        // Input tape field at grid index 0, showing "I" when the other machine also has an input
        // tape and "-" otherwise; it is read-only because validate maps it without reading it.
        TextField inputTextField = (machine.isIOMachine() ? addTextField(Translations.get(Translations.TAPE) + " I", (extMachine.isIOMachine() ? "I" : "-"), 0, tapesGridPane) : null);
        if (inputTextField != null)
            inputTextField.setEditable(false);

        //Tapes textFields
        for (int i = 0; i < machine.getTapes().size(); i++) {
            // Keys are 1-based strings, since i + 1 is added before the empty string: i = 0 gives
            // "1". A null lookup is shown as "-", meaning unmapped.
            String tapeId = action.getTape(i + 1 + "");
            TextField textField;
            // For an I/O machine the input field already takes index 0, so each numbered tape
            // moves up one grid index.
            if (!machine.isIOMachine()) {
                textField = addTextField(Translations.get(Translations.TAPE) + " " + (i + 1), (tapeId == null ? "-" : tapeId), i, tapesGridPane);
            }
            else {
                textField = addTextField(Translations.get(Translations.TAPE) + " " + (i + 1), (tapeId == null ? "-" : tapeId), i + 1, tapesGridPane);
            }
            textFields.add(textField);
        }

        //Output tape if IOMachine
        TextField outputTextField = (machine.isIOMachine() ? addTextField(Translations.get(Translations.TAPE) + " O", (extMachine.isIOMachine() ? "O" : "-"), machine.getTapes().size() + 1, tapesGridPane) : null);
        if (outputTextField != null)
            outputTextField.setEditable(false);

        ColumnConstraints col = new ColumnConstraints();
        col.setPrefWidth(75);
        col.setHalignment(HPos.RIGHT);
        // The same constraints object is applied to all four columns: label and field of the left
        // pair, then label and field of the right pair.
        tapesGridPane.getColumnConstraints().addAll(col, col, col, col);
        BorderPane tapesBorderPane = new BorderPane(tapesGridPane);

        //Description of the string tapes
        Label tapesLabel = new Label(Translations.get(Translations.TAPES_CONFIGURATION_DESCRIPTION));
        tapesLabel.setAlignment(Pos.CENTER);
        tapesLabel.setMinWidth(Region.USE_PREF_SIZE);
        tapesBorderPane.setBottom(tapesLabel);

        BorderPane.setAlignment(tapesBorderPane.getBottom(), Pos.CENTER);
        BorderPane.setMargin(tapesBorderPane.getBottom(), new Insets(20, 0, 0, 0));

        dialog.getDialogPane().setContent(tapesBorderPane);

        Button okButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.OK);
        Button cancelButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.CANCEL);

        okButton.addEventFilter(ActionEvent.ACTION, e -> {
            // validate resets result and its flags on each call, so every OK press is judged
            // afresh.
            result = validate(machine, extMachine, textFields);
            if (result == null) {
                e.consume();
                if (tapeError)
                    ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.INVALID_TAPES_INDICES), Translations.get(Translations.INVALID_TAPES_INDICES_DESCRIPTION_1));
                else if (duplicateTape)
                    ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.INVALID_TAPES_INDICES), Translations.get(Translations.INVALID_TAPES_INDICES_DESCRIPTION_2));
                else if (missingTapes)
                    ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.INVALID_TAPES_INDICES), Translations.get(Translations.INVALID_TAPES_INDICES_DESCRIPTION_3));
            }
        });
        cancelButton.setText(Translations.get(Translations.CANCEL_BUTTON));

        // Focus goes to the first field shown: the input field, else tape 1, else none when there
        // are no fields.
        TextField selectedTextField = (inputTextField != null ? inputTextField : textFields.size() > 0 ? textFields.get(0) : null);
        if (selectedTextField != null)
            Platform.runLater(selectedTextField::requestFocus);

        dialog.showAndWait();

        return result;
    }

    private static TextField addTextField(String label, String text, int index, GridPane instructionsGridPane) {
        Label inputLabel = new Label(label);
        inputLabel.setMinWidth(Region.USE_PREF_SIZE);
        TextField textField = createTextField(text);
        addToPane(instructionsGridPane, inputLabel, textField, index);

        return textField;
    }

    private static TextField createTextField(String text) {
        TextField textField = new TextField(text);
        textField.setPromptText("-");
        textField.setAlignment(Pos.CENTER);
        return textField;
    }

    private static void addToPane(GridPane pane, Label label, TextField textField, int i) {
        if (i % 2 == 0) {
            pane.add(label, 0, i / 2);
            pane.add(textField, 1, i / 2);
        }
        else {
            pane.add(label, 2, i / 2);
            pane.add(textField, 3, i / 2);
        }
    }

    /**
     * Builds the map in insertion order: "I" to "I" when both machines are I/O, then each numbered
     * tape whose field is not "-", then "O" to "O". Returns null at the first bad field or when
     * any target is used twice.
     */
    private static LinkedHashMap<String, String> validate(TuringMachine machine, TuringMachine extMachine, ArrayList<TextField> textFields) {
        result = null;
        tapeError = false;
        duplicateTape = false;

        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        int count = 0;
        ArrayList<String> values = new ArrayList<>();
        boolean good = true;

        //Map input tape
        if (machine.isIOMachine())
            if (extMachine.isIOMachine())
                map.put("I", "I");
        //Validate remaining strings
        while (count < textFields.size() && good) {
            String key = (count + 1) + "";
            String value = textFields.get(count).getText().trim();

            // "-" leaves the tape unmapped: it is neither put in the map nor counted when checking
            // duplicates.
            if (!value.equals("-")) {
                // The pattern rejects 0, signs, leading zeros and numbers too long for an int, so
                // equal numbers always have equal strings.
                if (value.matches("[1-9][0-9]{0,8}")) {
                    int intValue = Integer.parseInt(value);
                    // Targets range from 1 to extMachine's tape count; e.g. with 3 tapes, "4" sets
                    // tapeError.
                    if (intValue > 0 && intValue <= extMachine.getTapes().size())
                        map.put(key, value);
                    else {
                        good = false;
                        tapeError = true;
                    }
                    values.add(value);
                }
                else {
                    good = false;
                    tapeError = true;
                }
            }
            count++;
        }

        //Map output tape
        if (machine.isIOMachine())
            if (extMachine.isIOMachine())
                map.put("O", "O");

        //Check for duplicate tapes
        if (good) {
            // Sorting brings equal strings next to each other so that comparing neighbours finds
            // duplicates; e.g. "2", "1", "2" sorts to "1", "2", "2", and the second pair matches.
            values.sort(String::compareTo);
            for (int i = 0; i < values.size() - 1; i++) {
                if (values.get(i).equals(values.get(i + 1))) {
                    good = false;
                    duplicateTape = true;
                }
            }
        }

        // A null return tells the OK filter to consult the flags and keep the dialog open.
        return (good ? map : null);
    }
}
