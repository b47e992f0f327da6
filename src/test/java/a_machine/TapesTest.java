/*
 * Edits, resets, types on and removes tapes of the machine in the live window, then checks tape
 * strings, head cells and how the instruction set changes with them. Removing a tape drops its
 * column from every instruction. The removal is refused when two instructions of the same state
 * would then read the same symbols, and Undo brings back both the tape and the instructions.
 */
package a_machine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import a_machine.components.Tape;
import a_machine.util.Translations;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: the tapes. */
class TapesTest extends AppTest {

    @TempDir
    Path dir;

    /**
     * The tape's contents as a string, first cell included, e.g. '#__'.
     */
    private String tape(int index) {
        return machine().getTapes().get(index).toString();
    }

    @Test
    void tapesAreAddedEditedResetAndTyped() {
        clickOn(button(Translations.ADD_BUTTON_TOOLTIP));
        // Typing ' __ ' adds a second tape '#__', and the existing instruction gains a column that
        // reads '#' and writes '# R'.
        answer(" __ ");
        assertEquals(2, machine().getTapes().size());
        assertEquals("#__", tape(1));
        assertEquals("q0 # # -> yes # R, # R", machine().getInstructionsSet().getInstruction(
                machine().getStateSet().get("q0"), "##").toString());

        clickOn(buttons(Translations.EDIT_TAPE_BUTTON_TOOLTIP).get(1));
        fill("#a");
        press("OK");
        assertEquals(text(Translations.INVALID_STRING_DESCRIPTION_4), closeError(Translations.INVALID_STRING));
        fill("#_");
        press("OK");
        assertEquals("#_", tape(1));

        Tape second = machine().getTapes().get(1);
        clickOn(tapeCell(buttons(Translations.EDIT_TAPE_BUTTON_TOOLTIP).get(1), 1));
        // Ctrl+F on the second tape's cell, then Right, turns '#_' into '##_' with the head on the
        // cell at index 2. Left and Delete then give '#__' with the head at index 1.
        press(KeyCode.CONTROL, KeyCode.F).release(KeyCode.F, KeyCode.CONTROL);
        type(KeyCode.RIGHT);
        assertEquals("##_", tape(1));
        assertEquals(second.getTape().get(2), second.getHead());
        type(KeyCode.LEFT);
        type(KeyCode.DELETE);
        assertEquals("#__", tape(1));
        assertEquals(second.getTape().get(1), second.getHead());

        // A symbol written through the cell's editor is in use, so it is not deleted.
        addSymbols("a");
        // The cell at index 2 gets 'a' through its editor once 'a' has joined the alphabet.
        doubleClickOn(tapeCell(buttons(Translations.EDIT_TAPE_BUTTON_TOOLTIP).get(1), 2));
        write("a");
        type(KeyCode.ENTER);
        assertEquals("#_a", tape(1));
        clickOn(cell(machine().getAlphabet().getObservableList(), "a"));
        clickOn(button(Translations.DELETE_SYMBOLS_BUTTON_TOOLTIP));
        closeError(Translations.SYMBOLS_DELETE_ERROR);

        // Reset takes a tape back to its single first cell '#'; Reset All does the same for all
        // three tapes.
        clickOn(buttons(Translations.RESET_TAPE_BUTTON_TOOLTIP).get(1));
        assertEquals("#", tape(1));
        clickOn(button(Translations.ADD_BUTTON_TOOLTIP));
        answer("_");
        menu(Translations.TAPES_MENU, Translations.RESET_ALL_ITEM);
        assertEquals("###", tape(0) + tape(1) + tape(2));
    }

    @Test
    void aTapeIsRemovedUnlessTwoInstructionsWouldClash() throws Exception {
        Path file = dir.resolve("two.tm");
        // The two instructions differ only on tape 2, so removing that tape would leave both
        // reading '#' in q0.
        Files.writeString(file, machineFile(false, 2, "a", STATES,
                instruction("q0 # # -> yes # R, # R") + instruction("q0 # _ -> yes # R, _ R"),
                "<tape>#</tape><tape>#</tape>"));
        openMachine(file);
        clickOn(buttons(Translations.REMOVE_TAPE_BUTTON_TOOLTIP).get(1));
        closeError(Translations.TAPES_DELETE_ERROR);
        assertEquals(2, machine().getTapes().size());

        // Removing tape 1 instead keeps them apart, as '#' and '_', so the second becomes q0 _ ->
        // yes _ R.
        clickOn(buttons(Translations.REMOVE_TAPE_BUTTON_TOOLTIP).get(0));
        assertEquals(1, machine().getTapes().size());
        assertEquals("q0 _ -> yes _ R", machine().getInstructionsSet().getInstruction(
                machine().getStateSet().get("q0"), "_").toString());
        // Undo brings back both tapes and the full two-column instruction.
        menu(Translations.EDIT_MENU, Translations.UNDO_ITEM);
        assertEquals(2, machine().getTapes().size());
        assertEquals("q0 # _ -> yes # R, _ R", machine().getInstructionsSet().getInstruction(
                machine().getStateSet().get("q0"), "#_").toString());
    }

    @Test
    void aTapeIsNotRemovedWhenAnyTwoConfigurationsOfAStateWouldMatch() throws Exception {
        Path three = dir.resolve("three.tm");
        // Dropping the first column turns '# # #' and '_ # #' into the same '# #', even though
        // these two are not next to each other in the file.
        Files.writeString(three, machineFile(false, 3, "a", STATES, instruction("q0 # # # -> yes # R, # R, # R")
                + instruction("q0 # a # -> yes # R, a R, # R") + instruction("q0 _ # # -> yes _ R, # R, # R"),
                "<tape>#</tape><tape>#</tape><tape>#</tape>"));
        Path io = dir.resolve("io.tm");
        // Dropping the middle symbol turns both 'a # #' and 'a _ #' into 'a #'.
        Files.writeString(io, machineFile(true, 1, "a", STATES, instruction("q0 a # # -> yes a R, # R, # R")
                + instruction("q0 a _ # -> yes a R, _ R, # R"),
                "<input_tape>#</input_tape><tape>#</tape><output_tape>#</output_tape>"));
        for (Path file : new Path[] {three, io}) {
            int tapes = openMachine(file).getTapes().size();
            clickOn(buttons(Translations.REMOVE_TAPE_BUTTON_TOOLTIP).get(0));
            closeError(Translations.TAPES_DELETE_ERROR);
            assertEquals(tapes, machine().getTapes().size());
        }
    }

    @Test
    void eachRemoveButtonRemovesAndRestoresItsOwnTape() throws Exception {
        Path file = dir.resolve("three.tm");
        Files.writeString(file, machineFile(false, 3, "a", STATES, instruction("q0 # # # -> yes # R, # R, # R"),
                "<tape>#</tape><tape>#a</tape><tape>#aa</tape>"));
        openMachine(file);
        clickOn(buttons(Translations.REMOVE_TAPE_BUTTON_TOOLTIP).get(0));
        // With tape 1 gone, the current-configuration label shows the state and the two read
        // symbols that remain.
        assertEquals("q0 # #", lookup(".label").match((Label label) -> label.getTooltip() != null && label.getTooltip()
                .getText().equals(text(Translations.CURRENT_CONFIGURATION_TOOLTIP))).queryAs(Label.class).getText());
        // Button indices follow the tapes that are left, so index 1 now removes the '#aa' tape and
        // only '#a' remains.
        clickOn(buttons(Translations.REMOVE_TAPE_BUTTON_TOOLTIP).get(1));
        assertEquals("[#a]", machine().getTapes().toString());
        menu(Translations.EDIT_MENU, Translations.UNDO_ITEM);
        // Two undos restore both tapes in their first order.
        menu(Translations.EDIT_MENU, Translations.UNDO_ITEM);
        assertEquals("##a#aa", tape(0) + tape(1) + tape(2));
    }
}
