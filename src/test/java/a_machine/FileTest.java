/*
 * Exercises creating, opening, saving and closing machines through the menus, the shortcuts and
 * the add-tab button, reaching the native file chooser through chooseFile. Machine files are
 * written by writeMachine into a per-test temporary directory, and the saved XML is read back to
 * check what was written. Window closing is started by firing a close request on the stage through
 * runLater, so the test thread is not held by the save box that the request opens.
 */
package a_machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a_machine.util.Translations;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2 to J5: new, open, save and close. */
class FileTest extends AppTest {

    @TempDir
    Path dir;

    @Test
    void newMachineAddsTheChosenKindUnlessCancelled() {
        // Cancel adds no tab. The second radio button makes an IO machine, and Ctrl+N with OK and
        // no choice makes a non-IO machine under the default name.
        clickOn(button(Translations.ADD_TAB_BUTTON_TOOLTIP));
        press(text(Translations.CANCEL_BUTTON));
        assertEquals(1, tabs().getTabs().size());

        clickOn(button(Translations.ADD_TAB_BUTTON_TOOLTIP));
        clickOn(from(dialog()).lookup(".radio-button").nth(1).queryAs(RadioButton.class));
        press("OK");
        assertEquals(2, tabs().getTabs().size());
        assertTrue(machine().isIOMachine());

        press(KeyCode.CONTROL, KeyCode.N).release(KeyCode.N, KeyCode.CONTROL);
        press("OK");
        assertEquals(3, tabs().getTabs().size());
        assertFalse(machine().isIOMachine());
        assertEquals(text(Translations.DEFAULT_TURING_MACHINE_NAME), tabs().getTabs().get(2).getText());
    }

    /**
     * A one-tape, non-IO machine with the symbol a and the tape #a, so an opened file shows the
     * alphabet "_a".
     */
    private Path writeMachine(String name) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, machineFile(false, 1, "a", STATES, instruction("q0 # -> yes # R"), "<tape>#a</tape>"));
        return file;
    }

    @Test
    void openAddsATabNamedAfterTheFileOnceAndReportsAnInvalidFile() throws Exception {
        Path valid = writeMachine("valid.tm");
        chooseFile(() -> menu(Translations.FILE_MENU, Translations.OPEN_FILE_ITEM), valid);
        assertEquals(2, tabs().getTabs().size());
        assertEquals("valid.tm", tabs().getTabs().get(1).getText());
        assertEquals("_a", machine().getAlphabet().toString());

        // Opening the same path a second time keeps two tabs, so an open file is not added again.
        chooseFile(() -> menu(Translations.FILE_MENU, Translations.OPEN_FILE_ITEM), valid);
        assertEquals(2, tabs().getTabs().size());

        // A file that is not XML is reported with error code 19 and the syntax error text, and it
        // adds no tab.
        Path invalid = dir.resolve("invalid.tm");
        Files.writeString(invalid, "not a machine");
        chooseFile(() -> menu(Translations.FILE_MENU, Translations.OPEN_FILE_ITEM), invalid);
        assertEquals(text(Translations.ERROR_CODE) + " 19: " + text(Translations.SYNTAX_ERROR),
                closeError(Translations.INVALID_TURING_MACHINE));
        assertEquals(2, tabs().getTabs().size());
    }

    @Test
    void saveRunsSaveAsForANewMachineThenWritesTheSameFile() throws Exception {
        // The first save of a new machine goes through the file chooser and names the tab after
        // the file; the second save writes without any dialog.
        addSymbols("ab");
        assertTrue(tabs().getTabs().get(0).getText().endsWith("*"));
        Path file = dir.resolve("saved.tm");
        chooseFile(() -> menu(Translations.FILE_MENU, Translations.SAVE_FILE_ITEM), file);
        assertEquals("saved.tm", tabs().getTabs().get(0).getText());
        assertTrue(gui().getHistory().isSaved());

        addSymbols("c");
        menu(Translations.FILE_MENU, Translations.SAVE_FILE_ITEM);
        assertEquals("saved.tm", tabs().getTabs().get(0).getText());
        String saved = Files.readString(file);
        assertTrue(saved.contains("<symbols>abc</symbols>"), saved);

        // Reading the file and writing it again must reproduce the same text, so fromFile and
        // toFile round-trip.
        Path again = dir.resolve("again.tm");
        interact(() -> TuringMachineFiles.toFile(TuringMachineFiles.fromFile(file), again));
        assertEquals(saved, Files.readString(again));
    }

    @Test
    void aSaveThatCannotWriteShowsAnErrorAndKeepsTheMachineUnsaved() throws Exception {
        Path file = writeMachine("replaced.tm");
        openMachine(file);
        addSymbols("b");
        // Replacing the file with a directory of the same name makes the write fail; the error
        // must leave the history unsaved and the asterisk on tab 1.
        Files.delete(file);
        Files.createDirectory(file);
        menu(Translations.FILE_MENU, Translations.SAVE_FILE_ITEM);
        closeError(Translations.FILE_NOT_WRITTEN);
        assertFalse(gui().getHistory().isSaved());
        assertTrue(tabs().getTabs().get(1).getText().endsWith("*"));
    }

    @Test
    void closingAnUnsavedTabAsksAndTheLastTabLeavesThePlaceholder() {
        TabPane tabPane = tabs();
        addSymbols("a");
        // Cancel in the save box keeps the tab. Don't Save closes it, leaving no tab, the
        // description placeholder, disabled Save and Play items and an enabled New item.
        menu(Translations.FILE_MENU, Translations.CLOSE_TAB_FILE_ITEM);
        assertEquals(text(Translations.SAVE_DESCRIPTION), dialog().getContentText());
        press(text(Translations.CANCEL_BUTTON));
        assertEquals(1, tabPane.getTabs().size());

        press(KeyCode.CONTROL, KeyCode.W).release(KeyCode.W, KeyCode.CONTROL);
        press(text(Translations.DONT_SAVE_BUTTON));
        assertEquals(0, tabPane.getTabs().size());
        assertTrue(lookup(text(Translations.A_MACHINE_DESCRIPTION)).tryQuery().isPresent());
        assertTrue(menuItem(Translations.SAVE_FILE_ITEM).isDisable());
        assertTrue(menuItem(Translations.PLAY_ITEM).isDisable());
        assertFalse(menuItem(Translations.NEW_FILE_ITEM).isDisable());

        clickOn(button(Translations.ADD_TAB_BUTTON_TOOLTIP));
        press("OK");
        assertEquals(1, tabPane.getTabs().size());
        assertFalse(menuItem(Translations.SAVE_FILE_ITEM).isDisable());
    }

    @Test
    void closingTheWindowWithUnsavedChangesAsksFirst() {
        addSymbols("a");
        // The close request with unsaved edits asks with the save-all text; Cancel keeps the stage
        // showing, and Don't Save closes it.
        runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertEquals(text(Translations.SAVE_ALL_DESCRIPTION), dialog().getContentText());
        press(text(Translations.CANCEL_BUTTON));
        assertTrue(stage.isShowing());

        runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        press(text(Translations.DONT_SAVE_BUTTON));
        assertFalse(stage.isShowing());
    }

    @Test
    void afterSaveAsTheOriginalFileOpensInANewTab() throws Exception {
        Path original = writeMachine("original.tm");
        openMachine(original);
        // After Save As, the tab belongs to copy.tm, so opening original.tm again adds a third
        // tab.
        chooseFile(() -> menu(Translations.FILE_MENU, Translations.SAVE_AS_FILE_ITEM), dir.resolve("copy.tm"));
        chooseFile(() -> menu(Translations.FILE_MENU, Translations.OPEN_FILE_ITEM), original);
        assertEquals(3, tabs().getTabs().size());
        assertEquals("original.tm", tabs().getTabs().get(2).getText());
    }

    @Test
    void closingATabWithSaveWritesTheMachineAndClosesTheTab() throws Exception {
        Path file = writeMachine("kept.tm");
        openMachine(file);
        addSymbols("b");
        // Save in the close box writes the opened file with the added b and removes its tab.
        press(KeyCode.CONTROL, KeyCode.W).release(KeyCode.W, KeyCode.CONTROL);
        press(text(Translations.SAVE));
        assertEquals(1, tabs().getTabs().size());
        assertTrue(Files.readString(file).contains("<symbols>ab</symbols>"));
    }

    @Test
    void closingTheWindowWithSaveWritesEachUnsavedMachineItself() throws Exception {
        // Closing the default tab first leaves one machine opened from a file and one new machine,
        // both unsaved. Save on window close writes the first to its own path and asks for a file
        // only for the new one, which chooseFile answers with created.tm.
        press(KeyCode.CONTROL, KeyCode.W).release(KeyCode.W, KeyCode.CONTROL);
        Path opened = writeMachine("opened.tm");
        openMachine(opened);
        addSymbols("b");
        clickOn(button(Translations.ADD_TAB_BUTTON_TOOLTIP));
        press("OK");
        addSymbols("c");
        interact(() -> tabs().getSelectionModel().select(0));
        Path created = dir.resolve("created.tm");
        runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        chooseFile(() -> press(text(Translations.SAVE)), created);
        assertFalse(stage.isShowing());
        assertTrue(Files.readString(opened).contains("<symbols>ab</symbols>"));
        assertTrue(Files.readString(created).contains("<symbols>c</symbols>"));
    }
}
