package a_machine;

import a_machine.boxes.ComputationLogBox;
import a_machine.boxes.ErrorBox;
import a_machine.boxes.SettingsBox;
import a_machine.components.Alphabet;
import a_machine.components.Instruction;
import a_machine.components.InstructionsSet;
import a_machine.components.State;
import a_machine.components.StateSet;
import a_machine.components.Tape;
import a_machine.gui.TapeView;
import a_machine.gui.TuringMachineGUI;
import a_machine.util.Translations;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.control.TextArea;

/**
 * The TuringMachine class represents a deterministic Turing Machine. It basically consists of a set of
 * components and methods for accessing and modifying these components.
 */
public class TuringMachine {

    /** The reference to the GUI component. */
    protected TuringMachineGUI gui;

    /** The machine service that handles the execution of the machine. */
    Service<Void> machineService;

    /**
     * The path to the file that describes this machine.
     */
    private Path path;

    /** The alphabet used by this machine. */
    private Alphabet alphabet;

    /** The set of states of this machine. */
    private StateSet stateSet;

    /** The set of instructions of this machine. */
    InstructionsSet instructionsSet;

    /** A mutable array of tapes that can be used to load input strings. */
    protected ArrayList<Tape> tapes;

    /** The current machine state. */
    State currentState;

    /**
     * The instruction matching the current state and the symbols under the heads.
     */
    Instruction currentInstruction;

    /** The last computation executed by this machine. */
    private StringProperty lastComputation;

    /** The parent index (for external machines). */
    private String parentIndex;

    /** The machine name. */
    String name;

    /**
     * The key value that allows the machine to search for an instruction.
     */
    String heads;

    /** Indicates if the computation is executed step by step */
    private boolean stepByStep;

    /** Indicates if the machine is running */
    private boolean isRunning;

    /** Indicates if the current instruction calls a null external machine */
    private boolean nullExternalMachine;

    /** Indicates if the current instruction calls an incompatible external machine */
    private boolean incompatibleExternalMachine;

    /** Indicates if this machine is called by another one */
    boolean isExternalMachine;

    /** Indicates if the machine called by the current instruction halted outside a final state */
    private boolean haltedExternalMachine;

    /** The instruction index (for computation logging). */
    private int instructionIndex;

    /** The indent depth (for external machines). */
    private int parIndent;

    /** The step number. */
    int stepNumber;

    /** The total number of used cells. */
    int totalUsedCells;

    /** The number of used cells before the computation started (-1 if not yet counted). */
    int oldUsedCells;

    /** The delay in milliseconds between two instructions (when not running step by step). */
    private IntegerProperty time;

    /**
     * Creates a new TuringMachine.
     *
     * @param alphabet   the alphabet of this machine
     * @param stateSet   the set of states of this machine
     * @param instructionsSet the set of instructions of this machine
     * @param tapes      the array of tapes used to load input strings
     */
    public TuringMachine(Alphabet alphabet, StateSet stateSet, InstructionsSet instructionsSet, ArrayList<Tape> tapes) {
        this.alphabet = alphabet;
        this.tapes = tapes;
        this.stateSet = stateSet;
        this.instructionsSet = instructionsSet;
        isRunning = false;
        nullExternalMachine = false;
        incompatibleExternalMachine = false;
        isExternalMachine = false;
        heads = "";
        path = Paths.get(".");
        name = Translations.get(Translations.DEFAULT_TURING_MACHINE_NAME);
        lastComputation = new SimpleStringProperty("");
        parentIndex = "";
        // Default pause of 1000 ms between two instructions in continuous mode. It isn't used when
        // running step by step.
        time = new SimpleIntegerProperty(1000);
        stepNumber = 0;
        totalUsedCells = 0;
        // -1 means the starting cell count hasn't been taken yet. initLogValues() takes it on the
        // first instruction and stop() sets it back to -1.
        oldUsedCells = -1;
        instructionIndex = 0;
        parIndent = 0;
        // Makes the set initial state the current state of the machine.
        setCurrentState(stateSet.getInitialState());
    }

    public ArrayList<Tape> getTapes() {
        return tapes;
    }

    public Alphabet getAlphabet() {
        return alphabet;
    }

    public StateSet getStateSet() {
        return stateSet;
    }

    public InstructionsSet getInstructionsSet() {
        return instructionsSet;
    }

    public Service getMachineService() {
        return machineService;
    }

    public State getCurrentState() {
        return currentState;
    }

    public TuringMachineGUI getGui() { return gui; }

    public boolean isRunning() { return isRunning; }

    public boolean isStepByStep() { return stepByStep; }

    public Path getPath() { return path; }

    public String getName() { return name; }

    public StringProperty getLastComputation() { return lastComputation; }

    public IntegerProperty getTimeProperty() {
        return time;
    }

    void setCurrentState(State currentState) {
        this.currentState = currentState;
    }

    public void setStepByStep(boolean stepByStep) { this.stepByStep = stepByStep; }

    public void setRunning(boolean running) { this.isRunning = running; }

    public void setPath(Path path) { this.path = path; }

    public void setName(String name) { this.name = name; }

    private void setExternalMachine(boolean external) { isExternalMachine = external; }

    private void setParentIndex(String parentIndex) { this.parentIndex = parentIndex; }

    private void setParIndent(int parIndent) { this.parIndent = parIndent; }

    /**
     * Initializes the machine service.
     *
     * @param gui the GUI of this machine
     */
    public void initService(TuringMachineGUI gui) {

        this.gui = gui;

        machineService = new Service<Void>() {

            @Override
            protected Task<Void> createTask() {

                return new Task<Void>() {

                    @Override
                    protected Void call() throws InterruptedException {

                        // This runs on the service's background thread, so the pause doesn't block
                        // the JavaFX application thread.
                        if(!stepByStep) {
                            Thread.sleep(time.getValue());
                        }

                        // The instruction changes tapes and observable properties shown in the
                        // GUI, so it is handed to the FX thread instead of running here.
                        Platform.runLater(TuringMachine.this::computeInstruction);

                        return null;
                    }
                };
            }
        };

        machineService.stateProperty().addListener(((observableValue, oldState, newState) -> {

            // Only success leads to the next step. A cancelled or failed run doesn't call
            // onServiceSucceeded().
            if(newState.equals(Worker.State.SUCCEEDED))
                onServiceSucceeded();

        }));
    }

    /**
     * Executed when the machine service succeeds.
     */
    protected void onServiceSucceeded() {
        // Returns the finished service to READY so it can run again later.
        machineService.reset();
        updateView();
        checkAndRestart();
    }

    /**
     * Checks if the machine completed its computation or if it should restart the computation.
     */
    public void checkAndRestart() {

        // The instruction counter is kept in MainGUI across machines. Once it reaches the overflow
        // limit the machine is stopped and the GUI frozen instead of being restarted.
        if(MainGUI.getInstructionsCounter() < SettingsBox.getOverflowLimit()) {

            // With no matching instruction, a final state ends the run normally. Any other state
            // halts with error 0 (missing instruction).
            if(currentInstruction == null) {
                gui.getContainer().freezeConsole();
                if(!currentState.isFinal())
                    haltMachine(0);
                else
                    addComputationResults();
            }
            else if(nullExternalMachine)
                haltMachine(1);
            else if(incompatibleExternalMachine)
                haltMachine(2);

            else if(!stepByStep && !haltedExternalMachine) {
                // In continuous mode each successful step restarts the service, which loops until
                // a halting case above applies or a called machine has halted. Step by step,
                // nothing happens until the next step is asked for.
                machineService.restart();
            }
        }
        else {
            stop();
            gui.freeze();
        }
    }

    /**
     * Determines if this Machine is an IO or non-IO machine.
     *
     * @return true if this Machine is an IO, false otherwise
     */
    public boolean isIOMachine() { return false; }

    /**
     * Checks if an input external machine is compatible.
     *
     * @param extMachine the external machine to check
     * @return true if the machine is compatible, false otherwise
     */
    public boolean isCompatible(TuringMachine extMachine) {
        // Two machines are compatible only if their alphabets print the same and both are IO or
        // both are non-IO.
        return getAlphabet().toString().equals(extMachine.getAlphabet().toString())
                && isIOMachine() == extMachine.isIOMachine();
    }

    /**
     * Updates the current instruction of the machine.
     */
    protected void updateCurrentInstruction() {

        // The lookup key joins the symbol under each head in tape order. For example, two tapes
        // reading 'a' and '_' give "a_".
        StringBuilder sb = new StringBuilder();

        for(Tape tape : tapes)
            sb.append(tape.getHead().getElement());

        heads = sb.toString();
        // This is null when no instruction matches the state and key. The halting checks rely on
        // that.
        currentInstruction = instructionsSet.getInstruction(currentState, heads);
    }

    /**
     * Initializes the computation logging values if needed.
     */
    private void initLogValues() {

        // The machine name is written as a header only before the first logged instruction.
        if(lastComputation.getValue().equals("")) {
            lastComputation.setValue(name + "\n\n");
        }

        // The starting length of all tapes is summed once per run. It is the baseline for the "new
        // cells used" result.
        if(oldUsedCells == -1) {
            oldUsedCells = 0;
            for(Tape tape : tapes) {
                oldUsedCells += tape.getLength();
            }
        }
    }

    /**
     * Moves the head of a given tape.
     *
     * @param t the tape whose head should be moved
     * @param direction the next direction for the head
     */
    void moveHead(Tape t, char direction) {
        // Moves the head to the left, to the right or stays still
        // depending on the action's command.
        if(direction == 'L')
            t.moveHeadToLeft();
        // Any direction other than 'L' or 'R' leaves the head where it is.
        if(direction == 'R')
            t.moveHeadToRight();
    }

    /**
     * Write and move method.
     */
    protected void writeAndMove() {

        // Writes the instruction's write character to the tape
        // and moves this tape's head to the left or to the right
        // depending on the instruction's direction character.
        for(int i = 0; i < tapes.size(); i++) {

            // Writing comes before moving, so the symbol goes into the cell that was just read.
            tapes.get(i).getHead().setElement(currentInstruction.getWriteChar(i));
            moveHead(tapes.get(i), currentInstruction.getDirection(i));
            addLine(Translations.get(Translations.TAPE) + " " + (i + 1) + ":\t" + tapes.get(i).toLogString());
        }

        addLine("");
    }

    /**
     * Computes a single instruction of this machine, if any.
     * <p>
     * The method updates the current state of the machine by copying the content
     * of the next state field of the instruction just used.
     */
    public void computeInstruction() {

        // The counter is increased before the limit check. The instruction that makes the counter
        // reach the limit is therefore not executed.
        heads = "";
        instructionIndex++;
        MainGUI.increaseCounter(this, SettingsBox.getOverflowLimit());

        // If the overflow limit isn't reached:
        if(MainGUI.getInstructionsCounter() < SettingsBox.getOverflowLimit()) {

            updateCurrentInstruction();
            initLogValues();

            if(currentInstruction != null) {

                addParagraph(parentIndex,
                        instructionIndex,
                        currentInstruction.toStringFile());

                // An instruction that calls an external machine leaves the tape work to that
                // machine instead of writing and moving here.
                if(currentInstruction.getExternalMachineName() == null) {
                    writeAndMove();
                }
                else {
                    computeExternalMachine();
                }

                // The next state is taken even if the external machine was missing or
                // incompatible. The flags set there make checkAndRestart() halt afterwards.
                setCurrentState(currentInstruction.getNextState());
                stepNumber++;

            }
        }
    }

    /**
     * Executes an external machine. If the external machine is null or incompatible,
     * the computation is halted.
     */
    private void computeExternalMachine() {

        // External machines are looked up by the path stored in the instruction, and the lookup
        // may give null.
        TuringMachine externalMachine = MainGUI.getMachine(currentInstruction.getExternalMachinePath());

        // If the external machine doesn't exist, the computation is halted.
        if(externalMachine == null)
            nullExternalMachine = true;

        // If the external machine is incompatible, the computation is halted.
        else if(!isCompatible(externalMachine))
            incompatibleExternalMachine = true;

        else {
            // Marked as external so that it doesn't append its own computation results to the log.
            externalMachine.setExternalMachine(true);
            // With this prefix, the external machine's paragraphs are numbered under the calling
            // instruction. For example, call 3 gives "3.1.", "3.2.", and so on.
            externalMachine.setParentIndex(instructionIndex + ".");
            externalMachine.setParIndent(parIndent + 1);
            // The external machine's steps count towards this machine's step total.
            stepNumber += computeMachine(externalMachine);
            // Resets the external machine, including its flags and log, after its log has been
            // copied into this one.
            externalMachine.stop();
        }
    }

    /**
     * Computes the instructions of this machine until no next instruction is found,
     * an external machine is missing or incompatible, or the overflow limit is reached.
     */
    public void computeAll() {

        // The console text is detached while the loop runs and bound to this machine's log once it
        // ends. A called machine leaves it to its caller.
        TextArea area = isExternalMachine ? null : ComputationLogBox.getTextArea();

        if(area != null && area.textProperty().isBound())
            area.textProperty().unbind();

        // At least one instruction is attempted. The loop stops on the same conditions that make
        // checkAndRestart() halt.
        do {
            computeInstruction();
        }
        while(currentInstruction != null
            && !nullExternalMachine
            && !incompatibleExternalMachine
            && !haltedExternalMachine
            && MainGUI.getInstructionsCounter() < SettingsBox.getOverflowLimit());

        if(area != null)
            area.textProperty().bind(lastComputation);
    }

    /**
     * Computes an external TuringMachine.
     *
     * @param extMachine the external machine to compute
     * @return the number of used steps
     */
    private int computeMachine(TuringMachine extMachine) {

        // Stays 0 if the overflow limit was reached inside the external machine.
        int steps = 0;
        ArrayList<Tape> extTapes = new ArrayList<>(extMachine.getTapes());
        Tape[] extIOTapes = extMachine.isIOMachine() ? new Tape[] {((TuringMachineIO) extMachine).getInputTape(),
                ((TuringMachineIO) extMachine).getOutputTape()} : null;
        copyIntoExtMachineTapes(extMachine);
        extMachine.computeAll();

        if(MainGUI.getInstructionsCounter() < SettingsBox.getOverflowLimit()) {

            steps = extMachine.stepNumber;
          
            // Tapes are copied back and the external log merged only when the external machine
            // ends in a final state. Otherwise this is reported as a missing instruction in the
            // external machine, and this machine halts.
            if(extMachine.getCurrentState().isFinal()) {
                copyFromExtMachineTapes(extMachine);
                addLine(extMachine.getLastComputation().getValue());
            }
            else {
                haltedExternalMachine = true;
                gui.getContainer().freezeConsole();
                addError(0);
                ErrorBox.display(Translations.get(Translations.COMPUTATION_HALTED),
                        Translations.get(Translations.MISSING_EXT_INSTRUCTION) +
                                " \"" + currentInstruction.getAction().getExternalMachineName() + "\"",
                        Translations.get(Translations.MISSING_INSTRUCTION_DESCRIPTION_P1) +
                                extMachine.getCurrentState() +
                                Translations.get(Translations.MISSING_INSTRUCTION_DESCRIPTION_P2) +
                                extMachine.heads +
                                "'.");
            }
        }

        // The external machine gets its own tapes back and goes back to its initial state in every
        // case, so its next call starts fresh.
        Collections.copy(extMachine.getTapes(), extTapes);
        if(extIOTapes != null) {
            ((TuringMachineIO) extMachine).setInputTape(extIOTapes[0]);
            ((TuringMachineIO) extMachine).setOutputTape(extIOTapes[1]);
        }
        extMachine.setCurrentState(extMachine.getStateSet().getInitialState());

        return steps;
    }

    /**
     * Copies the current tapes of this machine in the tapes of the external
     * machine to call. Since only the connected tapes are copied, the matching
     * between the current and the external tapes is made using the tapes mapper.
     *
     * @param extMachine the external machine to call
     */
    protected void copyIntoExtMachineTapes(TuringMachine extMachine) {

        // Mapper keys are 1-based indices of this machine's tapes, and values are 1-based indices
        // of the external machine's tapes. For example, {"2":"1"} places this machine's tape 2 at
        // the external machine's index 0.
        currentInstruction.getAction().getTapesMapper().forEach((key, value) -> {
            int intKey = Integer.parseInt(key) - 1;
            int intValue = Integer.parseInt(value) - 1;
            // The Tape object itself is placed in the external list, so head moves and writes by
            // the external machine act on the tape this machine also holds.
            extMachine.getTapes().set(intValue, tapes.get(intKey));
        });
    }

    /**
     * Does the contrary operation of copyIntoExtMachineTapes(extMachine).
     *
     * @param extMachine the external machine to call
     */
    protected void copyFromExtMachineTapes(TuringMachine extMachine) {

        currentInstruction.getAction().getTapesMapper().forEach((key, value) -> {
            int intKey = Integer.parseInt(key) - 1;
            int intValue = Integer.parseInt(value) - 1;
            // The same mapper is used in reverse, so each of this machine's slots gets whatever
            // tape the external machine holds at the mapped index.
            tapes.set(intKey, extMachine.getTapes().get(intValue));
        });
    }

    /**
     * Shows an error in the computation logging console and a dialog box depending on the error id:
     *
     * 0: Missing instruction
     * 1: Missing machine
     * 2: Incompatible machine
     *
     * @param errId the error id
     */
    private void haltMachine(int errId) {

        gui.getContainer().freezeConsole();
        addError(errId);

        if(errId == 0)
            ErrorBox.display(Translations.get(Translations.COMPUTATION_HALTED),
                    Translations.get(Translations.MISSING_INSTRUCTION),
                    Translations.get(Translations.MISSING_INSTRUCTION_DESCRIPTION_P1) +
                            getCurrentState() +
                            Translations.get(Translations.MISSING_INSTRUCTION_DESCRIPTION_P2) +
                            heads +
                            "'.");

        else if(errId == 1)
            ErrorBox.display(Translations.get(Translations.COMPUTATION_HALTED),
                    Translations.get(Translations.MISSING_MACHINE),
                    Translations.get(Translations.MISSING_MACHINE_DESCRIPTION) +
                            " " +
                            currentInstruction.getExternalMachineName());

        else if(errId == 2)
            ErrorBox.display(Translations.get(Translations.COMPUTATION_HALTED),
                    Translations.get(Translations.INCOMPATIBLE_EXT_MACHINE),
                    Translations.get(Translations.INCOMPATIBLE_EXT_MACHINE_DESCRIPTION));
    }

    /**
     * Stops the machine's execution.
     */
    public void stop() {

        // The service is null until initService() has been called.
        if(machineService != null)
            machineService.cancel();
        setCurrentState(getStateSet().getInitialState());
        isRunning = false;
        stepByStep = false;
        nullExternalMachine = false;
        incompatibleExternalMachine = false;
        haltedExternalMachine = false;
        isExternalMachine = false;
        instructionIndex = 0;
        parentIndex = "";
        parIndent = 0;
        stepNumber = 0;
        totalUsedCells = 0;
        // -1 makes the next run count its starting cells again.
        oldUsedCells = -1;
        lastComputation.setValue("");
    }

    /**
     * Adds a paragraph on the computation logging console.
     *
     * @param parentIndex the parent paragraph index
     * @param index the paragraph index (if any)
     * @param title the paragraph title
     */
    void addParagraph(String parentIndex, int index, String title) {

        StringBuilder sb = new StringBuilder();

        // Paragraphs are indented one tab per nesting level of external machine. An index of 0 or
        // less (-1 for headings) prints no number. For example, indent 1, parent "3." and index 2
        // give "\t3.2. title".
        if(parIndent > 0)
            for(int i = 0; i < parIndent; i++)
                sb.append("\t");

        lastComputation.setValue(
                lastComputation.getValue() +
                        sb.toString() +
                        parentIndex +
                        (index > 0 ? index + ". " : "") +
                        title +
                        "\n"
        );
    }

    /**
     * Adds a line on the computation logging console.
     *
     * @param text the text to display
     */
    void addLine(String text) {

        StringBuilder sb = new StringBuilder();

        // Lines are indented one tab deeper than the paragraph they belong to.
        for(int i = 0; i < parIndent + 1; i++)
            sb.append("\t");

        lastComputation.setValue(
                lastComputation.getValue() + sb.toString() + text + "\n"
        );
    }

    /**
     * If the current computation isn't an external one,
     * adds the results to the computation logging console.
     */
    public void addComputationResults() {

        if(!isExternalMachine) {
            // countUsedCells() adds onto totalUsedCells, which stop() resets to 0.
            countUsedCells();
            addParagraph("", -1, Translations.get(Translations.COMPUTATION_RESULTS));
            addLine("- "+ Translations.get(Translations.STEP_NUMBER) + ": " + stepNumber);
            addLine("- "+Translations.get(Translations.TOTAL_CELLS_USED)+": " + totalUsedCells);
            // Cells added during the run. For example, tapes totalling 5 cells at the start and 8
            // at the end give 3.
            addLine("- "+ Translations.get(Translations.NEW_CELLS_USED) +": " + (totalUsedCells - oldUsedCells));
        }
    }

    /**
     * Displays an error in the console output.
     *
     * @param errorId the error id
     */
    private void addError(int errorId) {

        addParagraph("", -1, Translations.get(Translations.COMPUTATION_ERROR));

        if(errorId == 0)
            addLine(Translations.get(Translations.MISSING_INSTRUCTION_DESCRIPTION_P1) +
                    getCurrentState() +
                    Translations.get(Translations.MISSING_INSTRUCTION_DESCRIPTION_P2) +
                    heads +
                    "'.");

        else if(errorId == 1)
            addLine(Translations.get(Translations.MISSING_MACHINE_DESCRIPTION) +
                    " " +
                    currentInstruction.getExternalMachineName());

        else if(errorId == 2)
            addLine(Translations.get(Translations.INCOMPATIBLE_EXT_MACHINE) + ": " + currentInstruction.getExternalMachineName());
    }

    /**
     * Counts the total number of used cells for the computation logging console.
     */
    void countUsedCells() {

        for(Tape tape : tapes) {
            totalUsedCells += tape.getLength();
        }
    }

    /**
     * Updates the views of this machine.
     */
    public void updateView() {

        gui.getContainer().updateStateHeadsLabel();

        for(TapeView t : gui.getContainer().getTapeViews()) {
            t.getTapeView().refresh();
            // The cell under the head is selected and scrolled into view, so the head stays
            // visible after each step.
            t.getTapeView().getSelectionModel().select(t.getTape().getHead());
            t.getTapeView().scrollTo(t.getTape().getHead());
        }

        if(currentInstruction != null) {
            gui.getInstructionsView().getInstructionsView().getSelectionModel().select(currentInstruction);
            gui.getInstructionsView().getInstructionsView().getSelectionModel().selectLeftCell();
            gui.getInstructionsView().getInstructionsView().scrollTo(currentInstruction);
        }

    }

    /**
     * Creates a default TuringMachine.
     *
     * Its alphabet contains only the blank character.
     * Its set of states contains the four default states.
     * Its instructions set contains only a single instruction,
     * which loads the yes state from the q0 state copying what
     * is read on tape.
     * It has a single empty tape.
     *
     * @return a default TuringMachine
     */
    public static TuringMachine defaultTuringMachine() {

        // '_' is the only symbol of the default alphabet. The single instruction reads and writes
        // alphabet.getFirst(), moves right and goes from q0 to yes.
        Alphabet alphabet = new Alphabet(FXCollections.emptyObservableList(), '_');
        StateSet stateSet = new StateSet();
        State q0 = new State("q0", false);
        State yes = new State("yes", true);
        State no = new State("no", true);
        State halt = new State("halt", true);
        q0.setDescription(Translations.get(Translations.INITIAL_STATE));
        stateSet.add(q0);
        stateSet.add(no);
        stateSet.add(yes);
        stateSet.add(halt);
        stateSet.setInitialState(q0);

        InstructionsSet instructionsSet = new InstructionsSet(alphabet);
        Instruction instruction =  new Instruction(q0,
                ""+alphabet.getFirst(),
                yes,
                ""+alphabet.getFirst(),
                "R");
        instructionsSet.addInstruction(instruction);
        ArrayList<Tape> tapes = new ArrayList<>();
        // One tape built from an empty input string.
        tapes.add(new Tape(alphabet, ""));

        return new TuringMachine(alphabet, stateSet, instructionsSet, tapes);
    }
}
