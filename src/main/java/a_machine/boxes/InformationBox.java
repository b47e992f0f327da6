package a_machine.boxes;

import a_machine.MainGUI;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;

/**
 * It creates an information box
 */
public class InformationBox {

	/**
	 * It displays a simple information box
	 * @param title the title of the dialog
	 * @param header the header of the dialog
	 * @param content the content of the dialog
	 * @param img the image of the dialog (it could also be null)
	 */
	public static void display(String title, String header, String content, String img) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initOwner(MainGUI.getWindow());
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		// dialog width is fixed, but the height can change depending on the text length
		alert.getDialogPane().setStyle("-fx-min-width:500px;-fx-max-width:500px;");

		// With an image, the text is shown in a wrapping label above the image, in place of the
		// default content area. With null, only the plain content text is shown.
		if(img != null) {
			GridPane pane = new GridPane();
			ImageView imageView = new ImageView(new Image(img));
			// Width is fixed at 100 and the height scales to keep the ratio, so a 200x300 image
			// shows as 100x150.
			imageView.setFitWidth(100);
			imageView.setPreserveRatio(true);
			imageView.setSmooth(true);
			imageView.setCache(true);
			Label label = new Label(content);
			label.setWrapText(true);
			pane.add(label, 0, 0);
			pane.add(new BorderPane(imageView), 0, 1);
			pane.setVgap(20);
			alert.getDialogPane().setContent(pane);
		}
		// show does not block, so the caller continues while the box is open.
		alert.show();
	}

}
