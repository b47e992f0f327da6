package a_machine.boxes;

import a_machine.MainGUI;
import a_machine.util.Translations;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

/**
 * It asks the user to confirm an action
 */
public class ConfirmationBox {

	/**
	 * It displays a confirmation box
	 * @param title the title of the dialog
	 * @param header the header of the dialog
	 * @param content the content of the dialog
	 * @return true if "OK" is clicked, false if the box is cancelled or closed
	 */
	public static boolean display(String title, String header, String content) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(MainGUI.getWindow());
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		Button cancelButton = (Button)alert.getDialogPane().lookupButton(ButtonType.CANCEL);
		cancelButton.setText(Translations.get(Translations.CANCEL_BUTTON));
		Optional<ButtonType> result = alert.showAndWait();
		return result.isPresent() && result.get() == ButtonType.OK;
	}

}
