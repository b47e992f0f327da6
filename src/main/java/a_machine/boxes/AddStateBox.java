package a_machine.boxes;

import static a_machine.util.Translations.*;

import a_machine.MainGUI;
import a_machine.components.State;
import a_machine.components.StateSet;
import a_machine.util.Common;
import a_machine.util.Translations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.util.Pair;

/**
 * It is used to add a new state to the machine.
 */
public class AddStateBox {

	/**
	 * Shared by every call: reset on entry and set only by an accepted OK, so cancelling returns
	 * null.
	 */
	private static Pair<State, Boolean> result;

	/**
	 * It displays a dialog in which it is possible to insert the characteristics of the state which has to be added.
	 * @param stateSet a <code>StateSet</code>
	 * @param title the title of the dialog
	 * @param header the header of the dialog
	 * @param content the content of the dialog
	 * @param text the default text being shown
	 * @return a pair <code>&lt;State, IsInitial&gt;</code>
	 */
	public static Pair<State, Boolean> display(StateSet stateSet, String title, String header, String content, String text) {
		result = null;	// "CANCEL" clicked
		TextInputDialog dialog = new TextInputDialog(text);
		dialog.initOwner(MainGUI.getWindow());
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		dialog.setContentText(content);
		dialog.getDialogPane().getScene().getStylesheets().add("style.css");
		dialog.getDialogPane().getStyleClass().add("no-img-pane");

		// These fields replace the dialog's content in the grid below, so they are read directly
		// instead of through the dialog's result.
		TextField textField = new TextField();
		TextField description = new TextField();
		textField.setPromptText(Translations.get(STATE));
		description.setPromptText(Translations.get(DESCRIPTION));
		CheckBox isInitial = new CheckBox(Translations.get(INITIAL));
		CheckBox isFinal = new CheckBox(Translations.get(FINAL_STATE));

		GridPane pane = new GridPane();
		ColumnConstraints col1 = new ColumnConstraints();
		ColumnConstraints col2 = new ColumnConstraints();
		// The name and description take the wide left column and the two check boxes take the
		// right column.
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

		// the check is done just after the "OK" button has been clicked: if there is an error, the event is consumed
		okButton.addEventFilter(ActionEvent.ACTION, e -> {
			// The name must match the whole pattern: a letter or underscore followed by at least
			// one word character. "q0" and "_a" pass, while "q" and "0q" fail. Surrounding spaces
			// also fail the match.
			if(!validate(stateSet, textField.getText())) {
				e.consume();
				// The pattern is tested again only to pick the message. If it matches, the failure
				// must be a name already in use.
				if(!textField.getText().matches(Common.stateRegex))
					ErrorBox.display(Translations.get(ERROR), Translations.get(INVALID_NAME), Translations.get(INVALID_NAME_DESCRIPTION_1));
				else
					ErrorBox.display(Translations.get(ERROR), Translations.get(INVALID_NAME), Translations.get(INVALID_NAME_DESCRIPTION_2));
			}
			else {
				State q = new State(textField.getText().trim(), isFinal.isSelected());
				q.setDescription(description.getText());
				// The state is not added to stateSet here. The caller gets it together with the
				// initial flag.
				result = new Pair<>(q, isInitial.isSelected());
			}
		});
		cancelButton.setText(Translations.get(CANCEL_BUTTON));

		// focuses on the text field as soon as the dialog is shown
		Platform.runLater(textField::requestFocus);

		dialog.showAndWait();

		return result;
	}

	/**
	 * Checks if the new state is valid
	 * @param stateSet a <code>StateSet</code>
	 * @param state the new state
	 * @return tells if the new state is valid
	 */
	private static boolean validate(StateSet stateSet, String state) {
		// Names are compared with equals, so the check is case-sensitive: "Q0" and "q0" can both
		// exist.
		Pattern r = Pattern.compile(Common.stateRegex);
		Matcher m = r.matcher(state);
		boolean good = true;
		if(!m.matches())
			good = false;
		else
			for(State s:stateSet.getStates())
				if(s.getState().equals(state))
					good = false;
		return good;
	}

}
