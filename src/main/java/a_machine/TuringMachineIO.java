/*
 * Extends the base machine with an input tape and an output tape that sit on either side of the
 * working tapes. The lookup key is built as the input head symbol, then each working tape's head
 * symbol, then the output head symbol, and writeAndMove applies an instruction's action to the
 * tapes in that same order, logging each tape afterwards. When another IO machine is called,
 * tape-mapper values "I" and "O" pass the input and output tape objects themselves into the called
 * machine and take them back afterwards. Any other value maps working tapes by their 1-based
 * position.
 */
package a_machine;

import a_machine.components.Alphabet;
import a_machine.components.Instruction;
import a_machine.components.InstructionsSet;
import a_machine.components.MachineAction;
import a_machine.components.MachineConfiguration;
import a_machine.components.State;
import a_machine.components.StateSet;
import a_machine.components.Tape;
import a_machine.gui.TapeView;
import a_machine.gui.TapesContainerIO;
import a_machine.util.Translations;

import java.util.ArrayList;

import javafx.collections.FXCollections;

/**
 * The TuringMachineIO is basically an extension of the TuringMachine class,
 * from which it inherits methods and components.
 */
public class TuringMachineIO extends TuringMachine {

    /** The reference to the input tape. */
    private Tape inputTape;

    /** The reference to the output tape. */
    private Tape outputTape;

    /**
     * Creates a new Turing Machine IO with empty input and output tapes.
     *
     * @param alphabet      the alphabet of the machine
     * @param statesSet     the set of states of the machine
     * @param instructionsSet the set of instructions of the machine
     * @param tapes         the working tapes of the machine
     */
    TuringMachineIO(Alphabet alphabet, StateSet statesSet, InstructionsSet instructionsSet, ArrayList<Tape> tapes) {

        // The super constructor sets the current state to the initial state and a default name;
        // the IO name set below replaces that default.
        super(alphabet, statesSet, instructionsSet, tapes);
        inputTape = new Tape(alphabet, "");
        outputTape = new Tape(alphabet, "");
        name = Translations.get(Translations.DEFAULT_IO_TURING_MACHINE_NAME);
    }

    public Tape getInputTape() { return inputTape; }

    public Tape getOutputTape() { return outputTape; }

    /**
     * These package-private setters are used by the base class's computeMachine, which swaps a
     * caller's tapes in and later puts the saved ones back.
     */
    void setInputTape(Tape inputTape) { this.inputTape = inputTape; }

    void setOutputTape(Tape outputTape) { this.outputTape = outputTape; }

    @Override
    public boolean isIOMachine() {
        // isCompatible compares this flag, so an IO machine can only call an IO machine, and a
        // plain machine only a plain one, besides needing equal alphabet strings.
        return true;
    }

    @Override
    protected void onServiceSucceeded() {

        machineService.reset();
        updateView();
        checkAndRestart();
    }

    @Override
    protected void updateCurrentInstruction() {

        StringBuilder sb = new StringBuilder();

        for(Tape tape : tapes)
            sb.append(tape.getHead().getElement());

        // Example: input head 'a', working heads 'b' and 'c', and output head '_' give the key
        // "abc_". With no working tapes, as in the default machine, the key has two symbols.
        heads = inputTape.getHead().getElement() + sb.toString() + outputTape.getHead().getElement();
        currentInstruction = instructionsSet.getInstruction(currentState, heads);
    }

    @Override
    protected void writeAndMove() {

        // Input, working, output is the same order used to build the key. On each tape the head
        // cell is written before the head moves; moveHead leaves the head still for any direction
        // other than 'L' or 'R'.
        inputTape.getHead().setElement(currentInstruction.getAction().getInputWriteChar());
        moveHead(inputTape, currentInstruction.getAction().getInputDirection());
        addLine(Translations.get(Translations.TAPE) + " I:\t" + inputTape.toLogString());

        for(int i = 0; i < tapes.size(); i++) {
            tapes.get(i).getHead().setElement(currentInstruction.getWriteChar(i));
            moveHead(tapes.get(i), currentInstruction.getDirection(i));
            addLine(Translations.get(Translations.TAPE) + " " + (i + 1) + ":\t" + tapes.get(i).toLogString());
        }

        outputTape.getHead().setElement(currentInstruction.getAction().getOutputWriteChar());
        moveHead(outputTape, currentInstruction.getAction().getOutputDirection());
        addLine(Translations.get(Translations.TAPE) + " O:\t" + outputTape.toLogString());

        addLine("");
    }

    @Override
    protected void copyIntoExtMachineTapes(TuringMachine extMachine) {

        currentInstruction.getAction().getTapesMapper().forEach((key, value) -> {

            // For "I" or "O", the key is not parsed, and the called machine then writes directly
            // on this machine's tape object.
            if(value.equals("I"))
                ((TuringMachineIO) extMachine).setInputTape(inputTape);
            else if(value.equals("O"))
                ((TuringMachineIO) extMachine).setOutputTape(outputTape);
            else {
                // Example: key "2" with value "1" puts this machine's second working tape into
                // slot 0 of the called machine's list.
                int intKey = Integer.parseInt(key) - 1;
                int intValue = Integer.parseInt(value) - 1;
                extMachine.getTapes().set(intValue, tapes.get(intKey));
            }
        });
    }

    @Override
    protected void copyFromExtMachineTapes(TuringMachine extMachine) {

        currentInstruction.getAction().getTapesMapper().forEach((key, value) -> {

            // This takes back the tape objects the called machine holds after its run, before
            // computeMachine restores the called machine's saved tapes.
            if(value.equals("I"))
                inputTape = ((TuringMachineIO) extMachine).getInputTape();
            else if(value.equals("O"))
                outputTape = ((TuringMachineIO) extMachine).getOutputTape();
            else {
                int intKey = Integer.parseInt(key) - 1;
                int intValue = Integer.parseInt(value) - 1;
                tapes.set(intKey, extMachine.getTapes().get(intValue));
            }
        });
    }

    @Override
    public void addComputationResults() {

        if(!isExternalMachine) {
            countUsedCells();
            // countUsedCells here, and initLogValues for the starting count, sum only the working
            // tape list, so the input and output lengths are reported on their own lines below.
            addParagraph("", -1, Translations.get(Translations.COMPUTATION_RESULTS) + ":");
            addLine("- "+Translations.get(Translations.STEP_NUMBER) + ": " + stepNumber);
            addLine("- "+Translations.get(Translations.TOTAL_CELLS_USED_IO)+": " + totalUsedCells);
            addLine("- "+Translations.get(Translations.NEW_CELLS_USED)+": " + (totalUsedCells - oldUsedCells));
            addLine("- "+Translations.get(Translations.INPUT_TAPE_LENGTH)+": " + inputTape.getLength());
            addLine("- "+Translations.get(Translations.OUTPUT_TAPE_LENGTH)+": " + outputTape.getLength());
        }
    }

    @Override
    public void updateView() {

        gui.getContainer().updateStateHeadsLabel();
        // The cast requires the GUI container to be a TapesContainerIO; the input and output views
        // are refreshed before the working tapes.
        updateTapeView(((TapesContainerIO) gui.getContainer()).getInputTapeView());
        updateTapeView(((TapesContainerIO) gui.getContainer()).getOutputTapeView());

        for(TapeView t : gui.getContainer().getTapeViews()) {
            updateTapeView(t);
        }

        if(currentInstruction != null) {
            gui.getInstructionsView().getInstructionsView().getSelectionModel().select(currentInstruction);
            gui.getInstructionsView().getInstructionsView().getSelectionModel().selectLeftCell();
            gui.getInstructionsView().getInstructionsView().scrollTo(currentInstruction);
        }
    }

    /**
     * Refreshes the cells, then selects and scrolls to the head cell so the current position stays
     * visible.
     */
    private void updateTapeView(TapeView t) {

        t.getTapeView().refresh();
        t.getTapeView().getSelectionModel().select(t.getTape().getHead());
        t.getTapeView().scrollTo(t.getTape().getHead());
    }

    /**
     * Creates a default input-output Turing Machine.
     *
     * Its alphabet contains only the blank character.
     * Its set of states contains the three default states.
     * Its instructions set contains only a single instruction,
     * which loads the yes state from the q0 state copying what
     * is read on tape.
     * Its machine tapes is empty.
     *
     * @return a default input-output Turing Machine
     */
    public static TuringMachineIO defaultIOTuringMachine() {

        Alphabet alphabet = new Alphabet(FXCollections.emptyObservableList(), '_');
        StateSet stateSet = new StateSet();
        State q0 = new State("q0", false);
        State no = new State("no", true);
        State yes = new State("yes", true);
        q0.setDescription(Translations.get(Translations.INITIAL_STATE));
        stateSet.add(q0);
        stateSet.add(no);
        stateSet.add(yes);
        stateSet.setInitialState(q0);

        InstructionsSet instructionSet = new InstructionsSet(alphabet);

        // The single instruction leaves the working-tape parts empty, matching the empty tape list
        // below. On the input and output tapes it reads and writes the alphabet's first symbol and
        // moves right, then goes to yes.
        Instruction instruction =  new Instruction(new MachineConfiguration(q0,
                "",
                alphabet.getFirst(),
                alphabet.getFirst()),
                new MachineAction(yes,
                "",
                "",
                alphabet.getFirst(),
                alphabet.getFirst(),
                'R',
                'R'));
        instructionSet.addInstruction(instruction);

        // With no working tapes, the heads key holds only the input and output symbols.
        ArrayList<Tape> tapes = new ArrayList<>();
        return new TuringMachineIO(alphabet, stateSet, instructionSet, tapes);
    }
}
