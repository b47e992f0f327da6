/*
 * Loads, edits and saves three program settings: whether tapes begin with the alphabet's first
 * character, an overflow limit, and the language. They live in static fields shared by the dialog,
 * the loader and the public getters. The settings are stored in a small XML-like file named
 * "settings" in the working directory. display first reloads the file, and OK passes the edited
 * values through setValues, which validates them and sets result. Only when result is true are the
 * fields updated and the file rewritten. The getters return whatever the last load or accepted
 * edit left, so loadSettings or display must run before they reflect the file.
 */
package a_machine.boxes;

import a_machine.MainGUI;
import a_machine.util.Translations;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;

public class SettingsBox {
	
	/**
	 * The path to the settings' file
	 */
	private static final Path settingsPath = Paths.get("settings");
	/**
	 * The default overflow limit
	 */
	private static final int DEFAULT_OVERFLOW_LIMIT = 1000;
	
	/**
	 * Holds the outcome of the most recent setValues call; the OK filter reads it right after
	 * calling setValues.
	 */
	private static boolean result = false;
	private static boolean tapeBeginWithFirst;
	private static int overflowLimit;
	private static Translations.Language language;
	
	public static boolean display(String title, String header, String content,
			String text) {
		// Reloading each time makes the fields start from the stored values; a missing or
		// unreadable file is recreated with defaults.
		loadSettings();
		result = false;
		TextInputDialog dialog = new TextInputDialog(text);
		dialog.initOwner(MainGUI.getWindow());
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		dialog.setContentText(content);
		dialog.getDialogPane().getScene().getStylesheets().add("style.css");
		dialog.getDialogPane().getStyleClass().add("no-img-pane");
		// Box for selecting if all the machine's tapes should begin with
		// the first character of the machine's alphabet
		CheckBox tapesBox = new CheckBox(Translations.get(
				Translations.ALL_TAPES_BEGIN_WITH_FIRST));
		tapesBox.setSelected(tapeBeginWithFirst);
		// The input field for the overflow limit
		TextField overflowTextField = new TextField();
		overflowTextField.setText(""+overflowLimit);
		overflowTextField.setMinWidth(100);
		overflowTextField.setMaxWidth(100);
		overflowTextField.setPrefWidth(100);
		Label overflowLabel = new Label(Translations.get(
				Translations.OVERFLOW_LIMIT));
		Label languageLabel = new Label(Translations.get(
				Translations.SELECT_LANGUAGE));
		overflowLabel.setWrapText(true);
		languageLabel.setWrapText(true);
		// The choice box for selecting the program's language
		ChoiceBox<String> languageBox = new ChoiceBox<String>();
		languageBox.getItems().add(Translations.get(
				Translations.ENGLISH_LANGUAGE));
		languageBox.getItems().add(Translations.get(
				Translations.ITALIAN_LANGUAGE));
		languageBox.setMinWidth(100);
		languageBox.setMaxWidth(100);
		languageBox.setPrefWidth(100);
		// setValues maps the selected index straight onto Language.values(), so the item order
		// here has to follow the enum order.
		if (language == Translations.Language.EN)
			languageBox.getSelectionModel().select(0);
		else if (language == Translations.Language.IT)
			languageBox.getSelectionModel().select(1);
		
		// Button to set the default settings
		Button restoreSettings = new Button(
				Translations.get(Translations.DEFAULT_SETTINGS_BUTTON));
		restoreSettings.setMinWidth(Double.NEGATIVE_INFINITY);
		// Restoring only resets the tapes checkbox and the limit; the language choice is left as
		// is, and nothing is stored until OK is pressed.
		restoreSettings.setOnAction(event -> {
			tapesBox.setSelected(true);
			overflowTextField.setText(""+DEFAULT_OVERFLOW_LIMIT);
		});
		// Generate pane
		GridPane pane = new GridPane();
		ColumnConstraints col1 = new ColumnConstraints();
		ColumnConstraints col2 = new ColumnConstraints();
		col1.setPrefWidth(500);
		col2.setPrefWidth(100);
		col1.setHalignment(HPos.LEFT);
		col2.setHalignment(HPos.RIGHT);
		col2.setFillWidth(true);
		pane.getColumnConstraints().addAll(col1,col2);
		pane.setHgap(20);
		pane.setVgap(10);
		// Pane elements
		pane.add(tapesBox, 0, 0);
		pane.add(new Separator(Orientation.HORIZONTAL), 0, 1);
		pane.add(overflowLabel, 0, 2);
		pane.add(overflowTextField, 1, 2);
		pane.add(new Separator(Orientation.HORIZONTAL), 0, 3);
		pane.add(languageLabel, 0, 4);
		pane.add(languageBox, 1, 4);
		pane.add(restoreSettings, 0, 6);
		// Set the content of the dialog
		dialog.getDialogPane().setContent(pane);
		// Actions
		Button okButton = (Button)dialog.getDialogPane().lookupButton(
				ButtonType.OK);
		Button cancelButton = (Button)dialog.getDialogPane().lookupButton(
				ButtonType.CANCEL);
		// Actions
		okButton.addEventFilter(ActionEvent.ACTION, event -> {
			setValues(tapesBox.isSelected()+"",
					overflowTextField.getText().trim(),
					languageBox.getSelectionModel().getSelectedIndex());
			// A failed validation consumes the event so the dialog stays open for correction.
			if (result) {
				// The new values hold for this run even when the file cannot be written.
				if (!saveSettings())
					ErrorBox.display(Translations.get(Translations.ERROR),
							Translations.get(Translations.FILE_NOT_WRITTEN), settingsPath.toAbsolutePath().toString());
			} else {
				event.consume();
				ErrorBox.display(
						Translations.get(Translations.ERROR),
						Translations.get(Translations.SETTINGS_SAVE_ERROR),
						Translations.get(Translations.SETTINGS_SAVE_ERROR_DESCRIPTION)
				);
			}
		});
		cancelButton.setText(Translations.get(Translations.CANCEL_BUTTON));
		// Request focus on tapesBox field by default.
		Platform.runLater(tapesBox::requestFocus);
		// Show all.
		dialog.showAndWait();
		return result;
	}
	
	public static boolean isTapeBeginWithFirst() {
		return tapeBeginWithFirst;
	}
	
	public static int getOverflowLimit() {
		return overflowLimit;
	}
	
	public static Translations.Language getLanguage() {
		return language;
	}
	
	private static void setValues(String tapesBeginWithFirst, String overflow,
			int language) {
		// Example: "1500" is accepted, while "0" (below 1) or "abc" (a NumberFormatException) set
		// good to false and leave every static field unchanged.
		boolean good = true; // assume it is good
		int limit = DEFAULT_OVERFLOW_LIMIT;
		// Check for errors; the settings file only accepts limits of at least 1
		try {
			limit = Integer.parseInt(overflow);
			if (limit < 1) {
				limit = DEFAULT_OVERFLOW_LIMIT;
				good = false;
			}
		} catch (NumberFormatException e) {
			good = false;
		}
		// Process data
		if (good) {
			// The comparison ignores case, so "TRUE" counts as true and any other text is false.
			SettingsBox.tapeBeginWithFirst =
					tapesBeginWithFirst.toLowerCase().equals("true");
			SettingsBox.overflowLimit = limit;
			// The index comes either from the choice box or from an enum ordinal in loadSettings.
			SettingsBox.language = Translations.Language.values()[language];
			result = true;
		} else
			result = false;
	}
	
	public static void loadSettings() {
		StringBuilder settingsString = new StringBuilder("");
		// readLine drops line breaks, so the lines are joined into one string; the regex below
		// allows whitespace between tags but needs no newlines.
		try (InputStream in = Files.newInputStream(settingsPath);
				BufferedReader reader =
				new BufferedReader(new InputStreamReader(in))) {
		    String line = null;
		    while ((line = reader.readLine()) != null)
		        settingsString.append(line);
		} catch (IOException e) {
			// With no readable file, the defaults are applied, including English, and a fresh file
			// is written; a failed write is ignored here.
			setDefaultSettings(true);
			saveSettings();
			return;
		}
		// Builds an alternation of the enum names, for example "EN|IT"; the substring below strips
		// the trailing '|'.
		StringBuilder sb = new StringBuilder();
		for (Translations.Language l : Translations.Language.values())
			sb.append(l.toString()+'|');
		// The tags must appear in this exact order, and the limit must start with 1-9, so "0" or
		// "007" make the whole file count as invalid.
		String settingsRegex = "\\s*<settings>\\s*"
				+ "<tapesBeginWithFirst>\\s*(?<begin>true|false)\\s*</tapesBeginWithFirst>\\s*"
				+ "<overflowLimit>\\s*(?<overflow>[1-9][0-9]*)\\s*</overflowLimit>\\s*"
				+ "<language>\\s*(?<language>"+sb.substring(0,sb.length()-1)+")\\s*</language>\\s*"
				+ "</settings>\\s*";
		Pattern r = Pattern.compile(settingsRegex);
		Matcher m = r.matcher(settingsString);
		// matches() requires the whole text to fit, and setValues then checks the values again as
		// it would for dialog input.
		if (m.matches())
			setValues(m.group("begin"), m.group("overflow"),
					Translations.Language.valueOf(m.group("language")).ordinal());
		else {
			// The defaults apply for this run, but the file is not rewritten, so the error appears
			// on each load until settings are saved through OK.
			setDefaultSettings(true);
			ErrorBox.display(Translations.get(Translations.ERROR),
					Translations.get(Translations.SETTINGS_LOAD_ERROR),
					Translations.get(Translations.SETTINGS_LOAD_ERROR_DESCRIPTION));
		}
	}
	
	/**
	 * Save the current settings to the settings file
	 * @return false if the file could not be written
	 */
	private static boolean saveSettings() {
		// The text written here follows the layout that the loadSettings regex expects, so a saved
		// file reloads cleanly.
		String settings = "<settings>"
				+ "\n\t<tapesBeginWithFirst>"+tapeBeginWithFirst+"</tapesBeginWithFirst>"
				+ "\n\t<overflowLimit>"+overflowLimit+"</overflowLimit>"
				+ "\n\t<language>"+language+"</language>"
				+ "\n</settings>";
		// FileWriter replaces any existing file and uses the platform's default charset.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(settingsPath.toString()))) {
			out.write(settings);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Sets the default settings
	 * @param lang True if it must also set the default language
	 */
	private static void setDefaultSettings(boolean lang) {
		tapeBeginWithFirst = true;
		overflowLimit = DEFAULT_OVERFLOW_LIMIT;
		// When lang is false the current language is kept.
		if (lang)
			language = Translations.Language.EN;
	}

}
