package a_machine.boxes;

import a_machine.MainGUI;

import javafx.scene.control.Alert;
import javafx.stage.Modality;

/**
 * It creates an error box
 */
public class ErrorBox {

	/**
	 * It displays an error box and waits until it is closed, so a dialog underneath stays open
	 * @param title the title of the dialog
	 * @param header the header of the dialog
	 * @param content the content of the dialog
	 */
	public static void display(String title, String header, String content) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.initOwner(MainGUI.getWindow());
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		alert.showAndWait();
	}

}
