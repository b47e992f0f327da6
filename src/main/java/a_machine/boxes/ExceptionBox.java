package a_machine.boxes;

import static a_machine.util.Translations.*;

import a_machine.MainGUI;
import a_machine.util.Translations;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;

/**
 * It is used when an exception is thrown: a dialog is shown in which it is possible to read the exception and, eventually,
 * to send an email with its stack trace
 */
public class ExceptionBox {

	/**
	 * It displays a dialog which contains the stack trace of an unexpected exception
	 * @param title the title of the dialog
	 * @param header the header of the dialog
	 * @param content the content of the dialog (in this case, it is used to store the exception stack trace)
	 */
	public static void display(String title, String header, String content) {
		Alert alert = new Alert(Alert.AlertType.ERROR);	// for the icon
		alert.initOwner(MainGUI.getWindow());
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		// dialog width is fixed
		alert.getDialogPane().setStyle("-fx-min-width:800px;-fx-max-width:800px;");
		TextArea stackTraceArea = new TextArea(content);
		stackTraceArea.setEditable(false);
		stackTraceArea.setWrapText(true);
		stackTraceArea.setMinHeight(400);
		stackTraceArea.setFocusTraversable(false);
		stackTraceArea.setStyle("-fx-text-fill:red;");
		alert.getDialogPane().setContent(stackTraceArea);
		// Replaces the default OK-only buttons so the user can decline sending. OK is relabelled
		// as the send action.
		alert.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
		Button okButton = (Button)alert.getDialogPane().lookupButton(ButtonType.OK);
		okButton.setText(Translations.get(SEND));
		((Button)alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(Translations.get(CANCEL_BUTTON));

		// if the "OK" button is clicked, Java will try to open a mailto containing the exception stack trace
		// otherwise (i.e. if that button is not clicked) the box is closed
		Optional<ButtonType> result = alert.showAndWait();
		// Only OK proceeds. Cancel or an empty result just closes the box.
		if(result.isPresent() && (result.get() == ButtonType.OK)) {
			Desktop desktop = Desktop.getDesktop();
			String subject = "";
			String body = "";
			try {
				// URLEncoder writes spaces as '+', which a mailto URI would show literally, so
				// they become %20: "Exception in A-Machine" becomes "Exception%20in%20A-Machine".
				// A '+' in the input is already encoded as %2B, so this replace leaves it alone.
				subject = URLEncoder.encode("Exception in A-Machine", "UTF-8").replace("+", "%20");
				body = URLEncoder.encode(content, "UTF-8").replace("+", "%20");
			}
			catch(UnsupportedEncodingException e) {
				// If encoding fails, subject and body keep their empty values and the mail is
				// still attempted.
				ErrorBox.display(Translations.get(ERROR), "", Translations.get(SOMETHING_WENT_WRONG));
			}
			String mail = "mailto"+":support@amachine.example?subject="+subject+"&body="+body;
			URI uri = URI.create(mail);
			try {
				desktop.mail(uri);
			}
			catch(IOException e) {
				ErrorBox.display(Translations.get(ERROR), "", Translations.get(SOMETHING_WENT_WRONG));
			}
		}
	}

}
