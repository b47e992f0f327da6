package a_machine.gui;

import a_machine.MainGUI;
import a_machine.TuringMachine;
import a_machine.util.Command;

import java.util.ArrayList;

import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;

/**
 * <p>GUI class of a single {@link TuringMachine turing machine}.
 */
public class TuringMachineGUI {

    private TuringMachine machine;

    private BorderPane mainLayout;

    private TapesContainer container;

    private InstructionsView instructionsView;

    private AlphabetStatesView alphabetStatesView;

    private History history = new History();

    /**
     * Builds every view of one machine and lays them out: instructions and alphabet/states side by
     * side on top, tapes at the bottom.
     */
    public TuringMachineGUI(TuringMachine machine) {
        this.machine = machine;
        instructionsView = new InstructionsView(this.machine);

        // The container subtype is chosen once here from isIOMachine and is not switched later.
        container = machine.isIOMachine() ? new TapesContainerIO(this)
                : new TapesContainer(this);

        alphabetStatesView = new AlphabetStatesView(this);

        // Called only after every view field is assigned, because this GUI is handed to the
        // machine here.
        this.machine.initService(this);

        mainLayout = new BorderPane();
        SplitPane upperPane = new SplitPane();

        upperPane.getItems().addAll(instructionsView.getInstructionsPane(),
                alphabetStatesView.getAlphabetAndStates());

        mainLayout.setCenter(upperPane);

        mainLayout.setBottom(container.getMainLayout());
    }

    public TuringMachine getMachine() {
        return machine;
    }

    public BorderPane getMainLayout() {
        return mainLayout;
    }

    public InstructionsView getInstructionsView() {
        return instructionsView;
    }

    public TapesContainer getContainer() {
        return container;
    }

    AlphabetPane getAlphabetPane() {
        return alphabetStatesView.getAlphabetPane();
    }

    StatesPane getStatesPane() {
        return alphabetStatesView.getStatesPane();
    }

    public History getHistory() {
        return history;
    }

    public void freeze() {
        instructionsView.freeze();
        alphabetStatesView.freeze();
        container.freeze();

        MachineMenuBar.freeze();
    }

    void restore() {
        instructionsView.restore();
        alphabetStatesView.restore();
        container.restore();

        MachineMenuBar.restore();
        history.showInMenu();
    }

    /**
     * Undo/redo stack. currentCommand is the index of the last applied command and savedCommand
     * the index at the last save; -1 means none, so a fresh history counts as saved, and -2 means
     * the saved state was dropped by a later edit, so no index counts as saved.
     */
    public final class History {

        private final ArrayList<Command> undoList = new ArrayList<>();

        private int currentCommand;
        private int savedCommand = -1;

        private History() {
            currentCommand = -1;
        }

        void execute(Command command) {
            currentCommand++;

            // Drops every entry at or after the new index, going from the end so removals do not
            // shift the rest. Example: with five entries and index 1 after undos, the index
            // becomes 2, entries 4, 3 and 2 go, and the new command lands at 2.
            for (int i = undoList.size() - 1; i >= currentCommand; i--) {
                undoList.remove(i);
            }
            if (savedCommand >= currentCommand) {
                savedCommand = -2;
            }
            undoList.add(command);
            MachineMenuBar.enableUndo();
            MachineMenuBar.disableRedo();
            MainGUI.onCurrentMachineChanged();

            // Runs only after it is recorded, so a command that calls consumeRedo from execute
            // steps the index back over itself.
            command.execute();
        }

        void undo() {
            if (currentCommand >= 0) {
                // The index drops before undo() runs, which lets consumeUndo put it back when the
                // command refuses to undo.
                undoList.get(currentCommand--).undo();
            }

            if (currentCommand == -1) {
                MachineMenuBar.disableUndo();
            }
            if (currentCommand < undoList.size() - 1) {
                MachineMenuBar.enableRedo();
            }

            if (isSaved()) {
                MainGUI.onCurrentMachineSaved();
            } else {
                MainGUI.onCurrentMachineChanged();
            }
        }

        void redo() {
            if (currentCommand < undoList.size() - 1) {
                // The index rises before execute() runs, which lets consumeRedo take it back when
                // the command refuses to redo.
                undoList.get(++currentCommand).execute();
            }

            if (currentCommand == undoList.size() - 1) {
                MachineMenuBar.disableRedo();
            }
            if (currentCommand > -1) {
                MachineMenuBar.enableUndo();
            }

            if (isSaved()) {
                MainGUI.onCurrentMachineSaved();
            } else {
                MainGUI.onCurrentMachineChanged();
            }
        }

        /**
         * Cancels the last undo step, for when the undo could not be done.
         */
        public void consumeUndo() {
            currentCommand++;
        }

        /**
         * Cancels the last redo step, for when the redo could not be done.
         */
        public void consumeRedo() {
            currentCommand--;
        }

        /**
         * Sets Undo and Redo as this history allows, for when its tab is selected or its run is stopped.
         */
        public void showInMenu() {
            if (currentCommand == -1) MachineMenuBar.disableUndo(); else MachineMenuBar.enableUndo();
            if (currentCommand == undoList.size() - 1) MachineMenuBar.disableRedo(); else MachineMenuBar.enableRedo();
        }

        public boolean isSaved() {
            return currentCommand == savedCommand;
        }

        void save() {
            savedCommand = currentCommand;

            // Saving discards the redo entries past the current index.
            for (int i = undoList.size() - 1; i > currentCommand; i--) {
                undoList.remove(i);
            }
            MachineMenuBar.disableRedo();

            MainGUI.onCurrentMachineSaved();
        }

    }

}
