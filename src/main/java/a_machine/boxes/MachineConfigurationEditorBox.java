package a_machine.boxes;

import a_machine.MainGUI;
import a_machine.TuringMachine;
import a_machine.components.Instruction;
import a_machine.components.MachineAction;
import a_machine.components.MachineConfiguration;
import a_machine.components.State;
import a_machine.util.Translations;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;

/**
 * Modal dialog for entering the configuration an instruction reacts to: a state plus the character
 * under each head. The state lives in static fields so the OK filter, validate and the layout
 * helpers share it during one display call.
 */
public class MachineConfigurationEditorBox {
	
	private static MachineConfiguration result;
	private static boolean invalidInstruction, invalidIOInstruction;
	private static ArrayList<TextField> textFields;
	private static TextField stateTextField, inputTextField, outputTextField;
	
	/**
	 * Blocks until the dialog closes. Returns the accepted configuration, or null if the dialog
	 * was cancelled. With instruction null a new configuration is entered and OK reads "next";
	 * otherwise the given instruction's configuration is edited.
	 */
	public static MachineConfiguration display(TuringMachine machine,
			Instruction instruction, String title, String header, String content,
			String text) {
		// Reset on every call, since the static fields otherwise keep values from the previous
		// dialog.
		result = null;
		invalidInstruction = false;
		invalidIOInstruction = false;
		TextInputDialog dialog = new TextInputDialog(text);
		dialog.initOwner(MainGUI.getWindow());
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		dialog.setContentText(content);
		dialog.getDialogPane().getScene().getStylesheets().add("style.css");
		dialog.getDialogPane().getStyleClass().add("no-img-pane");
		GridPane instructionsGridPane = createConfigurationGridPane(machine,
				instruction);
		dialog.getDialogPane().setContent(instructionsGridPane);
		Button okButton = (Button)dialog.getDialogPane().lookupButton(
				ButtonType.OK);
		Button cancelButton = (Button)dialog.getDialogPane().lookupButton(
				ButtonType.CANCEL);
		// Actions
		if (instruction == null)
			okButton.setText(Translations.get(Translations.NEXT));
		// An event filter rather than an action handler: consuming the event on bad input keeps
		// the dialog open for correction.
		okButton.addEventFilter(ActionEvent.ACTION, e -> {
			result = validate(machine,stateTextField,textFields,inputTextField,
					outputTextField,instruction);
			if (result == null) {
				e.consume();
				// Both flags are set only inside validate. If neither is set, the text failed the
				// patterns or named an unknown state.
				if (invalidInstruction) {
					ErrorBox.display(
							Translations.get(Translations.ERROR),
							Translations.get(Translations.INVALID_INSTRUCTION),
							Translations.get(Translations.INVALID_INSTRUCTION_DESCRIPTION)
					);
				} else if (invalidIOInstruction) {
					ErrorBox.display(
							Translations.get(Translations.ERROR),
							Translations.get(Translations.INVALID_INSTRUCTION),
							Translations.get(Translations.INVALID_IO_INSTRUCTION_DESCRIPTION)
					);
				} else {
					ErrorBox.display(
							Translations.get(Translations.ERROR),
							Translations.get(Translations.INSTRUCTION_SYNTAX_ERROR),
							Translations.get(Translations.INSTRUCTION_SYNTAX_ERROR_DESCRIPTION)
					);	
				}
			} else {
				// A configuration already used by another instruction is rejected. Matching the
				// instruction being edited is allowed, so saving unchanged heads still succeeds.
				Instruction existingInstruction = machine.getInstructionsSet().getInstruction(result);
				if (existingInstruction != null) {
					if (instruction == null || !instruction.equals(existingInstruction)) {
						e.consume();
						// Cleared so that cancelling after this rejection returns null rather than
						// the duplicate.
						result = null;
						ErrorBox.display(Translations.get(Translations.ERROR),
							Translations.get(Translations.DUPLICATE_INSTRUCTION),
							Translations.get(Translations.DUPLICATE_INSTRUCTION_DESCRIPTION));
					}
				}
			}
		});
		cancelButton.setText(Translations.get(Translations.CANCEL_BUTTON));
		// Request focus on the state text field by default.
		Platform.runLater(stateTextField::requestFocus);
		// Show dialog.
		dialog.showAndWait();
		// showAndWait blocks, so this is the value from the last OK press that passed every check,
		// or null.
		return result;
	}
	
	/**
	 * Creates the contents for the create-instruction input box.
	 * @param machine The reference Turing machine.
	 * @param instruction The instruction that should be edited.
	 * <tt>null</tt> for creating a new instruction.
	 * @return The information box as a {@link GridPane}.
	 */
	private static GridPane createConfigurationGridPane(
			TuringMachine machine, Instruction instruction) {
		GridPane instructionsGridPane = new GridPane();
		instructionsGridPane.setHgap(20);
		instructionsGridPane.setVgap(10);
		// Rebuilt on each display. Entries are in tape order, and validate uses that order to
		// index write characters and directions.
		textFields = new ArrayList<>();
		
		// Add all fields to the pane
		// State
		Label stateLabel = new Label(Translations.get(Translations.STATE));
		// Minimum width equals the preferred width, so the label is never truncated.
		stateLabel.setMinWidth(Double.NEGATIVE_INFINITY);
		stateTextField = new TextField(instruction == null ? "" :
			instruction.getCurrentState().getState());
		stateTextField.setPromptText("Q");
		stateTextField.setAlignment(Pos.CENTER);
		instructionsGridPane.add(stateLabel,0,0);
		instructionsGridPane.add(stateTextField,1,0);
		
		// Input Tape - if the machine is IO
		inputTextField = (machine.isIOMachine())
				? addTextField(
					Translations.get(Translations.TAPE) + " I",
					instruction == null ? "" :
						instruction.getConfiguration().getInputHead()+"",
					0,machine.getAlphabet().getFirst(),instructionsGridPane
				): null;
		// Machine tapes
		for (int i = 0; i < machine.getTapes().size(); i++) {
			TextField textField;
			// Field indices feed addToPane. For IO machines, index 0 is the input tape, tapes take
			// 1..n and the output tape takes n+1. Example: IO with 2 tapes gives input 0, tapes 1
			// and 2, output 3.
			if (!machine.isIOMachine())
				textField = addTextField(
						Translations.get(Translations.TAPE) + " " + (i + 1),
						instruction == null ? "" : instruction.getHead(i)+"",
						i,machine.getAlphabet().getFirst(),instructionsGridPane
				);
			else
				textField = addTextField(
						Translations.get(Translations.TAPE) + " " + (i + 1),
						instruction == null ? "" : instruction.getHead(i)+"",
						i+1,machine.getAlphabet().getFirst(),instructionsGridPane
				);
			textFields.add(textField);
		}
		// Output Tape - if the machine is IO
		outputTextField = (machine.isIOMachine())
				? addTextField(
					Translations.get(Translations.TAPE) + " O",
					instruction == null ? "" :
						instruction.getConfiguration().getOutputHead()+"",
					machine.getTapes().size()+1,machine.getAlphabet().getFirst(),
					instructionsGridPane
				): null;
		
		// Set the alignment of the columns in the GridPane
		ColumnConstraints col = new ColumnConstraints();
		col.setPrefWidth(75);
		col.setHalignment(HPos.RIGHT);
		// The same constraints apply to four columns: the label/field pair on the left (0-1) and
		// on the right (2-3).
		instructionsGridPane.getColumnConstraints().addAll(col,col,col,col);
		
		return instructionsGridPane;
	}
	
	/**
	 * Add a new text field
	 * @param label The label for the text field.
	 * @param text The text field's text.
	 * @param index The position index for the Tape
	 * @param first Machine's alphabet first char
	 * @param instructionsGridPane The pane in which the nodes will be added to
	 * @return The newly created TextField.
	 */
	private static TextField addTextField(String label, String text, int index,
			char first, GridPane instructionsGridPane) {
		Label inputLabel = new Label(label);
		inputLabel.setMinWidth(Double.NEGATIVE_INFINITY);
		TextField textField = createTextField(text,first);
		addToPane(instructionsGridPane,inputLabel,textField,index);
		return textField;
	}
	
	/**
	 * Creates a new {@link TextField}.
	 * @param text The text field's text
	 * @param first The machine's alphabet first character
	 * @return The new text field
	 */
	private static TextField createTextField(String text, char first) {
		TextField textField = new TextField(text);
		textField.setPromptText("C");
		textField.setAlignment(Pos.CENTER);
		// SHORTCUT is Ctrl or Cmd depending on the platform. It replaces the selection with the
		// alphabet's first character, or inserts that character at the caret.
		textField.setOnKeyPressed((KeyEvent e) -> {
			if (KeyCodeCombination.keyCombination("SHORTCUT+F").match(e)) {
				if (textField.getSelectedText().length() > 0)
					textField.replaceSelection(""+first);
				else {
					int c = textField.getCaretPosition();
					if (c == textField.getText().length())
						textField.setText(textField.getText()+first);
					else
						textField.setText(textField.getText().substring(0,c)
								+first+textField.getText().substring(c));
					// The caret moves past the inserted character. Example: text "ab" with caret 1
					// becomes a, first, b, with caret 2.
					textField.positionCaret(c+1);
				}
			}
		});
		return textField;
	}
	
	/**
	 * Adds the given nodes to the given pane.
	 * @param pane The pane in which the nodes will be added to.
	 * @param label The label for the text field.
	 * @param textField The text field.
	 * @param i The number of the node to add (start: 0).
	 */
	private static void addToPane(GridPane pane, Label label, 
			TextField textField, int i) {
		// Even indices go to the right half at row i/2. Odd indices go to the left half at row
		// (i+1)/2, since row 0 on the left holds the state. Example: 0 goes to row 0 col 2, 1 to
		// row 1 col 0, 2 to row 1 col 2, 3 to row 2 col 0.
		int row, col;
		if (i % 2 == 0) {
			row = i/2;
			col = 2;
			pane.add(label, col, row);
			pane.add(textField, col+1, row);
		} else {
			row = (i+1)/2;
			col = 0;
			pane.add(label, col, row);
			pane.add(textField, col+1, row);
		}
	}
	
	/**
	 * Process the user input and convert it to a Machine Configuration
	 * @param machine The reference Turing Machine
	 * @param stateTextField The state text field
	 * @param textFields The tapes' text fields
	 * @param inputTextField The input text field, null if the machine is not IO
	 * @param outputTextField The output text field, null if the machine is not IO
	 * @param instruction The instruction used as reference to check the instruction's
	 * validity. Null for creating a new instruction.
	 * @return The Machine Configuration decided by the user. If 
	 * the configuration has not been inserted properly (i.e. one or more of the text
	 * fields are empty), the method returns <tt>null</tt>.
	 */
	private static MachineConfiguration validate(TuringMachine machine,
			TextField stateTextField, ArrayList<TextField> textFields,
			TextField inputTextField, TextField outputTextField,
			Instruction instruction) {
		// Returns null on any failure, setting invalidInstruction when a character rule on an
		// existing action fails. The flags are cleared first, so each OK press reports its own
		// failure.
		invalidInstruction = false;
		invalidIOInstruction = false;
		boolean good = true;
		// The state must be a letter or underscore followed by at least one word character, and
		// must exist in the machine's state set.
		String stateRegex = "^(?<currentState>[a-zA-Z_]\\w+)$";
		String alphabet = machine.getAlphabet().toCharClass();
		// A head field must be exactly one character from that class. Example: "a" matches; "ab"
		// or an empty field does not.
		String headRegex = "^(?<head>["+alphabet+"])$";
		State q = null;
		StringBuilder heads = new StringBuilder();
		Character inHead = null, outHead = null;
		// Patterns
		Pattern statePattern = Pattern.compile(stateRegex);
		Pattern headPattern = Pattern.compile(headRegex);
		Matcher stateMatcher = statePattern.matcher(stateTextField.getText().trim());
		Matcher headMatcher;
		// Action
		MachineAction action = (instruction == null) ? null : instruction.getAction();
		if (stateMatcher.find())
				q = machine.getStateSet().get(stateMatcher.group("currentState"));
		if (q == null)
			return null;
		if (machine.isIOMachine()) {
			headMatcher = headPattern.matcher(inputTextField.getText().trim());
			if (headMatcher.find()) {
				inHead = (headMatcher.group("head").charAt(0));
				if (action != null && action.getExternalMachinePath() == null) {
					action.setInputWriteChar(inHead);
					if (inHead == machine.getAlphabet().getBlank())
						action.setInputDirection('L');
					good = validateChars(inHead,action.getInputWriteChar(),action.getInputDirection(),machine.getAlphabet().getFirst());
					if (!good)
						invalidInstruction = true;
				}
			} else good = false;
			headMatcher = headPattern.matcher(outputTextField.getText().trim());
			// The output head is only read if the input head passed.
			if (good && headMatcher.find()) {
				outHead = (headMatcher.group("head").charAt(0));
				if (action != null && action.getExternalMachinePath() == null) {
					good = validateChars(outHead,action.getOutputWriteChar(),action.getOutputDirection(),machine.getAlphabet().getFirst());
					if (!good)
						invalidInstruction = true;
				}
			} else good = false;
		}
		// Stops at the first failure. One character is appended per tape, so heads.charAt(i) is
		// this tape's head.
		for (int i = 0; i < textFields.size() && good; i++) {
			headMatcher = headPattern.matcher(textFields.get(i).getText().trim());
			if (headMatcher.find()) {
				heads.append(headMatcher.group("head"));
				if (action != null && action.getExternalMachinePath() == null) {
					good = validateChars(heads.charAt(i),action.getWriteChars().charAt(i),action.getDirections().charAt(i),machine.getAlphabet().getFirst());
					if (!good)
						invalidInstruction = true;
				}
			} else good = false;
		}
		// IO machines also carry the input and output heads.
		return (good)
			? (machine.isIOMachine())
					? new MachineConfiguration(q,heads.toString(),inHead,outHead)
					: new MachineConfiguration(q,heads.toString())
			: null;
	}
	
	/**
	 * Validate the instruction's characters based on given machine parameters
	 * @param head The tape's current head character
	 * @param write The tape's write character
	 * @param direction The tape's direction
	 * @param first The machine's alphabet first character
	 * @return If the instruction is valid
	 */
	private static boolean validateChars(char head, char write, char direction, char first) {
		// A head reading the first character is valid only if it writes that character back and
		// moves right. Any other head always passes. Example: head first, write first, 'L' fails;
		// with 'R' it passes.
		return (head != first) || (write == first && direction == 'R');
	}
	
}
