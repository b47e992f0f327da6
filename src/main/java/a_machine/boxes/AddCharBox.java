package a_machine.boxes;

import static a_machine.util.Translations.*;

import a_machine.MainGUI;
import a_machine.components.Alphabet;
import a_machine.util.Common;
import a_machine.util.Translations;

import java.util.Arrays;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Modality;

/**
 * It is used to add characters to the alphabet.
 */
public class AddCharBox {

	/**
	 * Shared by every call: reset to null on entry and set only when the OK filter accepts the
	 * input, so a cancelled dialog returns null.
	 */
	private static String result;

	/**
	 * It displays an input box in which it is possible to insert the characters to be added to the alphabet.
	 * @param alphabet an <code>Alphabet</code>
	 * @param title the title of the dialog
	 * @param header the header of the dialog
	 * @param content the content of the dialog
	 * @param text the default text being shown
	 * @return the inserted characters
	 */
	public static String display(Alphabet alphabet, String title, String header, String content, String text) {
		result = null;	// "CANCEL" clicked
		TextInputDialog dialog = new TextInputDialog(text);
		dialog.initOwner(MainGUI.getWindow());
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		dialog.setContentText(content);
		dialog.getDialogPane().getScene().getStylesheets().add("style.css");
		dialog.getDialogPane().getStyleClass().add("no-img-pane");
		// Looks up the dialog's own editor by CSS type selector; the cast assumes the first match
		// is a TextField.
		TextField textField = (TextField)dialog.getDialogPane().lookup("TextField");

		Button okButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.OK);
		Button cancelButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.CANCEL);

		// the check is done just after the "OK" button has been clicked: if there is an error, the event is consumed
		okButton.addEventFilter(ActionEvent.ACTION, e -> {
			// The input is trimmed first, so blank input fails the length check. Inner spaces
			// still count as characters, so "a b c" fails on its two spaces.
			String chars = textField.getText().trim();
			// The checks run in order, and only the first failure is reported. Consuming the event
			// keeps the dialog open so the user can correct the input.
			if(!validateLength(chars)) {
				e.consume();
				ErrorBox.display(Translations.get(ERROR), Translations.get(INVALID_STRING), Translations.get(INVALID_STRING_DESCRIPTION_1));
			}
			else if(!validateDuplicates(chars)) {
				e.consume();
				ErrorBox.display(Translations.get(ERROR), Translations.get(INVALID_STRING), Translations.get(INVALID_STRING_DESCRIPTION_2));
			}
			else if(!validateAlphabet(alphabet, chars)) {
				e.consume();
				ErrorBox.display(Translations.get(ERROR), Translations.get(INVALID_STRING), Translations.get(INVALID_STRING_DESCRIPTION_3));
			}
			else
				result = chars;
		});
		cancelButton.setText(Translations.get(CANCEL_BUTTON));
		dialog.showAndWait();

		return result;
	}

	/**
	 * Checks if the new characters have a minimum length
	 * @param chars the new characters
	 * @return tells if the new characters have a minimum length
	 */
	private static boolean validateLength(String chars) {
		return chars.length() > 0;
	}

	/**
	 * Checks if the new characters are duplicated
	 * @param chars the new characters
	 * @return tells if the new characters are free of duplicates
	 */
	private static boolean validateDuplicates(String chars) {
		boolean good = true;
		char[] chArray = chars.toCharArray();
		// Sorting puts equal characters next to each other, so one pass over neighbours finds any
		// repeat: "abca" sorts to "aabc" and fails at indexes 0 and 1. A single character runs no
		// iterations.
		Arrays.sort(chArray);
		for(int i = 0; i<chArray.length-1; i++)
			if(chArray[i] == chArray[i+1])
				good = false;
		return good;
	}

	/**
	 * Checks if the new characters are already part of the alphabet
	 * @param alphabet an <code>Alphabet</code>
	 * @param chars the new characters
	 * @return tells if the new characters are not yet part of the alphabet
	 */
	private static boolean validateAlphabet(Alphabet alphabet, String chars) {
		boolean good = true;

		// A character is rejected if it is the first symbol, which the alphabet's string form
		// leaves out, if it appears anywhere in that string form, or if a machine file can't hold it.
		for(int i = 0; i<chars.length(); i++)
			if(alphabet.getFirst() == chars.charAt(i) || alphabet.toString().indexOf(chars.charAt(i)) != -1
					|| !String.valueOf(chars.charAt(i)).matches(Common.alphabetRegex))
				good = false;
		return good;
	}

}
