package a_machine.boxes;

import a_machine.MainGUI;
import a_machine.util.Translations;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

/**
 * It asks whether unsaved changes should be saved
 */
public class SaveBox {

	/**
	 * It displays a box with the buttons save, don't save and cancel
	 * @param title the title of the dialog
	 * @param header the header of the dialog
	 * @param content the content of the dialog
	 * @return 1 to save, 0 not to save, -1 if the box is cancelled or closed
	 */
	public static int display(String title, String header, String content) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initOwner(MainGUI.getWindow());
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		ButtonType save = new ButtonType(Translations.get(Translations.SAVE), ButtonBar.ButtonData.YES);
		ButtonType dontSave = new ButtonType(Translations.get(Translations.DONT_SAVE_BUTTON), ButtonBar.ButtonData.NO);
		ButtonType cancel = new ButtonType(Translations.get(Translations.CANCEL_BUTTON), ButtonBar.ButtonData.CANCEL_CLOSE);
		alert.getButtonTypes().setAll(save, dontSave, cancel);
		Optional<ButtonType> result = alert.showAndWait();
		if(result.isPresent() && result.get() == save)
			return 1;
		if(result.isPresent() && result.get() == dontSave)
			return 0;
		return -1;
	}

}
