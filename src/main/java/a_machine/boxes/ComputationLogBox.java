package a_machine.boxes;

import static a_machine.util.Translations.*;

import a_machine.MainGUI;
import a_machine.gui.TapesContainer;
import a_machine.util.Translations;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;

/**
 * It constructs a box which contains the system logs in the GUI
 */
public class ComputationLogBox {

	/**
	 * Only the most recently displayed box is held here. closeBox and getTextArea act on that box,
	 * and each display call replaces it.
	 */
	private static Alert alert;
	private static TextArea textArea;

	/**
	 * It displays the system logs in a separate box
	 * @param container a <code>TapesContainer</code>, used to re-enable the button to re-open this box
	 * @param title the title of the dialog
	 * @param header the header of the dialog
	 * @param content the content of the dialog
	 */
	public static void display(TapesContainer container, String title, String header, StringProperty content) {
		alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initOwner(MainGUI.getWindow());
		alert.initModality(Modality.WINDOW_MODAL);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.getDialogPane().setStyle("-fx-graphic:null;");
		textArea = new TextArea(content.getValue());
		// Puts the caret at the end so the newest lines are visible when the box opens.
		textArea.positionCaret(textArea.getLength());
		textArea.setEditable(false);
		textArea.setMinHeight(500);
		textArea.setPromptText(Translations.get(NO_LOG_AVAILABLE));
		// Once bound, the area's text can only change through the property. Setting it directly
		// would throw.
		textArea.setFocusTraversable(false);
		// links the text-area's value to the property
		textArea.textProperty().bind(content);
		// when the text changes, the listener is used to make sure that the caret always shows the last editing (i.e. the last line of text is shown)
		content.addListener((observable, oldValue, newValue) -> textArea.positionCaret(textArea.getLength()));
		alert.getDialogPane().setContent(new BorderPane(textArea));
		// if the box is closed, the button to re-open it is enabled
		alert.setOnCloseRequest(e -> container.enableLogButton());
		// show does not block, so the caller keeps running and the bound log keeps updating while
		// the box is open.
		alert.show();
	}

	/**
	 * Closes the log box
	 */
	public static void closeBox() {
		// The null check covers a call made before any box has been displayed.
		if(alert != null && alert.isShowing())
			alert.close();
	}

	/**
	 * Gets the <code>TextArea</code> contained in the log box.
	 * @return the <code>TextArea</code> contained in the log box
	 */
	public static TextArea getTextArea() {
		return textArea;
	}

}
