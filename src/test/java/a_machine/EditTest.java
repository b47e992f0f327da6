/*
 * Drives the editing features of a machine tab through the real window: it clicks buttons found by
 * their tooltip, answers dialogs, and then checks the machine model, the trailing asterisk of the
 * tab title and the Edit menu items. Each test starts from the single default tab that AppTest
 * opens. Tests that need a particular machine write it as an XML file into a temporary directory
 * and open it in a new tab, which becomes the current one. Each error box is checked and closed
 * with closeError before the next step, because the boxes are window-modal and would block clicks
 * on the main window.
 */
package a_machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a_machine.components.Instruction;
import a_machine.components.State;
import a_machine.util.Translations;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6, J9, J10, J11: undo and redo, alphabet, states and instructions. */
class EditTest extends AppTest {

    /**
     * JUnit gives each test a fresh temporary directory, so the machine files written here never
     * meet those of another test.
     */
    @TempDir
    Path dir;

    /**
     * Writes a non-IO, one-tape machine with the symbol a, the states q0, q1 and yes, the given
     * instructions and a tape holding only #, and returns its path for openMachine.
     */
    private Path writeMachine(String name, String instructions) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, machineFile(false, 1, "a", STATES, instructions, "<tape>#</tape>"));
        return file;
    }

    /**
     * The alphabet as the machine prints it, with the blank first: the default machine gives "_",
     * and adding "ab" gives "_ab".
     */
    private String alphabet() {
        return machine().getAlphabet().toString();
    }

    /**
     * The first table view found is taken as the instructions table; the raw TableView class needs
     * the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private TableView<Instruction> table() {
        return lookup(".table-view").queryAs(TableView.class);
    }

    /**
     * Finds the rendered cell by its column object and row index rather than by its text, so it
     * still works after an edit changes that text. The tests use column 0 for the configuration, 1
     * for the action and 2 for the description.
     */
    private TableCell<?, ?> tableCell(int column, int row) {
        TableColumn<?, ?> tableColumn = table().getColumns().get(column);
        return lookup(".table-cell").match((TableCell<?, ?> cell) -> cell.getTableColumn() == tableColumn
                && cell.getIndex() == row).query();
    }

    @Test
    void undoAndRedoAnEditAndKeepTheHistoryWhenAnUndoIsRefused() {
        addSymbols("ab");
        assertEquals("_ab", alphabet());
        assertTrue(tabs().getTabs().get(0).getText().endsWith("*"));

        // Ctrl+Z leaves only the blank and removes the asterisk, so the unedited machine counts as
        // the saved point; Ctrl+Shift+Z redoes the edit.
        press(KeyCode.CONTROL, KeyCode.Z).release(KeyCode.Z, KeyCode.CONTROL);
        assertEquals("_", alphabet());
        assertFalse(tabs().getTabs().get(0).getText().endsWith("*"));
        press(KeyCode.CONTROL, KeyCode.SHIFT, KeyCode.Z).release(KeyCode.Z, KeyCode.SHIFT, KeyCode.CONTROL);
        assertEquals("_ab", alphabet());

        // A symbol typed into a tape cell is in use, so the undo that would remove it is refused.
        clickOn(tapeCell(button(Translations.REMOVE_TAPE_BUTTON_TOOLTIP), 1));
        // The assertion shows that the typed symbol lands under the head of the first tape, which
        // puts a in use.
        type(KeyCode.A);
        assertEquals('a', machine().getTapes().get(0).getHead().getElement());
        // A refused undo must leave everything as it was: the alphabet, an enabled Undo item, a
        // disabled Redo item and the unsaved state.
        menu(Translations.EDIT_MENU, Translations.UNDO_ITEM);
        closeError(Translations.CAN_NOT_UNDO);
        assertEquals("_ab", alphabet());
        assertFalse(menuItem(Translations.UNDO_ITEM).isDisable());
        assertTrue(menuItem(Translations.REDO_ITEM).isDisable());
        assertFalse(gui().getHistory().isSaved());
    }

    /**
     * Saving after two edits (b, c), undoing one and then adding d brings the count back to two
     * edits, the same count as at the save. The history still has to read as unsaved, because d
     * replaced the saved edit.
     */
    @Test
    void aNewEditInPlaceOfTheSavedOneLeavesTheMachineUnsaved() throws Exception {
        openMachine(writeMachine("saved.tm", instruction("q0 # -> yes # R")));
        addSymbols("b");
        addSymbols("c");
        menu(Translations.FILE_MENU, Translations.SAVE_FILE_ITEM);
        press(KeyCode.CONTROL, KeyCode.Z).release(KeyCode.Z, KeyCode.CONTROL);
        addSymbols("d");
        assertFalse(gui().getHistory().isSaved());
        assertTrue(tabs().getTabs().get(1).getText().endsWith("*"));
    }

    /**
     * Undo and Redo follow the selected tab. Tab 0 has one edit and the new tab 1 has none, so
     * selecting tab 1 disables both items even though tab 0 can redo.
     */
    @Test
    void aSelectedTabSetsUndoAndRedoFromItsOwnHistory() {
        addSymbols("a");
        clickOn(button(Translations.ADD_TAB_BUTTON_TOOLTIP));
        press("OK");
        interact(() -> tabs().getSelectionModel().select(0));
        assertFalse(menuItem(Translations.UNDO_ITEM).isDisable());
        press(KeyCode.CONTROL, KeyCode.Z).release(KeyCode.Z, KeyCode.CONTROL);
        assertEquals("_", alphabet());
        assertFalse(menuItem(Translations.REDO_ITEM).isDisable());
        interact(() -> tabs().getSelectionModel().select(1));
        assertTrue(menuItem(Translations.UNDO_ITEM).isDisable());
        assertTrue(menuItem(Translations.REDO_ITEM).isDisable());
    }

    /**
     * After fast forward and stop on an unedited machine, both items must be disabled, as the
     * tab's empty history gives.
     */
    @Test
    void stopSetsUndoAndRedoFromTheTabsHistory() {
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        clickOn(button(Translations.STOP_BUTTON_TOOLTIP));
        assertTrue(menuItem(Translations.UNDO_ITEM).isDisable());
        assertTrue(menuItem(Translations.REDO_ITEM).isDisable());
    }

    @Test
    void symbolsAreAddedRenamedDeletedAndSortedByTheAlphabetRules() {
        // An empty entry, "aa", and each of _, # and @ are each refused with the description that
        // the assertions name.
        clickOn(button(Translations.ADD_SYMBOLS_BUTTON_TOOLTIP));
        press("OK");
        assertEquals(text(Translations.INVALID_STRING_DESCRIPTION_1), closeError(Translations.INVALID_STRING));
        fill("aa");
        press("OK");
        assertEquals(text(Translations.INVALID_STRING_DESCRIPTION_2), closeError(Translations.INVALID_STRING));
        for (String existing : new String[] {"_", "#", "@"}) {
            fill(existing);
            press("OK");
            assertEquals(text(Translations.INVALID_STRING_DESCRIPTION_3), closeError(Translations.INVALID_STRING));
        }
        // "ba" gives "_ba": the symbols keep their typed order until the sort button is used.
        answer("ba");
        assertEquals("_ba", alphabet());

        // A double click opens the editor, and writing replaces the symbol. Renaming b to @ is
        // refused with a plain error and leaves the alphabet unchanged; renaming b to c turns
        // "_ba" into "_ca".
        doubleClickOn(cell(machine().getAlphabet().getObservableList(), "b"));
        write("@");
        type(KeyCode.ENTER);
        closeError(Translations.ERROR);
        assertEquals("_ba", alphabet());
        doubleClickOn(cell(machine().getAlphabet().getObservableList(), "b"));
        write("c");
        type(KeyCode.ENTER);
        assertEquals("_ca", alphabet());

        // Renaming the blank asks for a confirmation. Cancel keeps _, while OK makes - both the
        // first symbol and the blank.
        doubleClickOn(cell(machine().getAlphabet().getObservableList(), "_"));
        write("-");
        type(KeyCode.ENTER);
        press(text(Translations.CANCEL_BUTTON));
        assertEquals("_ca", alphabet());
        doubleClickOn(cell(machine().getAlphabet().getObservableList(), "_"));
        write("-");
        type(KeyCode.ENTER);
        press("OK");
        assertEquals("-ca", alphabet());
        assertEquals('-', machine().getAlphabet().getBlank());

        // The sort keeps the blank first and orders the rest, so "-ca" becomes "-ac".
        clickOn(button(Translations.SORT_SYMBOLS_BUTTON_TOOLTIP));
        assertEquals("-ac", alphabet());

        // The # cell and the blank are refused with their own errors, the first through the button
        // and the second through the Delete key; deleting c leaves "-a".
        clickOn(cell(machine().getAlphabet().getObservableList(), "#"));
        clickOn(button(Translations.DELETE_SYMBOLS_BUTTON_TOOLTIP));
        assertEquals(text(Translations.FIRST_DELETE_ERROR), closeError(Translations.ERROR));
        clickOn(cell(machine().getAlphabet().getObservableList(), "-"));
        type(KeyCode.DELETE);
        assertEquals(text(Translations.BLANK_DELETE_ERROR), closeError(Translations.ERROR));
        clickOn(cell(machine().getAlphabet().getObservableList(), "c"));
        clickOn(button(Translations.DELETE_SYMBOLS_BUTTON_TOOLTIP));
        assertEquals("-a", alphabet());

        // While the machine runs, the delete key deletes no symbol either.
        clickOn(button(Translations.STEP_BUTTON_TOOLTIP));
        clickOn(cell(machine().getAlphabet().getObservableList(), "a"));
        type(KeyCode.DELETE);
        assertEquals("-a", alphabet());
    }

    /**
     * The caller's instruction names the callee file by its path and ends in {1:1} as written.
     * Renaming a to b must also rewrite that instruction, so q0 then has an instruction on b.
     */
    @Test
    void aRenamedSymbolReachesAnInstructionThatCallsAMachine() throws Exception {
        Path callee = writeMachine("callee.tm", instruction("q0 # -> yes # R"));
        openMachine(writeMachine("caller.tm", instruction("q0 a => yes " + callee + " {1:1}")));
        doubleClickOn(cell(machine().getAlphabet().getObservableList(), "a"));
        write("b");
        type(KeyCode.ENTER);
        assertEquals("_b", alphabet());
        assertNotNull(machine().getInstructionsSet().getInstruction(machine().getStateSet().get("q0"), "b"));
    }

    /**
     * The instruction dialog has two pages: state and read symbol, then NEXT, then the target
     * state and the write and move. The finished instruction reads a, which keeps a from being
     * deleted.
     */
    @Test
    void aSymbolUsedByAnInstructionIsNotDeleted() {
        addSymbols("a");
        clickOn(button(Translations.ADD_INSTRUCTION_BUTTON_TOOLTIP));
        fill("q0", "a");
        press(text(Translations.NEXT));
        fill("yes", "a R");
        press("OK");
        clickOn(cell(machine().getAlphabet().getObservableList(), "a"));
        clickOn(button(Translations.DELETE_SYMBOLS_BUTTON_TOOLTIP));
        closeError(Translations.SYMBOLS_DELETE_ERROR);
        assertEquals("_a", alphabet());
    }

    @Test
    void statesAreAddedEditedDeletedAndSortedByTheStateRules() {
        // q is refused with the first description and yes with the second; the second check box of
        // the dialog makes b_state final.
        clickOn(button(Translations.ADD_STATE_BUTTON_TOOLTIP));
        answer("q");
        assertEquals(text(Translations.INVALID_NAME_DESCRIPTION_1), closeError(Translations.INVALID_NAME));
        fill("yes");
        press("OK");
        assertEquals(text(Translations.INVALID_NAME_DESCRIPTION_2), closeError(Translations.INVALID_NAME));
        fill("b_state");
        clickOn(from(dialog()).lookup(".check-box").nth(1).queryAs(CheckBox.class));
        press("OK");
        State added = machine().getStateSet().get("b_state");
        assertTrue(added.isFinal());

        // Double-clicking a state opens a dialog with name and description fields; renaming no to
        // rejected keeps the new description.
        doubleClickOn(cell(machine().getStateSet().getStates(), "no"));
        fill("rejected", "no way");
        press("OK");
        assertEquals("no way", machine().getStateSet().get("rejected").getDescription());

        // q0 is refused as the initial state and yes with the states delete error, while halt is
        // deleted.
        clickOn(cell(machine().getStateSet().getStates(), "q0"));
        clickOn(button(Translations.DELETE_STATE_BUTTON_TOOLTIP));
        closeError(Translations.INITIAL_STATE_ERROR);
        clickOn(cell(machine().getStateSet().getStates(), "yes"));
        type(KeyCode.DELETE);
        closeError(Translations.STATES_DELETE_ERROR);
        clickOn(cell(machine().getStateSet().getStates(), "halt"));
        clickOn(button(Translations.DELETE_STATE_BUTTON_TOOLTIP));
        assertEquals(null, machine().getStateSet().get("halt"));

        // The expected order keeps the initial q0 first and puts the rest in alphabetical order.
        clickOn(button(Translations.SORT_STATE_BUTTON_TOOLTIP));
        assertEquals("[q0, b_state, rejected, yes]", machine().getStateSet().getStates().toString());
    }

    @Test
    void instructionsAreAddedEditedAndDeletedAndColumnsFitTheirContent() {
        // The default machine already has an instruction from q0 on #, so the first page refuses
        // it as a duplicate; q0 on _ goes through and becomes row 1.
        clickOn(button(Translations.ADD_INSTRUCTION_BUTTON_TOOLTIP));
        fill("q0", "#");
        press(text(Translations.NEXT));
        closeError(Translations.DUPLICATE_INSTRUCTION);
        fill("q0", "_");
        press(text(Translations.NEXT));
        fill("halt", "_ L");
        press("OK");
        assertEquals(2, table().getItems().size());
        Instruction added = table().getItems().get(1);
        assertEquals("q0 _ -> halt _ L", added.toString());
        assertEquals(added, machine().getInstructionsSet().getInstruction(machine().getStateSet().get("q0"), "_"));
        // GUIUtils.resizeColumn adds 20 of padding to the widest text, so the preferred width of
        // the column must exceed the width of its header text.
        TableColumn<Instruction, ?> configuration = table().getColumns().get(0);
        assertTrue(configuration.getPrefWidth() > new Text(configuration.getText()).getLayoutBounds().getWidth());

        // Column 1 edits the action through a two-field dialog, column 0 edits the state of the
        // configuration through one field, and column 2 edits the description in place, committed
        // with Enter.
        doubleClickOn(tableCell(1, 1));
        fill("no", "_ R");
        press("OK");
        assertEquals("q0 _ -> no _ R", table().getItems().get(1).toString());

        doubleClickOn(tableCell(0, 1));
        fill("no");
        press("OK");
        assertEquals("no _ -> no _ R", table().getItems().get(1).toString());

        doubleClickOn(tableCell(2, 1));
        write("moves right");
        type(KeyCode.ENTER);
        assertEquals("moves right", table().getItems().get(1).getDescription());

        // Deleting the selected row leaves one instruction in both the table and the set, and with
        // no selection left the delete button turns disabled.
        clickOn(tableCell(0, 1));
        clickOn(button(Translations.DELETE_INSTRUCTION_BUTTON_TOOLTIP));
        assertEquals(1, table().getItems().size());
        assertEquals(1, machine().getInstructionsSet().getSize());
        assertTrue(button(Translations.DELETE_INSTRUCTION_BUTTON_TOOLTIP).isDisable());
    }

    @Test
    void aRefusedEditOfAnIOActionLeavesTheInstructionAsItWas() {
        // Closes the default tab and adds an IO machine with the second radio button; its default
        // instruction has two move parts.
        press(KeyCode.CONTROL, KeyCode.W).release(KeyCode.W, KeyCode.CONTROL);
        clickOn(button(Translations.ADD_TAB_BUTTON_TOOLTIP));
        clickOn(from(dialog()).lookup(".radio-button").nth(1).queryAs(RadioButton.class));
        press("OK");
        doubleClickOn(tableCell(1, 0));
        // The third value x makes the edit fail with a syntax error while the edit dialog stays
        // open; cancelling it must leave the original instruction.
        fill("yes", "_ L", "x");
        press("OK");
        closeError(Translations.INSTRUCTION_SYNTAX_ERROR);
        press(text(Translations.CANCEL_BUTTON));
        assertEquals("q0 # # -> yes # R, # R", table().getItems().get(0).toString());
    }
}
