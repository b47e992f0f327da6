/*
 * Runs machines through the toolbar buttons and menus of the live window and checks state, tapes,
 * which controls are enabled, and the text of the last computation log. The default machine, one
 * tape '#' with the instruction q0 # -> yes # R, is used unless a test writes its own file into
 * the temp folder and opens it. Timed play is followed by polling the log until the results
 * heading appears. Calls to external machines use callee files written by callee().
 */
package a_machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a_machine.components.Instruction;
import a_machine.util.Translations;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextArea;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12, J14, J15, J16: running machines, the computation log and IO machines. */
class RunTest extends AppTest {

    @TempDir
    Path dir;

    /**
     * The text of the current machine's last computation log, which is empty right after Stop.
     */
    private String log() {
        return machine().getLastComputation().get();
    }

    @Test
    void computeAllStepPlayAndStopReachTheFinalState() {
        // One fast-forward runs to the end. The single instruction writes '#' and moves right onto
        // a new blank cell, so the tape reads '#_' and the log counts 1 step.
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        assertEquals("yes", machine().getCurrentState().getState());
        assertEquals("#_", machine().getTapes().get(0).toString());
        assertTrue(log().contains("- " + text(Translations.STEP_NUMBER) + ": 1"), log());
        assertTrue(button(Translations.PLAY_BUTTON_TOOLTIP).isDisable());

        // Stop puts the machine back in q0, clears the log and enables Play again.
        clickOn(button(Translations.STOP_BUTTON_TOOLTIP));
        assertEquals("q0", machine().getCurrentState().getState());
        assertFalse(button(Translations.PLAY_BUTTON_TOOLTIP).isDisable());
        assertEquals("", log());

        menu(Translations.TAPES_MENU, Translations.RESET_ALL_ITEM);
        // The first step reaches yes, but only the next step adds the results heading, so a
        // stepped run needs one step beyond the final state to finish.
        clickOn(button(Translations.STEP_BUTTON_TOOLTIP));
        assertEquals("yes", machine().getCurrentState().getState());
        assertFalse(log().contains(text(Translations.COMPUTATION_RESULTS)));
        clickOn(button(Translations.STEP_BUTTON_TOOLTIP));
        assertTrue(log().contains(text(Translations.COMPUTATION_RESULTS)), log());
        clickOn(button(Translations.STOP_BUTTON_TOOLTIP));

        menu(Translations.TAPES_MENU, Translations.RESET_ALL_ITEM);
        // At slider value 1900 the log is polled every 100 ms for up to 50 rounds, about five
        // seconds, until the results heading shows up.
        interact(() -> lookup(".slider").queryAs(Slider.class).setValue(1900));
        clickOn(button(Translations.PLAY_BUTTON_TOOLTIP));
        assertTrue(machine().isRunning());
        for (int i = 0; i < 50 && !log().contains(text(Translations.COMPUTATION_RESULTS)); i++) {
            sleep(100);
        }
        assertEquals("yes", machine().getCurrentState().getState());
        assertTrue(log().contains(text(Translations.COMPUTATION_RESULTS)), log());
    }

    @Test
    void anEndedRunLeavesOnlyStopAndTheLogInTheComputationMenu() {
        // On the default machine, two steps end the run, as in the test above.
        clickOn(button(Translations.STEP_BUTTON_TOOLTIP));
        clickOn(button(Translations.STEP_BUTTON_TOOLTIP));
        // Once the run has ended, the four items that advance a run stay disabled until Stop,
        // while the log item stays usable.
        for (String[] item : new String[][] {Translations.PLAY_ITEM, Translations.PAUSE_ITEM,
                Translations.STEP_ITEM, Translations.COMPUTE_ALL_ITEM}) {
            assertTrue(menuItem(item).isDisable(), text(item));
        }
        assertFalse(menuItem(Translations.COMPUTATION_LOG_ITEM).isDisable());
        clickOn(button(Translations.STOP_BUTTON_TOOLTIP));
        assertFalse(menuItem(Translations.PLAY_ITEM).isDisable());
    }

    @Test
    void noMatchingInstructionHaltsWithAnError() {
        // These clicks leave the machine in q0 reading '_', where the only instruction, the one
        // for '#', does not apply.
        clickOn(tapeCell(button(Translations.REMOVE_TAPE_BUTTON_TOOLTIP), 0));
        clickOn(button(Translations.ADD_BUTTON_TOOLTIP));
        press(text(Translations.CANCEL_BUTTON));
        clickOn(buttons(Translations.EDIT_TAPE_BUTTON_TOOLTIP).get(0));
        answer("#_");
        clickOn(tapeCell(button(Translations.REMOVE_TAPE_BUTTON_TOOLTIP), 1));
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        // The message is the two text parts around the state, then the symbol read, a closing
        // quote and a full stop.
        assertEquals(text(Translations.MISSING_INSTRUCTION_DESCRIPTION_P1) + "q0"
                + text(Translations.MISSING_INSTRUCTION_DESCRIPTION_P2) + "_'.",
                closeError(Translations.MISSING_INSTRUCTION));
        // The halt goes into the log as an error, and Step is disabled.
        assertTrue(log().contains(text(Translations.COMPUTATION_ERROR)), log());
        assertTrue(button(Translations.STEP_BUTTON_TOOLTIP).isDisable());
    }

    @Test
    void theOverflowLimitHaltsAMachineThatNeverStops() throws Exception {
        Path file = dir.resolve("loop.tm");
        // Both instructions stay in q0 and move right, so the run never reaches yes and only the
        // limit can stop it.
        Files.writeString(file, machineFile(false, 1, "", STATES,
                instruction("q0 # -> q0 # R") + instruction("q0 _ -> q0 _ R"), "<tape>#</tape>"));
        menu(Translations.EDIT_MENU, Translations.SETTINGS_ITEM);
        // The limit is set to 20 before the machine is opened.
        fill("20");
        press("OK");
        openMachine(file);
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        closeError(Translations.OVERFLOW_ERROR);
        // The run halts with the tape at exactly 20 cells, the limit set above.
        assertEquals(20, machine().getTapes().get(0).getLength());
        // After the overflow, Play stays disabled and the machine no longer counts as running.
        assertTrue(button(Translations.PLAY_BUTTON_TOOLTIP).isDisable());
        assertFalse(machine().isRunning());
    }

    @Test
    void theComputationLogShowsEachStepAndTheResults() {
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        menu(Translations.COMPUTATION_MENU, Translations.COMPUTATION_LOG_ITEM);
        String shown = from(dialog()).lookup(".text-area").queryAs(TextArea.class).getText();
        // The exact log layout is the machine name and a blank line, then each numbered step with
        // its instruction and one line per tape with the head's cell in quotes, then the results.
        // There are 2 cells used because the tape grew from '#' by one new cell.
        assertEquals(text(Translations.DEFAULT_TURING_MACHINE_NAME) + "\n\n"
                + "1. q0 # -> yes # R\n"
                + "\t" + text(Translations.TAPE) + " 1:\t#'_'\n"
                + "\t\n"
                + text(Translations.COMPUTATION_RESULTS) + "\n"
                + "\t- " + text(Translations.STEP_NUMBER) + ": 1\n"
                + "\t- " + text(Translations.TOTAL_CELLS_USED) + ": 2\n"
                + "\t- " + text(Translations.NEW_CELLS_USED) + ": 1\n", shown);
        // The toolbar log button is disabled while the log dialog is open and enabled again once
        // it closes.
        assertTrue(button(Translations.LOG_BUTTON_TOOLTIP).isDisable());
        press("OK");
        assertFalse(button(Translations.LOG_BUTTON_TOOLTIP).isDisable());
    }

    @Test
    void anIOMachineRunsOnItsInputAndOutputTapes() {
        clickOn(button(Translations.ADD_TAB_BUTTON_TOOLTIP));
        // The second radio button in the new-tab dialog gives an IO machine, which the cast below
        // relies on.
        clickOn(from(dialog()).lookup(".radio-button").nth(1).queryAs(RadioButton.class));
        press("OK");
        clickOn(buttons(Translations.EDIT_TAPE_BUTTON_TOOLTIP).get(0));
        // The first tape edited here is the input tape, and it is set to '#__'.
        answer("#__");
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        TuringMachineIO io = (TuringMachineIO) machine();
        assertEquals("yes", io.getCurrentState().getState());
        assertEquals("#__", io.getInputTape().toString());
        // The output tape gained one blank cell, '#_', while the input tape keeps its three cells.
        assertEquals("#_", io.getOutputTape().toString());
        // The input tape's line is labelled I, and the quoted cell shows the head on its second
        // cell.
        assertTrue(log().contains("\t" + text(Translations.TAPE) + " I:\t#'_'_\n"), log());
        assertTrue(log().contains("- " + text(Translations.INPUT_TAPE_LENGTH) + ": 3"), log());
        assertTrue(log().contains("- " + text(Translations.OUTPUT_TAPE_LENGTH) + ": 2"), log());
    }

    /**
     * Writes a one-tape callee over alphabet a that goes from q0 to q1 on '#', followed by the
     * given last instruction. With an empty one the callee stops in q1, which is not final.
     */
    private Path callee(String name, String lastInstruction) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, machineFile(false, 1, "a", STATES,
                instruction("q0 # -> q1 # R") + lastInstruction, "<tape>#</tape>"));
        return file;
    }

    @Test
    void anInstructionCallsAnExternalMachineOnTheMappedTapes() throws Exception {
        Path callee = callee("callee.tm", instruction("q1 _ -> yes a S"));
        Path caller = dir.resolve("caller.tm");
        Files.writeString(caller, machineFile(false, 2, "a", STATES,
                instruction("q0 # # -> q1 # R, # R"), "<tape>#</tape><tape>#</tape>"));
        openMachine(caller);

        // A double click on the Action cell of the first instruction row opens that instruction
        // for editing.
        TableCell<?, ?> action = lookup(".table-cell").match((TableCell<?, ?> cell) -> cell.getIndex() == 0
                && cell.getTableColumn().getText().equals(text(Translations.ACTION))).query();
        doubleClickOn(action);
        clickOn(from(dialog()).lookup(".choice-box").queryAs(ChoiceBox.class));
        clickOn(text(Translations.EXTERNAL_MACHINE));
        chooseFile(() -> press(text(Translations.OPEN)), callee);
        // Closed by its window after a file was opened, the dialog changes nothing.
        Window window = dialog().getScene().getWindow();
        runLater(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
        // The instruction is still the plain two-tape move, so closing the window threw away the
        // chosen file.
        assertEquals("q0 # # -> q1 # R, # R", machine().getInstructionsSet().getInstruction(
                machine().getStateSet().get("q0"), "##").toString());
        doubleClickOn(action);
        clickOn(from(dialog()).lookup(".choice-box").queryAs(ChoiceBox.class));
        clickOn(text(Translations.EXTERNAL_MACHINE));
        chooseFile(() -> press(text(Translations.OPEN)), callee);
        // This field takes the state to enter after the call.
        fill("yes");
        press(text(Translations.CONFIGURE_TAPES));
        // The two fields give the tape mapping. '2' with '-' is refused with the first
        // invalid-indices message, '1' with '1' with the second, and '1' with '-' is accepted.
        fill("2", "-");
        press("OK");
        assertEquals(text(Translations.INVALID_TAPES_INDICES_DESCRIPTION_1), closeError(Translations.INVALID_TAPES_INDICES));
        fill("1", "1");
        press("OK");
        assertEquals(text(Translations.INVALID_TAPES_INDICES_DESCRIPTION_2), closeError(Translations.INVALID_TAPES_INDICES));
        fill("1", "-");
        press("OK");
        // The first OK closes the mapping, and the second closes the instruction dialog.
        press("OK");
        Instruction call = machine().getInstructionsSet().getInstruction(machine().getStateSet().get("q0"), "##");
        // toStringFile writes a call with '=>', the callee's absolute path and the mapping {1:1}
        // taken from the fields.
        assertEquals("q0 # # => yes " + callee.toAbsolutePath() + " {1:1}", call.toStringFile());

        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        assertEquals("yes", machine().getCurrentState().getState());
        // Only caller tape 1 goes to the callee, which writes 'a' on it, while tape 2 stays '#'.
        // The log reports 3 steps for the caller's single call instruction, so the callee's steps
        // are counted too.
        assertEquals("#a", machine().getTapes().get(0).toString());
        assertEquals("#", machine().getTapes().get(1).toString());
        assertTrue(log().contains("- " + text(Translations.STEP_NUMBER) + ": 3"), log());

        // The called machine keeps its own tape and numbers its own steps from 1.
        clickOn(button(Translations.STOP_BUTTON_TOOLTIP));
        // Opening the callee file afterwards shows it with its own tape still '#'.
        chooseFile(() -> menu(Translations.FILE_MENU, Translations.OPEN_FILE_ITEM), callee);
        assertEquals("#", machine().getTapes().get(0).toString());
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        assertTrue(log().contains("\n1. q0 # -> q1 # R\n"), log());
    }

    @Test
    void theOpenLogKeepsShowingTheCallerDuringPlay() throws Exception {
        Path callee = callee("callee.tm", instruction("q1 _ -> yes a S"));
        Path caller = dir.resolve("caller.tm");
        Files.writeString(caller, machineFile(false, 1, "a", STATES,
                instruction("q0 # => yes " + callee.toAbsolutePath() + " {1:1}"), "<tape>#</tape>"));
        openMachine(caller);
        // This uses slider value 100, with up to 100 polls of 100 ms each below.
        interact(() -> lookup(".slider").queryAs(Slider.class).setValue(100));
        clickOn(button(Translations.PLAY_BUTTON_TOOLTIP));
        menu(Translations.COMPUTATION_MENU, Translations.COMPUTATION_LOG_ITEM);
        for (int i = 0; i < 100 && !log().contains(text(Translations.COMPUTATION_RESULTS)); i++) {
            sleep(100);
        }
        // The open dialog's text matches the caller's final log, so the callee's log never took
        // its place.
        assertEquals(log(), from(dialog()).lookup(".text-area").queryAs(TextArea.class).getText());
    }

    @Test
    void aRunInAnotherTabCountsItsStepsFromZero() {
        menu(Translations.EDIT_MENU, Translations.SETTINGS_ITEM);
        // A limit of 3 is set before the first tab runs.
        fill("3");
        press("OK");
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        clickOn(button(Translations.ADD_TAB_BUTTON_TOOLTIP));
        // The second tab holds a new default machine, and its run must still end in yes under the
        // same limit after the first tab's run.
        press("OK");
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        assertEquals("yes", machine().getCurrentState().getState());
    }

    @Test
    void anExternalMachineThatEndsOutsideAFinalStateHaltsTheCaller() throws Exception {
        // The empty last instruction leaves the callee stuck in q1, which is not final.
        Path callee = callee("stuck.tm", "");
        Path caller = dir.resolve("caller.tm");
        Files.writeString(caller, machineFile(false, 1, "a", STATES, instruction("q0 # => q1 "
                + callee.toAbsolutePath() + " {1:1}") + instruction("q1 _ -> yes _ S"), "<tape>#</tape>"));
        openMachine(caller);
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        // The header names only the callee's file name, not its full path.
        assertEquals(text(Translations.MISSING_EXT_INSTRUCTION) + " \"stuck.tm\"", dialog().getHeaderText());
        press("OK");
        assertTrue(log().contains(text(Translations.COMPUTATION_ERROR)), log());
        // The caller sits in q1, the call's next state, yet the run stops there with an error and
        // no results.
        assertEquals("q1", machine().getCurrentState().getState());
        assertFalse(log().contains(text(Translations.COMPUTATION_RESULTS)), log());
    }
}
