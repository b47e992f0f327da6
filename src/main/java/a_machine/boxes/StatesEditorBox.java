/*
 * Opens a modal dialog for editing the state selected in a list view: its name, description, and
 * initial and final flags. The OK button's event filter checks the name with validate. It also
 * refuses to clear the initial flag on the machine's current initial state. In either failure it
 * keeps the dialog open and shows an error. Only when both checks pass does it build a new State
 * and store it, with the initial flag, in the static result. display returns that result after
 * showAndWait ends, or null if the dialog was cancelled.
 */
package a_machine.boxes;

import a_machine.MainGUI;
import a_machine.TuringMachine;
import a_machine.components.State;
import a_machine.components.StateSet;
import a_machine.util.Common;
import a_machine.util.Translations;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.util.Pair;

public class StatesEditorBox {
    /**
     * Shared between display and its OK filter; reset to null on each call so that a cancelled
     * dialog returns null rather than the previous answer.
     */
    private static Pair<State, Boolean> result;

    public static Pair<State, Boolean> display(TuringMachine machine, ListView<State> listView, String title, String header, String content, String text) {
        result = null;

        TextInputDialog dialog = new TextInputDialog(text);
        dialog.initOwner(MainGUI.getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setContentText(content);
        dialog.getDialogPane().getScene().getStylesheets().add("style.css");
        dialog.getDialogPane().getStyleClass().add("no-img-pane");

        TextField textField = new TextField();
        TextField description = new TextField();
        CheckBox isInitial = new CheckBox(Translations.get(Translations.INITIAL));
        CheckBox isFinal = new CheckBox(Translations.get(Translations.FINAL));

        // Must be non-null: its name, description and flags fill the fields, and it is the one
        // state whose current name validate lets the user keep.
        State selectedState = listView.getSelectionModel().getSelectedItem();
        textField.setText(selectedState.getState());
        textField.setPromptText(Translations.get(Translations.STATE));
        textField.selectAll();

        description.setText(selectedState.getDescription());
        description.setPromptText(Translations.get(Translations.DESCRIPTION));
        // Recorded before any editing so the OK filter can tell whether the user unchecked the
        // state that is the machine's initial state.
        boolean wasInitial;
        isInitial.setSelected(wasInitial = machine.getStateSet().getInitialState().equals(selectedState));
        isInitial.setMinWidth(Region.USE_PREF_SIZE);

        isFinal.setSelected(selectedState.isFinal());
        isFinal.setMinWidth(Region.USE_PREF_SIZE);

        GridPane pane = new GridPane();
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        col1.setPercentWidth(75);
        col2.setPercentWidth(25);
        pane.getColumnConstraints().addAll(col1, col2);
        pane.setHgap(20);
        pane.setVgap(10);

        pane.add(textField, 0, 0);
        pane.add(isInitial, 1, 0);
        pane.add(description, 0, 1);
        pane.add(isFinal, 1, 1);

        dialog.getDialogPane().setContent(pane);

        Button okButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.OK);
        Button cancelButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.CANCEL);

        // An event filter runs before the dialog's own OK handling, so consuming the event leaves
        // the dialog open for the user to correct the input.
        okButton.addEventFilter(ActionEvent.ACTION, e -> {
            if (!validate(machine.getStateSet(), selectedState, textField.getText())) {
                e.consume();
                // Chooses between the two messages: a regex mismatch first, otherwise the name is
                // already used by another state.
                if (!textField.getText().matches(Common.stateRegex)) {
                    ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.INVALID_NAME), Translations.get(Translations.INVALID_NAME_DESCRIPTION_1));
                }
                else {
                    ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.INVALID_NAME), Translations.get(Translations.INVALID_NAME_DESCRIPTION_2));
                }
            }
            else if (wasInitial && !isInitial.isSelected()) {
                e.consume();
                ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.NULL_INITIAL_STATE), Translations.get(Translations.NULL_INITIAL_STATE_DESCRIPTION));
            }
            else {
                // Builds a fresh State instead of changing the selected one, with trimmed name and
                // description; the caller receives it paired with the Initial checkbox value.
                State q = new State(textField.getText().trim(), isFinal.isSelected());
                q.setDescription(description.getText().trim());

                result = new Pair<>(q, isInitial.isSelected());
            }
        });
        cancelButton.setText(Translations.get(Translations.CANCEL_BUTTON));

        // Deferred so the focus request runs once the dialog is showing, after showAndWait has
        // started its loop.
        Platform.runLater(() -> {
            textField.requestFocus();
        });

        dialog.showAndWait();

        return result;
    }

    /**
     * Accepts a name that matches Common.stateRegex and is either the selected state's current
     * name or absent from the set; e.g. keeping q1 as q1 passes, while renaming q1 to an existing
     * q2 fails.
     */
    private static boolean validate(StateSet stateSet, State selectedState, String state) {
        return state.matches(Common.stateRegex) && (selectedState.getState().equals(state) || stateSet.get(state) == null);
    }
}
