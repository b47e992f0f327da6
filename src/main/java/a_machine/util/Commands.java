package a_machine.util;

import a_machine.TuringMachine;
import a_machine.boxes.ErrorBox;
import a_machine.components.AlphabetChar;
import a_machine.components.Instruction;
import a_machine.components.MachineAction;
import a_machine.components.MachineConfiguration;
import a_machine.components.State;
import a_machine.components.Tape;
import a_machine.gui.AlphabetPane;
import a_machine.gui.GUIUtils;
import a_machine.gui.InstructionsView;
import a_machine.gui.StatesPane;
import a_machine.gui.TapeView;
import a_machine.gui.TapesContainer;
import a_machine.gui.TuringMachineGUI;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

/**
 * <p>This class holds all the {@link Command commands} that can be used
 * together with the history.</p>
 *
 * See the interface {@link Command} for the Command pattern.
 */
public class Commands {

    /**
     * Returns a command that adds a typed string of characters to the
     * machine's alphabet.
     *
     * @param gui the machine's GUI
     * @param alphabetView the alphabet view at the current machine's GUI
     * @param chars the string that holds the new characters
     * @return the command complete
     */
    public static Command getAddCharsCommand(TuringMachineGUI gui,
            ListView<AlphabetChar> alphabetView, String chars) {
        return new Command() {

            // Built once, so every redo adds the same AlphabetChar objects that undo removes.
            final ObservableList<AlphabetChar> charsList = stringToList(chars);

            @Override
            public void execute() {
                gui.getMachine().getAlphabet().addChars(charsList);
                alphabetView.getSelectionModel().clearSelection();
                // Selects the first new character, so chars must not be empty; get(0) throws on an
                // empty list.
                alphabetView.getSelectionModel().select(charsList.get(0));

                alphabetView.refresh();
            }

            @Override
            public void undo() {
                //If the characters are not used in any of the instructions,
                // they can be removed.
                if (checkChars(gui, charsList)) {
                    gui.getMachine().getAlphabet().removeChars(charsList);
                    alphabetView.getSelectionModel().clearSelection();

                    alphabetView.refresh();

                } else {
                    // History lowered the index before calling undo; this raises it again so the
                    // command stays current and can be undone later.
                    gui.getHistory().consumeUndo();

                    ErrorBox.display(Translations.get(Translations.ERROR),
                            Translations.get(Translations.CAN_NOT_UNDO),
                            Translations.get(Translations.
                                    SYMBOLS_DELETE_ERROR_DESCRIPTION));
                }
            }
        };
    }

    /**
     * Returns a command that removes the selected characters
     * in the alphabet view from the alphabet of the machine.
     *
     * @param gui the machine's GUI
     * @param alphabetView the alphabet view at the current machine's GUI
     * @return the command complete
     */
    public static Command getDeleteCharsCommand(TuringMachineGUI gui,
            ListView<AlphabetChar> alphabetView) {
        return new Command() {

            // A copy, not the live selection, because clearSelection in execute would empty the
            // selection list these characters are read from.
            final ObservableList<AlphabetChar> charsList = initList(alphabetView
                    .getSelectionModel().getSelectedItems());

            /**
             * If the characters are not used in any of the instructions,
             * they can be removed.
             */
            @Override
            public void execute() {
                if (checkChars(gui, charsList)) {
                    gui.getMachine().getAlphabet().removeChars(charsList);
                    alphabetView.getSelectionModel().clearSelection();

                    alphabetView.refresh();

                } else {
                    // execute runs both on the first call and on redo; in both cases History has
                    // already advanced the index, so this steps it back.
                    gui.getHistory().consumeRedo();

                    ErrorBox.display(Translations.get(Translations.ERROR),
                            Translations.get(Translations.CAN_NOT_REDO),
                            Translations.get(Translations.
                                    SYMBOLS_DELETE_ERROR_DESCRIPTION));
                }
            }

            @Override
            public void undo() {
                gui.getMachine().getAlphabet().addChars(charsList);
                alphabetView.getSelectionModel().clearSelection();
                // Relies on at least one character having been selected when the command was
                // created.
                alphabetView.getSelectionModel().select(charsList.get(0));

                alphabetView.refresh();
            }
        };
    }

    /**
     * Returns a command that renames the blank character of the
     * currently edited alphabet view.
     *
     * @param gui the machine's GUI
     * @param alphabetView the alphabet view at the current machine's GUI
     * @param editingCell the current editing cell
     * @param selectedCell the currently selected cell
     * @param textField the text field where the new name was typed in
     * @return the command complete
     */
    public static Command getRenameBlankCommand(TuringMachineGUI gui,
            ListView<AlphabetChar> alphabetView,
            AlphabetPane.AlphabetViewEditingCell editingCell,
            AlphabetChar selectedCell,
            TextField textField) {
        return new Command() {

            // Both values are taken when the command is created. Only the first typed character
            // counts, and an empty text field throws here.
            final Character oldBlank = selectedCell.getC();
            final Character newBlank = textField.getText().charAt(0);

            @Override
            public void execute() {
                gui.getMachine().getAlphabet().setBlank(newBlank);
                selectedCell.setC(newBlank);

                // Replaces the old blank in every instruction and tape; undo calls this with the
                // arguments swapped.
                updateChars(gui, oldBlank, newBlank);
                commitAndRefreshAlphabet(gui, alphabetView,
                        editingCell, selectedCell);
            }

            @Override
            public void undo() {
                gui.getMachine().getAlphabet().setBlank(oldBlank);
                selectedCell.setC(oldBlank);

                updateChars(gui, newBlank, oldBlank);
                commitAndRefreshAlphabet(gui, alphabetView,
                        editingCell, selectedCell);
            }
        };
    }

    /**
     * Returns a command that renames the chosen character of the
     * currently edited alphabet view.
     *
     * @param gui the machine's GUI
     * @param alphabetView the alphabet view at the current machine's GUI
     * @param editingCell the current editing cell
     * @param selectedCell the currently selected cell
     * @param textField the text field where the new name was typed in
     * @return the command complete
     */
    public static Command getRenameCharCommand(TuringMachineGUI gui,
            ListView<AlphabetChar> alphabetView,
            AlphabetPane.AlphabetViewEditingCell editingCell,
            AlphabetChar selectedCell,
            TextField textField) {
        return new Command() {

            final Character oldChar = selectedCell.getC();
            final Character newChar = textField.getText().charAt(0);

            @Override
            public void execute() {
                // rename gets the cell while it still holds the previous character; setC follows.
                gui.getMachine().getAlphabet().rename(selectedCell, newChar);
                selectedCell.setC(newChar);

                updateChars(gui, oldChar, newChar);
                commitAndRefreshAlphabet(gui, alphabetView, editingCell, selectedCell);
            }

            @Override
            public void undo() {
                gui.getMachine().getAlphabet().rename(selectedCell, oldChar);
                selectedCell.setC(oldChar);

                updateChars(gui, newChar, oldChar);
                commitAndRefreshAlphabet(gui, alphabetView, editingCell, selectedCell);
            }
        };
    }

    /**
     * Returns a command that adds a given new instruction
     * in a given position to the instructions set.
     *
     * @param machine the instructions set's machine
     * @param instructionsView the instruction view at the current machine's GUI
     * @param instruction the instruction that will be added
     * @param index the position where the instruction will be added
     * @param rowHeader the row header of the instructions view
     * @param delete the button assigned to the deletion action
     * @return the command complete
     */
    public static Command getAddInstructionCommand(
            TuringMachine machine,
            TableView<Instruction> instructionsView,
            Instruction instruction, int index,
            ListView<String> rowHeader,
            Button delete) {
        return new Command() {

            final int newIndex = index;
            final Instruction newInstruction = instruction;

            @Override
            public void execute() {
                machine.getInstructionsSet().addInstruction(newInstruction);
                instructionsView.getItems().add(newIndex, newInstruction);

                // Row labels are positional, not tied to an instruction: with three rows the new
                // label is "i3". Undo removes the last label, whichever instruction is removed.
                rowHeader.getItems().add("i" + rowHeader.getItems().size());
                delete.setDisable(false);

                GUIUtils.resizeAllColumns(instructionsView);
            }

            @Override
            public void undo() {
                // Removes by identity, so the row goes even if other rows were inserted before it
                // since.
                instructionsView.getItems().remove(newInstruction);
                machine.getInstructionsSet().removeInstruction(newInstruction);

                rowHeader.getItems().remove(rowHeader.getItems().size() - 1);

                // The delete button is disabled when one row is left, so the last instruction
                // cannot be deleted.
                if (instructionsView.getItems().size() == 1) {
                    delete.setDisable(true);
                }

                GUIUtils.resizeAllColumns(instructionsView);
            }
        };
    }

    /**
     * Returns a command that deletes the selected instruction
     * from the machine's instructions set.
     *
     * @param machine the instructions set's machine
     * @param instructionsView the instruction view at the current machine's GUI
     * @param instruction the instruction that will be removed
     * @param rowHeader the row header of the instructions view
     * @param delete the button assigned to the deletion action
     * @return the command complete
     */
    public static Command getDeleteInstructionCommand(TuringMachine machine,
            TableView<Instruction> instructionsView,
            Instruction instruction,
            ListView<String> rowHeader,
            Button delete) {
        return new Command() {

            final Instruction oldInstruction = instruction;

            @Override
            public void execute() {
                instructionsView.getItems().remove(oldInstruction);
                machine.getInstructionsSet().removeInstruction(oldInstruction);

                // The last label goes regardless of which row was deleted, keeping labels i0 to
                // i(n-1).
                rowHeader.getItems().remove(rowHeader.getItems().size() - 1);

                if (instructionsView.getItems().size() == 1) {
                    delete.setDisable(true);
                }

                GUIUtils.resizeAllColumns(instructionsView);
            }

            @Override
            public void undo() {
                machine.getInstructionsSet().addInstruction(oldInstruction);
                instructionsView.getItems().add(oldInstruction);

                rowHeader.getItems().add("i" + rowHeader.getItems().size());
                delete.setDisable(false);

                GUIUtils.resizeAllColumns(instructionsView);
            }
        };
    }

    /**
     * Returns a command that edits the configuration of an instruction.
     *
     * @param machine the instructions set's machine
     * @param instructionsView  the instruction view at the current machine's GUI
     * @param configurationColumn the configuration column in machine's instructions view
     * @param editingCell the current editing cell
     * @param configuration the chosen configuration
     * @return the command complete
     */
    public static Command getEditConfigurationCommand(TuringMachine machine,
            TableView<Instruction> instructionsView,
            TableColumn<Instruction, MachineConfiguration> configurationColumn,
            InstructionsView.ConfigurationEditingCell editingCell,
            MachineConfiguration configuration) {
        return new Command() {

            // Both are copies, so later edits to the live configuration do not change what execute
            // and undo swap. The old one is read from the selected row, which must exist when the
            // command is created.
            final MachineConfiguration newConfiguration = initConfiguration(configuration);
            final MachineConfiguration oldConfiguration = initConfiguration(
                    instructionsView.getSelectionModel().getSelectedItem().getConfiguration());

            @Override
            public void execute() {
                // The instruction is looked up by its configuration; undo swaps the same two keys
                // back.
                machine.getInstructionsSet().updateKey(oldConfiguration, newConfiguration);
                editingCell.commitEdit(newConfiguration);

                instructionsView.refresh();
                GUIUtils.resizeColumn(instructionsView, configurationColumn);
            }

            @Override
            public void undo() {
                machine.getInstructionsSet().updateKey(newConfiguration, oldConfiguration);
                editingCell.commitEdit(oldConfiguration);

                instructionsView.refresh();
                GUIUtils.resizeColumn(instructionsView, configurationColumn);
            }
        };
    }

    /**
     * Returns a command that edits the action of an instruction.
     *
     * @param machine the instructions set's machine
     * @param instructionsView  the instruction view at the current machine's GUI
     * @param actionColumn the action column in machine's instructions view
     * @param editingCell the current editing cell
     * @param action the chosen action
     * @return the command complete
     */
    public static Command getEditActionCommand(TuringMachine machine,
            TableView<Instruction> instructionsView,
            TableColumn<Instruction, MachineAction> actionColumn,
            InstructionsView.ActionEditingCell editingCell,
            MachineAction action) {
        return new Command() {

            // Key and both actions are copies made at creation; the key stays the same because
            // only the action changes.
            final MachineConfiguration key = initConfiguration(
                    instructionsView.getSelectionModel().getSelectedItem().getConfiguration());
            final MachineAction newAction = initAction(action);
            final MachineAction oldAction = initAction(
                    instructionsView.getSelectionModel().getSelectedItem().getAction());

            @Override
            public void execute() {
                machine.getInstructionsSet().updateValue(key, oldAction, newAction);
                editingCell.commitEdit(newAction);
                instructionsView.refresh();
                GUIUtils.resizeColumn(instructionsView, actionColumn);
            }

            @Override
            public void undo() {
                machine.getInstructionsSet().updateValue(key, newAction, oldAction);
                editingCell.commitEdit(oldAction);
                instructionsView.refresh();
                GUIUtils.resizeColumn(instructionsView, actionColumn);
            }
        };
    }

    /**
     * Returns a command that edits the description of an instruction.
     *
     * @param machine the instructions set's machine
     * @param instructionsView  the instruction view at the current machine's GUI
     * @param descriptionColumn the description column in machine's instructions view
     * @param editingCell the current editing cell
     * @param textField the text field where the new description was typed in
     * @return the command complete
     */
    public static Command getEditDescriptionCommand(TuringMachine machine,
            TableView<Instruction> instructionsView,
            TableColumn<Instruction, String> descriptionColumn,
            InstructionsView.DescriptionEditingCell editingCell,
            TextField textField) {
        return new Command() {

            final MachineConfiguration key = initConfiguration(
                    instructionsView.getSelectionModel().getSelectedItem().getConfiguration());
            // The new description is trimmed; the old one is restored exactly as it was.
            final String newDescription = textField.getText().trim();
            final String oldDescription = instructionsView.getSelectionModel().getSelectedItem().getDescription();

            @Override
            public void execute() {
                machine.getInstructionsSet().updateDescription(key, newDescription);
                editingCell.commitEdit(newDescription);
                instructionsView.refresh();
                GUIUtils.resizeColumn(instructionsView, descriptionColumn);
            }

            @Override
            public void undo() {
                machine.getInstructionsSet().updateDescription(key, oldDescription);
                editingCell.commitEdit(oldDescription);
                instructionsView.refresh();
                GUIUtils.resizeColumn(instructionsView, descriptionColumn);
            }
        };
    }

    /**
     * Returns a command that adds a given new state to the machine's states set.
     *
     * @param gui the machine's GUI
     * @param statesView the states view at the current machine's GUI
     * @param result the new state and whether it becomes the initial state
     * @return the command complete
     */
    public static Command getAddStateCommand(TuringMachineGUI gui,
            ListView<State> statesView, Pair<State, Boolean> result) {
        return new Command() {

            final State addedState = result.getKey();

            // Captured before execute, so undo restores this initial state even when the new state
            // did not become initial.
            final State oldInitialState = gui.getMachine().getStateSet().getInitialState();

            @Override
            public void execute() {

                gui.getMachine().getStateSet().add(addedState);
                if (result.getValue()) {
                    gui.getMachine().getStateSet().setInitialState(addedState);
                }
                statesView.refresh();
            }

            @Override
            public void undo() {
                // The state can only be removed while no instruction refers to it; otherwise the
                // undo is refused and the index restored.
                if (addedState.getUsedCounter() == 0) {
                    gui.getMachine().getStateSet().remove(addedState);
                    gui.getMachine().getStateSet().setInitialState(oldInitialState);

                    statesView.refresh();
                } else {
                    gui.getHistory().consumeUndo();

                    ErrorBox.display(Translations.get(Translations.ERROR),
                            Translations.get(Translations.CAN_NOT_UNDO),
                            Translations.get(Translations.
                                    STATES_DELETE_ERROR_DESCRIPTION));
                }
            }
        };
    }

    /**
     * Returns a command that removes the selected states
     * in the states view from the machine's states set.
     *
     * @param gui the machine's GUI
     * @param statesView the states view at the current machine's GUI
     * @return the command complete
     */
    public static Command getDeleteStatesCommand(TuringMachineGUI gui,
            ListView<State> statesView) {
        return new Command() {

            //The list and the indices of the selected states to be deleted.
            final ObservableList<State> statesList = initStatesList(statesView);
            // Captured at creation, before the deletion clears them from the view; entry i of both
            // lists belongs to the same state.
            final ObservableList<Integer> statesIndices = initIndicesList(statesView);

            /**
             * If the states are not used in any of the instructions,
             * they can be removed.
             */
            @Override
            public void execute() {
                if (checkStates(statesList)) {
                    // Either the whole selection is removed or none of it, decided by checkStates.
                    gui.getMachine().getStateSet().remove(statesList);

                } else {
                    gui.getHistory().consumeRedo();

                    ErrorBox.display(Translations.get(Translations.ERROR),
                            Translations.get(Translations.CAN_NOT_REDO),
                            Translations.get(Translations.
                                    STATES_DELETE_ERROR_DESCRIPTION));
                }
            }

            /**
             * Inverse execution method.
             * Every deleted state is being added to its old place.
             */
            @Override
            public void undo() {

                // Re-inserting in list order restores the old positions when indices are
                // ascending. Example: deleting indices 1 and 3 from a,b,c,d,e leaves a,c,e;
                // inserting b at 1 then d at 3 gives a,b,c,d,e back.
                for (int i = 0; i < statesList.size(); i++) {
                    gui.getMachine().getStateSet().add(statesIndices.get(i).intValue(), statesList.get(i));
                }
                
                statesView.refresh();
            }
        };
    }

    /**
     * Returns a command that renames the current state.
     *
     * @param gui the machine's GUI
     * @param statesView the states view at the current machine's GUI
     * @param editingCell the current editing cell
     * @param selectedCell the chosen state
     * @param result the edited state and whether it becomes the initial state
     * @return the command complete
     */
    public static Command getRenameStateCommand(TuringMachineGUI gui,
            ListView<State> statesView, StatesPane.StatesViewEditingCell editingCell,
            State selectedCell, Pair<State, Boolean> result) {
        return new Command() {

            // Snapshots, because execute overwrites selectedCell in place; undo needs the values
            // it had before.
            final State oldState = initState(
                    selectedCell.getState(),
                    selectedCell.isFinal(),
                    selectedCell.getDescription());

            final State newState = initState(
                    result.getKey().getState(),
                    result.getKey().isFinal(),
                    result.getKey().getDescription());

            final State oldInitialState = gui.getMachine().getStateSet().getInitialState();

            final boolean isInitial = result.getValue();

            @Override
            public void execute() {
                selectedCell.setState(newState.getState());
                selectedCell.setFinal(newState.isFinal());
                selectedCell.setDescription(newState.getDescription());
                // The state set is rekeyed by name after the cell itself is changed; undo rekeys
                // from the new name back to the old.
                gui.getMachine().getStateSet().updateKey(oldState.getState(), newState.getState());

                // Only a true flag changes the initial state here, but undo always resets it to
                // the one saved at creation.
                if (isInitial) {
                    gui.getMachine().getStateSet().setInitialState(selectedCell);
                }

                commitAndRefreshState(gui, statesView, editingCell, selectedCell);
            }

            @Override
            public void undo() {
                selectedCell.setState(oldState.getState());
                selectedCell.setFinal(oldState.isFinal());
                selectedCell.setDescription(oldState.getDescription());
                gui.getMachine().getStateSet().updateKey(newState.getState(), oldState.getState());
                gui.getMachine().getStateSet().setInitialState(oldInitialState);

                commitAndRefreshState(gui, statesView, editingCell, selectedCell);
            }
        };
    }

    /**
     * Returns a command that adds a given new tape to the machine's tapes view.
     *
     * @param gui the machine's GUI
     * @param container the tapes container at the current machine's GUI
     * @param tape the chosen tape
     * @param index the place where the new tape will be added to
     * @return the command complete
     */
    public static Command getAddTapeCommand(TuringMachineGUI gui,
            TapesContainer container, Tape tape, int index) {
        return new Command() {

            final int tapeIndex = index;

            // Tape view and pane are built once, so undo and redo move the same nodes in and out.
            final TapeView tapeView = new TapeView(gui.getMachine(), tape, container);

            final GridPane pane = container.initTapeViewGridPane(tapeView);

            @Override
            public void execute() {
                // A null map means no stored instruction data needs restoring for this tape.
                container.addAndRefresh(pane, tapeView, tapeIndex, null);

                GUIUtils.resizeAllColumns(gui.getInstructionsView().getInstructionsView());
            }

            @Override
            public void undo() {
                container.deleteAndRefresh(pane, tapeView);

                GUIUtils.resizeAllColumns(gui.getInstructionsView().getInstructionsView());
            }
        };
    }

    /**
     * Returns a command that removes a given tape from the machine's tapes view.
     *
     * @param gui the machine's GUI
     * @param container the tapes container at the current machine's GUI
     * @param pane the tape view's grid pane
     * @param tapeView the given tape view to be removed
     * @param index the tape view's index
     * @return the command complete
     */
    public static Command getDeleteTapeCommand(TuringMachineGUI gui,
            TapesContainer container,
            GridPane pane, TapeView tapeView, int index) {
        return new Command() {

            final int tapeIndex = index;

            /**
             * Stores, for each instruction, a {@link String} whose characters are
             * the head, write and direction of the deleted tape.
             *
             * It is used to restore the instructions when the deletion of the
             * tape is undone.
             */
            final Map<Instruction, String> map = initMap(gui, tapeIndex);

            @Override
            public void execute() {
                container.deleteAndRefresh(pane, tapeView);
                GUIUtils.resizeAllColumns(gui.getInstructionsView().getInstructionsView());
            }

            @Override
            public void undo() {
                // Re-inserts the same pane and view at their old index and hands back the stored
                // per-instruction characters.
                container.addAndRefresh(pane, tapeView, tapeIndex, map);
                GUIUtils.resizeAllColumns(gui.getInstructionsView().getInstructionsView());
            }
        };
    }

    /**
     * Returns an observable list of type {@link AlphabetChar} from a string
     * that holds characters.
     *
     * @param chars the string with characters
     * @return the list complete
     */
    public static ObservableList<AlphabetChar> stringToList(String chars) {
        ObservableList<AlphabetChar> charsList = FXCollections.observableArrayList();

        // One AlphabetChar per character, duplicates included; an empty string gives an empty
        // list.
        for (int i = 0; i < chars.length(); i++) {
            charsList.add(new AlphabetChar(chars.charAt(i)));
        }

        return charsList;
    }

    /**
     * @param list list to copy
     * @return copy of a list.
     */
    private static ObservableList<AlphabetChar> initList(ObservableList<AlphabetChar> list) {
        // Shallow copy: a new list holding the same AlphabetChar objects.
        ObservableList<AlphabetChar> charsList = FXCollections.observableArrayList();
        charsList.addAll(list);

        return charsList;
    }

    /**
     * Checks if a given list of {@link AlphabetChar alphabet characters} is
     * been used by instructions of the machine.
     *
     * @param gui the machine's GUI
     * @param charsList the list to check
     * @return <em>true</em> if the list is not used, <em>false</em> otherwise
     */
    public static boolean checkChars(TuringMachineGUI gui,
            ObservableList<AlphabetChar> charsList) {
        boolean good = true;

        for (AlphabetChar c : charsList) {
            //If at least one character is being used,
            //the whole list can't be deleted.
            if (gui.getMachine().getAlphabet().getChar(c.getC()).getUsedCounter() > 0) {
                good = false;
            }
        }

        return good;
    }

    /**
     * Used after a character of the machine's alphabet has been changed.
     * Must update instructions and tapes.
     *
     * @param gui        the machine's GUI
     * @param oldChar   the previous character
     * @param newChar   the new character
     */
    private static void updateChars(TuringMachineGUI gui,
            char oldChar, char newChar) {
        // Both the instructions and the tape contents hold characters, so both must follow a
        // rename.
        gui.getMachine().getInstructionsSet().updateCharacters(oldChar, newChar);

        for (TapeView tapeView : gui.getContainer().getTapeViews()) {
            tapeView.getTape().updateChar(oldChar, newChar);
        }
    }

    private static void commitAndRefreshAlphabet(TuringMachineGUI gui,
            ListView<AlphabetChar> alphabetView,
            AlphabetPane.AlphabetViewEditingCell editingCell,
            AlphabetChar selectedCell) {
        editingCell.commitEdit(selectedCell);
        alphabetView.refresh();
        // The instructions view, the state/heads label and every tape view are refreshed too,
        // since each may display the renamed character.
        gui.getInstructionsView().getInstructionsView().refresh();
        gui.getContainer().updateStateHeadsLabel();

        for (TapeView view : gui.getContainer().getTapeViews()) {
            view.getTapeView().refresh();
        }
    }

    /**
     * Copies a configuration. Input and output heads are copied only when both are set; otherwise
     * the copy keeps what the constructor gives.
     */
    private static MachineConfiguration initConfiguration(
            MachineConfiguration configuration) {
        MachineConfiguration copy;

        copy = new MachineConfiguration(
                configuration.getCurrentState(), configuration.getHeads());

        if (configuration.getInputHead() != null
                && configuration.getOutputHead() != null) {
            copy.setInputHead(configuration.getInputHead());
            copy.setOutputHead(configuration.getOutputHead());
        }

        return copy;
    }

    /**
     * Copies an action in one of two forms: write characters and directions when no external
     * machine path is set, otherwise the path plus its tapes mapper.
     */
    private static MachineAction initAction(MachineAction action) {
        MachineAction copy;

        if (action.getExternalMachinePath() == null) {
            copy = new MachineAction(action.getNextState(),
                    action.getWriteChars(), action.getDirections());

        } else {
            copy = new MachineAction(action.getNextState(),
                    action.getExternalMachinePath());

            copy.setTapesMapper(action.getTapesMapper());
        }

        // The input and output fields are copied only when all four are set.
        if (action.getInputWriteChar() != null
                && action.getInputDirection() != null
                && action.getOutputWriteChar() != null
                && action.getOutputDirection() != null) {
            copy.setInputWriteChar(action.getInputWriteChar());
            copy.setInputDirection(action.getInputDirection());

            copy.setOutputWriteChar(action.getOutputWriteChar());
            copy.setOutputDirection(action.getOutputDirection());
        }

        return copy;
    }

    /**
     * @param statesList list to check
     * @return true if none of the states in the given list is
     * referred by any instruction.
     */
    public static boolean checkStates(ObservableList<State> statesList) {
        // False if any state is still referred to; the whole list is checked, with no early exit.
        boolean good = true;

        for (State q : statesList) {
            //If at least one state is being referred,
            //the whole list can't be deleted.
            if (q.getUsedCounter() > 0) {
                good = false;
            }
        }

        return good;
    }

    /**
     * Function that copies the selected states of a states view
     * into a new list.
     *
     * @param statesView the states view of the states
     * @return reference to the new list
     */
    private static ObservableList<State> initStatesList(ListView<State> statesView) {
        ObservableList<State> statesList = FXCollections.observableArrayList();
        statesList.addAll(statesView.getSelectionModel().getSelectedItems());

        return statesList;
    }

    /**
     * Function that copies the selected indices of a states view
     * into a new list.
     *
     * @param statesView the states view of the indices
     * @return reference to the new list of indices
     */
    private static ObservableList<Integer> initIndicesList(ListView<State> statesView) {
        ObservableList<Integer> statesIndices = FXCollections.observableArrayList();
        statesIndices.addAll(statesView.getSelectionModel().getSelectedIndices());

        return statesIndices;
    }

    /**
     * Builds a standalone copy so later changes to the source state do not reach it.
     */
    private static State initState(String state, boolean isFinal, String description) {
        State q = new State(state, isFinal);
        q.setDescription(description);

        return q;
    }

    private static void commitAndRefreshState(TuringMachineGUI gui,
            ListView<State> statesView,
            StatesPane.StatesViewEditingCell editingCell,
            State selectedCell) {
        editingCell.commitEdit(selectedCell);
        statesView.refresh();
        gui.getInstructionsView().getInstructionsView().refresh();
        gui.getContainer().updateStateHeadsLabel();
    }

    /**
     * For each instruction in view order, keeps exactly three characters: head, write, direction
     * for the given tape. LinkedHashMap keeps that order.
     */
    private static Map<Instruction, String> initMap(TuringMachineGUI gui, int tapeIndex) {
        Map<Instruction, String> map = new LinkedHashMap<>();

        for (Instruction i : gui.getInstructionsView().getInstructionsView().getItems()) {
            //Taking the characters relevant for the deleted tape.
            char head = i.getHead(tapeIndex);

            // '\r' is stored when the action has no write characters or directions, so the value
            // stays three characters long.
            char write = i.getAction().getWriteChars() != null ?
                    i.getWriteChar(tapeIndex) : '\r';

            char direction = i.getAction().getDirections() != null ?
                    i.getDirection(tapeIndex) : '\r';

            map.put(i, "" + head + write + direction);
        }

        return map;
    }

}
