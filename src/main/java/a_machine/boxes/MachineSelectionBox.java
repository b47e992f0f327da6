/*
 * Shows a modal confirmation dialog that asks the user to pick between a default and an IO Turing
 * machine with two radio buttons in one toggle group. The static result is set only by the OK
 * button's event filter, which runs before the dialog closes, and is read after showAndWait
 * returns. The caller gets true for IO, false for default, and null when the dialog is cancelled
 * or closed.
 */
package a_machine.boxes;

import a_machine.MainGUI;
import a_machine.util.Translations;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;

public class MachineSelectionBox {
	
	private static Boolean result;
	
	public static Boolean display(String title, String header, String content) {
		// Reset first so a cancel returns null instead of the answer from an earlier call.
		result = null;
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(MainGUI.getWindow());
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		GridPane pane = new GridPane();
		ToggleGroup group = new ToggleGroup();
		RadioButton defaultMachineButton = new RadioButton(
				Translations.get(Translations.DEFAULT_TURING_MACHINE)
		);
		RadioButton ioMachineButton = new RadioButton(
				Translations.get(Translations.IO_TURING_MACHINE)
		);
		// The default button starts selected and both share one group, so on OK exactly one is
		// selected and the result is never null.
		defaultMachineButton.setSelected(true);
		defaultMachineButton.setToggleGroup(group);
		ioMachineButton.setToggleGroup(group);
		pane.add(defaultMachineButton, 0, 0);
		pane.add(ioMachineButton, 0, 1);
		pane.setVgap(10);
		pane.setPadding(new Insets(15, 0, 10, 25));
		Button okButton = (Button)alert.getDialogPane().lookupButton(
				ButtonType.OK);
		Button cancelButton = (Button)alert.getDialogPane().lookupButton(
				ButtonType.CANCEL);
		// Actions
		okButton.addEventFilter(ActionEvent.ACTION, e -> {
			result = ioMachineButton.isSelected();
		});
		cancelButton.setText(Translations.get(Translations.CANCEL_BUTTON));
		alert.getDialogPane().setContent(pane);
		alert.getDialogPane().setMinWidth(400.0);
		// Request focus on the first radio button by default.
		Platform.runLater(defaultMachineButton::requestFocus);
		// Show alert.
		alert.showAndWait();
		return result;
	}

}
