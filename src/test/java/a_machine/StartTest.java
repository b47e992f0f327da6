/*
 * Checks the window right after start and the settings file that the start leaves behind, once
 * with no settings and once with a malformed file.
 */
package a_machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a_machine.boxes.SettingsBox;
import a_machine.util.Translations;

import java.nio.file.Files;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** J1: the main window, and the settings file that the start writes or reads. */
class StartTest extends AppTest {

    @Test
    void startShowsOneMachineTabAndWritesDefaultSettings() throws Exception {
        assertEquals("A-Machine", stage.getTitle());
        assertEquals(1, tabs().getTabs().size());
        assertEquals(text(Translations.DEFAULT_TURING_MACHINE_NAME), tabs().getTabs().get(0).getText());
        // A start with no saved settings writes tapesBeginWithFirst true, a limit of 1000 and the
        // language EN.
        String settings = Files.readString(SETTINGS);
        assertTrue(settings.contains("<tapesBeginWithFirst>true</tapesBeginWithFirst>"), settings);
        assertTrue(settings.contains("<overflowLimit>1000</overflowLimit>"), settings);
        assertTrue(settings.contains("<language>EN</language>"), settings);
    }

    @Test
    void malformedSettingsShowAnErrorThenTheWindowWithDefaults() throws Exception {
        // A limit of 0 is malformed here, just as the settings dialog refuses it.
        Files.writeString(SETTINGS, "<settings><overflowLimit>0</overflowLimit></settings>");
        // runLater does not wait for start to return, so the test can go on and close the load
        // error box.
        runLater(() -> {
            try {
                new MainGUI().start(new Stage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        closeError(Translations.SETTINGS_LOAD_ERROR);
        // At least one tab pane must be found, since the test window and the new stage are both
        // showing.
        assertTrue(lookup(".tab-pane").queryAll().size() >= 1);
        assertEquals(1000, SettingsBox.getOverflowLimit());
        assertEquals(Translations.Language.EN, SettingsBox.getLanguage());
        // The malformed file is left as it was, not replaced by the defaults.
        assertEquals("<settings><overflowLimit>0</overflowLimit></settings>", Files.readString(SETTINGS));
    }
}
