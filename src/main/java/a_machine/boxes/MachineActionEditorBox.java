/*
 * Shows a window-modal dialog that edits an instruction's action in one of two ways: as a write
 * symbol and move for each tape, or as a call to an external machine loaded from a file. display
 * builds the two panes through createActionBorderPane and createExternalMachineGridPane. An OK
 * event filter then validates whichever pane is showing, and when input is rejected it keeps the
 * dialog open and shows an error box. Every handler shares static fields: the action being built,
 * the loaded external machine, its tape mapping, the last chosen file, and flags that pick the
 * error message. display clears this state on entry and returns the built action, or null if the
 * dialog is cancelled.
 */
package a_machine.boxes;

import a_machine.MainGUI;
import a_machine.TuringMachine;
import a_machine.TuringMachineFiles;
import a_machine.components.Instruction;
import a_machine.components.MachineAction;
import a_machine.components.MachineConfiguration;
import a_machine.components.State;
import a_machine.util.Translations;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import static a_machine.util.Translations.*;

public class MachineActionEditorBox {

    /**
     * Action under construction, shared by the OK filter and the Open and Configure tapes buttons;
     * null means nothing valid has been built yet in this dialog.
     */
    private static MachineAction result;
    /**
     * External machine loaded by the last successful Open; Configure tapes and the OK filter read
     * it.
     */
    private static TuringMachine extMachine;
    /**
     * Tape mapping chosen for the external machine; set to null whenever a different file is
     * picked, because a mapping for the old machine no longer applies.
     */
    private static LinkedHashMap<String, String> map;
    /**
     * Last file picked with Open; it decides whether the existing tape mapping can be kept.
     */
    private static File oldSelectedFile;

    /**
     * Set by validation so the OK filter can tell a head rule violation from an input/output tape
     * rule violation or a plain syntax error.
     */
    private static boolean invalidInstruction;
    private static boolean invalidIOInstruction;
    private static boolean invalidExtMachine;
    private static boolean invalidState;

    /**
     * Controls are static so the OK filter and validate can reach them; createActionBorderPane
     * creates them again for each dialog.
     */
    private static ArrayList<TextField> textFields;
    private static TextField inputTextField;
    private static TextField outputTextField;
    private static TextField stateTextField;
    private static TextField externalStateTextField;
    private static TextField externalMachineTextField;
    private static ChoiceBox<String> actionChoiceBox;

    /**
     * isNewInstruction selects which input tape rule validate applies, and configuration is the
     * state and head symbols the instruction reacts to.
     */
    public static MachineAction display(TuringMachine machine, Instruction instruction, MachineConfiguration configuration,
                                        String title, String header, String content, String text, boolean isNewInstruction) {
        // Clears whatever the previous dialog left in the shared fields.
        resetValues(true);
        invalidInstruction = false;
        invalidIOInstruction = false;
        invalidExtMachine = false;
        invalidState = false;
        TextInputDialog dialog = new TextInputDialog(text);
        dialog.initOwner(MainGUI.getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setContentText(content);
        dialog.getDialogPane().getScene().getStylesheets().add("style.css");
        dialog.getDialogPane().getStyleClass().add("no-img-pane");
        BorderPane mainPane = createActionBorderPane(dialog, machine, instruction);
        dialog.getDialogPane().setContent(mainPane);
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        Button cancelButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        // An event filter is used so that e.consume() can stop OK from closing the dialog while
        // the input is invalid.
        okButton.addEventFilter(ActionEvent.ACTION, e -> {
            // The pane to validate is chosen by comparing the choice box item with the translated
            // label.
            if (actionChoiceBox.getSelectionModel().getSelectedItem().equals(Translations.get(ACTION))) {
                result = MachineActionEditorBox.validate(machine, stateTextField, textFields, inputTextField, outputTextField,
                        instruction, configuration, isNewInstruction);
                // A null result always keeps the dialog open; the error shown depends on which
                // flag validate raised, and any other failure, such as a bad state name or a null
                // configuration, gets the syntax error message.
                if (result == null) {
                    e.consume();
                    if (invalidInstruction) {
                        ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(INVALID_INSTRUCTION),
                                Translations.get(INVALID_INSTRUCTION_DESCRIPTION));
                    } else if (invalidIOInstruction) {
                        ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(INVALID_INSTRUCTION),
                                Translations.get(INVALID_IO_INSTRUCTION_DESCRIPTION));
                    } else {
                        ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(INSTRUCTION_SYNTAX_ERROR),
                                Translations.get(INSTRUCTION_SYNTAX_ERROR_DESCRIPTION));
                    }
                }
            } else {
                // The external pane's state field is validated here on every OK, so a state read
                // when a file was opened is replaced below.
                State q = MachineActionEditorBox.validateState(machine, externalStateTextField);
                if (invalidState) {
                    e.consume();
                    ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(INVALID_STATE),
                            Translations.get(INVALID_STATE_DESCRIPTION));
                } else {
                    // A null result means no file was opened in this dialog, so the path field can
                    // only hold the instruction's existing external machine.
                    if (result == null) {
                        if (externalMachineTextField.getText().equals("")) {
                            e.consume();
                            ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(NO_FILE_SELECTED),
                                    Translations.get(NO_FILE_SELECTED_DESCRIPTION));
                        } else {
                            // The instruction's own action object is changed in place and
                            // returned.
                            result = instruction.getAction();
                            result.setNextState(q);
                            if (map != null) instruction.getAction().setTapesMapper(map);
                            // Registers the external machine with MainGUI the first time it is
                            // referenced, so later lookups by path find it.
                            if (MainGUI.getMachine(result.getExternalMachinePath()) == null) {
                                MainGUI.addMachine(TuringMachineFiles.fromFile(Paths.get(result.getExternalMachinePath())));
                            }
                        }
                    } else {
                        result.setNextState(q);
                        if (map != null) {
                            result.setTapesMapper(map);
                            // Keeps result for the return value but drops the mapping, machine and
                            // file.
                            resetValues(false);
                        } else {
                            if (extMachine.isIOMachine() && extMachine.getTapes().size() == 0) {
                                result.getTapesMapper().put("I", "I");
                                result.getTapesMapper().put("O", "O");
                                resetValues(false);
                            } else {
                                e.consume();
                                ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(CONFIGURATION_ERROR),
                                        Translations.get(CONFIGURATION_ERROR_DESCRIPTION));
                            }
                        }
                    }
                }
            }
        });
        cancelButton.setText(Translations.get(Translations.CANCEL_BUTTON));
        cancelButton.addEventFilter(ActionEvent.ACTION, e -> resetValues(true));
        // Focus is requested later so that it lands after the dialog has been shown.
        Platform.runLater(stateTextField::requestFocus);
        // A dialog closed by its window, not by OK, returns null too.
        return dialog.showAndWait().isPresent() ? result : null;
    }

    /**
     * all=false keeps result, which lets the OK filter clean up and still return the action.
     */
    private static void resetValues(boolean all) {
        if (all) result = null;
        map = null;
        extMachine = null;
        oldSelectedFile = null;
    }

    private static BorderPane createActionBorderPane(TextInputDialog dialog, TuringMachine machine, Instruction instruction) {
        // An instruction counts as external when it names an external machine; the dialog then
        // opens on the external pane with empty tape fields.
        boolean external = instruction != null && instruction.getExternalMachineName() != null;
        BorderPane mainPane = new BorderPane();
        GridPane instructionsGridPane = new GridPane();
        GridPane externalMachinePane = createExternalMachineGridPane(dialog, machine, instruction, external);
        actionChoiceBox = new ChoiceBox<>();
        textFields = new ArrayList<>();
        Label stateLabel = new Label(Translations.get(STATE));
        stateLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        stateTextField = new TextField(instruction == null ? "" : instruction.getNextState().getState());
        stateTextField.setPromptText("Q");
        stateTextField.setAlignment(Pos.CENTER);
        instructionsGridPane.add(stateLabel, 0, 0);
        instructionsGridPane.add(stateTextField, 1, 0);
        // Tape fields are laid out by index: the input tape is 0, the work tapes are 1..n on an
        // input/output machine (or 0..n-1 otherwise), and the output tape is n+1.
        if (instruction != null) {
            inputTextField = machine.isIOMachine() ? addTextField(Translations.get(Translations.TAPE) + " I", external ? "" :
                    instruction.getAction().getInputWriteChar() + " " + instruction.getAction().getInputDirection(),
                    0, machine.getAlphabet().getFirst(), instructionsGridPane) : null;
        } else {
            inputTextField = machine.isIOMachine() ? addTextField(Translations.get(Translations.TAPE) + " I", "",
                    0, machine.getAlphabet().getFirst(), instructionsGridPane) : null;
        }
        for (int i = 0; i < machine.getTapes().size(); i++) {
            // An existing non-external instruction prefills each field as its write symbol, a
            // space, and its direction, which is the form validate parses.
            String text = (instruction == null ? "" : (external ? "" :
                    instruction.getWriteChar(i) + " " + instruction.getDirection(i)));
            TextField textField;
            if (!machine.isIOMachine()) {
                textField = addTextField(Translations.get(Translations.TAPE) + " " + (i + 1), text, i, machine.getAlphabet().getFirst(), instructionsGridPane);
            } else {
                textField = addTextField(Translations.get(Translations.TAPE) + " " + (i + 1), text, i + 1, machine.getAlphabet().getFirst(), instructionsGridPane);
            }
            textFields.add(textField);
        }
        if (instruction != null) {
            outputTextField = machine.isIOMachine() ? addTextField(Translations.get(Translations.TAPE) + " O", external ? "" :
                    instruction.getAction().getOutputWriteChar() + " " + instruction.getAction().getOutputDirection(),
                    machine.getTapes().size() + 1, machine.getAlphabet().getFirst(), instructionsGridPane) : null;
        } else {
            outputTextField = machine.isIOMachine() ? addTextField(Translations.get(Translations.TAPE) + " O", "",
                    machine.getTapes().size() + 1, machine.getAlphabet().getFirst(), instructionsGridPane) : null;
        }
        instructionsGridPane.setHgap(20);
        instructionsGridPane.setVgap(10);
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPrefWidth(75);
        col1.setHalignment(HPos.RIGHT);
        // The same constraint object serves all four columns, giving each one the same 75 px
        // preferred width and right alignment.
        instructionsGridPane.getColumnConstraints().addAll(col1, col1, col1, col1);
        actionChoiceBox.getItems().add(Translations.get(ACTION));
        actionChoiceBox.getItems().add(Translations.get(EXTERNAL_MACHINE));
        if (!external) actionChoiceBox.getSelectionModel().selectFirst();
        else actionChoiceBox.getSelectionModel().selectLast();
        // Switching panes replaces the centre node, so the window is resized and re-centred to fit
        // the new content.
        actionChoiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(Translations.get(ACTION))) mainPane.setCenter(instructionsGridPane);
            if (newValue.equals(Translations.get(EXTERNAL_MACHINE))) mainPane.setCenter(externalMachinePane);
            BorderPane.setAlignment(mainPane.getTop(), Pos.CENTER);
            BorderPane.setMargin(mainPane.getTop(), new Insets(0, 0, 20, 0));
            dialog.getDialogPane().getScene().getWindow().sizeToScene();
            dialog.getDialogPane().getScene().getWindow().centerOnScreen();
        });
        if (!external) mainPane.setCenter(instructionsGridPane);
        else mainPane.setCenter(externalMachinePane);
        mainPane.setTop(actionChoiceBox);
        BorderPane.setAlignment(mainPane.getTop(), Pos.CENTER);
        BorderPane.setMargin(mainPane.getTop(), new Insets(0, 0, 20, 0));
        return mainPane;
    }

    private static GridPane createExternalMachineGridPane(TextInputDialog dialog, TuringMachine machine, Instruction instruction, boolean external) {
        GridPane externalMachinePane = new GridPane();
        Label externalStateLabel = new Label(Translations.get(STATE));
        Label externalMachineLabel = new Label(Translations.get(PATH));
        externalStateLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        externalMachineLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        externalStateTextField = new TextField(instruction == null ? "" : instruction.getNextState().getState());
        externalMachineTextField = new TextField((external && instruction != null) ? instruction.getExternalMachinePath() : "");
        externalStateTextField.setPromptText("Q");
        externalMachineTextField.setPromptText(Translations.get(PATH));
        externalMachineTextField.setEditable(false);
        Button openExternalMachine = new Button(Translations.get(OPEN));
        Button configureTapes = new Button(Translations.get(CONFIGURE_TAPES));
        openExternalMachine.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            File selectedFile = fileChooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (selectedFile != null) {
                // On the first Open, the instruction's current external machine path is taken as
                // the previous file.
                if (instruction != null && oldSelectedFile == null) oldSelectedFile = instruction.getAction().getExternalMachinePath() != null ? new File(instruction.getExternalMachinePath()) : null;
                // Picking a different file discards the mapping; picking the same file again, or
                // the first file for a new instruction, reuses the instruction's mapper.
                if (oldSelectedFile != null && !(selectedFile.getAbsoluteFile().equals(oldSelectedFile.getAbsoluteFile()))) {
                    map = null;
                } else {
                    map = instruction != null ? instruction.getAction().getTapesMapper() : null;
                }
                // The state read here may be null; the OK filter sets the validated next state
                // afterwards.
                result = MachineActionEditorBox.validateExternalMachine(machine, map, externalStateTextField, selectedFile.getPath());
                oldSelectedFile = selectedFile;
                // A failed load wipes result, map, extMachine and oldSelectedFile and clears the
                // path field, so a later OK reports that no file is selected.
                if (result == null) {
                    e.consume();
                    if(selectedFile.getPath().equals("")) {
                        ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(NO_FILE_SELECTED),
                                Translations.get(NO_FILE_SELECTED_DESCRIPTION));
                    } else if (invalidExtMachine) {
                        ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(INVALID_EXTERNAL_MACHINE),
                                Translations.get(INVALID_EXTERNAL_MACHINE_DESCRIPTION));
                    } else {
                        ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(NOT_EXISTING_FILE),
                                Translations.get(NOT_EXISTING_FILE_DESCRIPTION));
                    }
                    invalidExtMachine = false;
                    resetValues(true);
                    externalMachineTextField.setText("");
                } else externalMachineTextField.setText(selectedFile.getPath());
            }
        });
        configureTapes.setOnAction(e -> {
            // Configure tapes is refused when nothing was opened in this dialog and the
            // instruction has no non-empty mapping to edit.
            if (result == null && instruction != null && (instruction.getAction().getTapesMapper() == null ||
                    (instruction.getAction().getTapesMapper() != null && instruction.getAction().getTapesMapper().size() == 0))) {
                e.consume();
                ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(NO_FILE_SELECTED),
                        Translations.get(NO_FILE_SELECTED_DESCRIPTION));
            } else {
                // Prefers the machine opened in this dialog and falls back to the one MainGUI
                // holds under the instruction's path.
                TuringMachine instructionExtMachine = extMachine != null ? extMachine : (instruction != null ?
                        MainGUI.getMachine(instruction.getExternalMachinePath()) : null);
                MachineAction action = result != null ? result : (instruction != null ? instruction.getAction() : null);
                if (instructionExtMachine != null && action != null) {
                    // Passes the current mapping into the fresh action so the tapes box starts
                    // from it.
                    if (result != null && map != null) result.setTapesMapper(map);
                    LinkedHashMap<String, String> tmpMap = TapesConfigurationBox.display(machine, instructionExtMachine,
                            action, Translations.get(EDIT), Translations.get(CONFIGURE_TAPES),
                            Translations.get(TAPES_CONFIGURATION_DESCRIPTION), "");
                    // A null from the tapes box means the user cancelled, so the previous mapping
                    // stays.
                    if (tmpMap != null) map = tmpMap;
                } else {
                    ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(NO_FILE_SELECTED),
                            Translations.get(NO_FILE_SELECTED_DESCRIPTION));
                }
            }
        });
        externalMachinePane.add(externalStateLabel, 0, 0);
        externalMachinePane.add(externalStateTextField, 1, 0);
        externalMachinePane.add(externalMachineLabel, 0, 1);
        externalMachinePane.add(externalMachineTextField, 1, 1);
        externalMachinePane.add(openExternalMachine, 2, 1);
        externalMachinePane.add(configureTapes, 1, 2);
        externalMachinePane.setHgap(20);
        externalMachinePane.setVgap(10);
        // Column 1 takes 80% of the width so that the read-only path stays readable; the state and
        // button columns share the 75 px constraint.
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        col1.setPrefWidth(75);
        col1.setHalignment(HPos.CENTER);
        col2.setPercentWidth(80);
        externalMachinePane.getColumnConstraints().addAll(col1, col2, col1);
        return externalMachinePane;
    }

    private static TextField addTextField(String label, String text, int index, char first, GridPane instructionsGridPane) {
        Label inputLabel = new Label(label);
        inputLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        TextField textField = createTextField(text, first);
        addToPane(instructionsGridPane, inputLabel, textField, index);
        return textField;
    }

    private static TextField createTextField(String text, char first) {
        TextField textField = new TextField(text);
        // The prompt shows the expected input: one symbol, whitespace, then L, R or S in either
        // case.
        textField.setPromptText("C D");
        textField.setAlignment(Pos.CENTER);
        // Shortcut+F inserts the alphabet's first symbol at the caret (or over the selection)
        textField.setOnKeyPressed(e -> {
            if (KeyCodeCombination.keyCombination("SHORTCUT+F").match(e)) {
                if (textField.getSelectedText().length() > 0) {
                    textField.replaceSelection("" + first);
                } else {
                    int c = textField.getCaretPosition();
                    // setText moves the caret, so it is placed explicitly after the inserted
                    // symbol; for example, text "ab" with the caret at 1 becomes "a", the symbol,
                    // "b", with the caret at 2.
                    if (c == textField.getText().length()) {
                        textField.setText(textField.getText() + first);
                    } else {
                        textField.setText(textField.getText().substring(0, c) + first + textField.getText().substring(c));
                    }
                    textField.positionCaret(c + 1);
                }
            }
        });
        return textField;
    }

    // Even indexes go to the right column pair, odd indexes to the left one
    private static void addToPane(GridPane pane, Label label, TextField textField, int i) {
        // Index 0 pairs with the state on row 0; after that, index 1 goes to row 1 on the left,
        // index 2 to row 1 on the right, index 3 to row 2 on the left, and so on.
        if (i % 2 == 0) {
            pane.add(label, 2, i / 2);
            pane.add(textField, 3, i / 2);
        } else {
            pane.add(label, 0, (i + 1) / 2);
            pane.add(textField, 1, (i + 1) / 2);
        }
    }

    private static MachineAction validate(TuringMachine machine, TextField stateTextField, ArrayList<TextField> textFields,
                                          TextField inputTextField, TextField outputTextField,
                                          Instruction instruction, MachineConfiguration configuration,
                                          boolean isNewInstruction) {
        invalidInstruction = false;
        invalidIOInstruction = false;
        invalidState = false;
        // A null configuration gives no flag, so the syntax error message is shown.
        if (configuration == null) return null;
        boolean good = true;
        String alphabet = machine.getAlphabet().toCharClass();
        // For example, "a r" against an alphabet containing a yields write a and direction r,
        // which is uppercased to R; extra text or a second symbol fails the whole match.
        String charsRegex = "^(?<write>[" + alphabet + "])\\s+(?<direction>[LRSlrs])$";
        StringBuilder write = new StringBuilder();
        StringBuilder directions = new StringBuilder();
        Character inWrite = null;
        Character outWrite = null;
        Character inDirection = null;
        Character outDirection = null;
        Pattern r = Pattern.compile(charsRegex);
        State q = validateState(machine, stateTextField);
        if (q == null) {
            invalidState = true;
            return null;
        }
        // Each input/output check runs only while good is still true, so the first failure decides
        // which flag is set.
        if (machine.isIOMachine()) {
            Matcher m = r.matcher(inputTextField.getText().trim());
            if (m.find()) {
                inWrite = m.group("write").charAt(0);
                inDirection = Character.toUpperCase(m.group("direction").charAt(0));
                if (isNewInstruction) {
                    // A new instruction must write back the symbol its input head reads, and
                    // writing the blank requires moving L.
                    good = (inWrite == configuration.getInputHead());
                    if (inWrite == machine.getAlphabet().getBlank() && inDirection != 'L') good = false;
                    if (!good) invalidIOInstruction = true;
                } else {
                    // When editing, the input head becomes the new input symbol, once every tape
                    // has passed (see the end of this method).
                    if (inWrite == machine.getAlphabet().getBlank() && inDirection != 'L') good = false;
                    if (!good) invalidIOInstruction = true;
                }
                if (good) {
                    // When editing, the written input symbol itself is treated as the head, so if
                    // it is the alphabet's first symbol the direction must be R.
                    good = validateChars(isNewInstruction ? configuration.getInputHead() : inWrite, inWrite, inDirection, machine.getAlphabet().getFirst());
                    if (!good) invalidInstruction = true;
                }
            } else {
                good = false;
            }
            m = r.matcher(outputTextField.getText().trim());
            // The output tape is parsed only after the input tape has passed, and its head may
            // only move R.
            if (good && m.find()) {
                outWrite = m.group("write").charAt(0);
                outDirection = Character.toUpperCase(m.group("direction").charAt(0));
                if (outDirection != 'R') good = false;
                if (!good) invalidIOInstruction = true;
                else {
                    good = validateChars(configuration.getOutputHead(), outWrite, outDirection, machine.getAlphabet().getFirst());
                    if (!good) invalidInstruction = true;
                }
            } else {
                good = false;
            }
        }
        for (int i = 0; i < textFields.size() && good; i++) {
            Matcher m = r.matcher(textFields.get(i).getText().trim());
            if (m.find()) {
                write.append(m.group("write"));
                // Directions are stored uppercase, as for the input and output tapes.
                directions.append(m.group("direction").toUpperCase());
                // charAt(i) lines up with tape i because every match appends exactly one symbol
                // and one direction.
                good = validateChars(configuration.getHeads().charAt(i), write.charAt(i), directions.charAt(i), machine.getAlphabet().getFirst());
                if (!good) invalidInstruction = true;
            } else {
                good = false;
            }
        }
        if (good && machine.isIOMachine() && !isNewInstruction) {
            MachineConfiguration newConfiguration = new MachineConfiguration(configuration.getCurrentState(),
                    configuration.getHeads(), inWrite, configuration.getOutputHead());
            machine.getInstructionsSet().updateKey(configuration, newConfiguration);
        }
        return good ? (machine.isIOMachine() ? new MachineAction(q, write.toString(), directions.toString(), inWrite, outWrite, inDirection, outDirection)
                                             : new MachineAction(q, write.toString(), directions.toString())) : null;
    }

    /**
     * A head reading the alphabet's first symbol must write that symbol and move R; for example,
     * with first symbol f and head f, only "f R" passes, while any other head symbol accepts every
     * write and move.
     */
    private static boolean validateChars(char head, char write, char direction, char first) {
        return head != first || (write == first && direction == 'R');
    }

    /**
     * A head reading the blank must write the blank and move L; the direction is compared against
     * uppercase only.
     */
    private static boolean validateInputInstruction(char head, char write, char direction, char blank) {
        return head != blank || (write == blank && direction == 'L');
    }

    private static MachineAction validateExternalMachine(TuringMachine machine, LinkedHashMap<String, String> map, TextField stateTextField, String externalMachinePath) {
        invalidInstruction = false;
        invalidExtMachine = false;
        if (externalMachinePath.equals("")) return null;
        State q = MachineActionEditorBox.validateState(machine, stateTextField);
        // Loading the machine into extMachine also supplies Configure tapes and the OK filter; a
        // file that fails to load counts as an invalid external machine.
        extMachine = TuringMachineFiles.fromFile(Paths.get(externalMachinePath));
        if (extMachine != null && machine.isCompatible(extMachine)) {
            // The absolute path is stored so that MainGUI lookups by this path match no matter how
            // the file was chosen.
            MachineAction action = new MachineAction(q, Paths.get(externalMachinePath).toAbsolutePath().toString());
            action.setTapesMapper(map);
            return action;
        } else invalidExtMachine = true;
        return null;
    }

    private static State validateState(TuringMachine machine, TextField stateTextField) {
        invalidState = false;
        // The name must be a letter or underscore followed by at least one word character, so "q0"
        // passes and a one-letter "q" fails; matches() requires the whole trimmed text to fit.
        String stateRegex = "(?<nextState>[a-zA-Z_]\\w+)";
        State q = null;
        Pattern statePattern = Pattern.compile(stateRegex);
        Matcher stateMatcher = statePattern.matcher(stateTextField.getText().trim());
        if (stateMatcher.matches()) {
            // A well-formed name that is not in the machine's state set still yields null and sets
            // invalidState.
            q = machine.getStateSet().get(stateMatcher.group("nextState"));
        }
        if (q == null) {
            invalidState = true;
        }
        return q;
    }
}
