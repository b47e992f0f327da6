/*
 * Opens the settings dialog in the live window and checks validation, the stored XML settings file
 * and the Default button. It then switches the language and starts the application again on the
 * same stage to see the Italian texts. SETTINGS is read directly to see what each OK wrote.
 */
package a_machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a_machine.boxes.SettingsBox;
import a_machine.util.Translations;

import java.nio.file.Files;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** J7 and J8: the settings dialog and the language. */
class SettingsTest extends AppTest {

    @Test
    void settingsAreValidatedSavedAndRestoredToDefaults() throws Exception {
        menu(Translations.EDIT_MENU, Translations.SETTINGS_ITEM);
        // Zero and a non-number are both refused with the save error, and the limit stays at its
        // default of 1000.
        for (String refused : new String[] {"0", "ten"}) {
            fill(refused);
            press("OK");
            assertEquals(text(Translations.SETTINGS_SAVE_ERROR_DESCRIPTION), closeError(Translations.SETTINGS_SAVE_ERROR));
        }
        assertEquals(1000, SettingsBox.getOverflowLimit());
        // The single check box starts checked, so one click turns tapesBeginWithFirst off.
        clickOn(from(dialog()).lookup(".check-box").queryAs(CheckBox.class));
        fill("25");
        press("OK");
        assertEquals(25, SettingsBox.getOverflowLimit());
        assertFalse(SettingsBox.isTapeBeginWithFirst());
        String settings = Files.readString(SETTINGS);
        assertTrue(settings.contains("<overflowLimit>25</overflowLimit>"), settings);
        assertTrue(settings.contains("<tapesBeginWithFirst>false</tapesBeginWithFirst>"), settings);

        menu(Translations.EDIT_MENU, Translations.SETTINGS_ITEM);
        // The dialog reopens showing the saved limit, not the default.
        assertEquals("25", from(dialog()).lookup(".text-field").queryAs(TextField.class).getText());
        // Default only fills the dialog. After Cancel the stored 25 and false remain; after OK
        // both go back to 1000 and true, and the file is rewritten.
        clickOn(text(Translations.DEFAULT_SETTINGS_BUTTON));
        press(text(Translations.CANCEL_BUTTON));
        assertEquals(25, SettingsBox.getOverflowLimit());
        assertFalse(SettingsBox.isTapeBeginWithFirst());
        menu(Translations.EDIT_MENU, Translations.SETTINGS_ITEM);
        clickOn(text(Translations.DEFAULT_SETTINGS_BUTTON));
        press("OK");
        assertEquals(1000, SettingsBox.getOverflowLimit());
        assertTrue(SettingsBox.isTapeBeginWithFirst());
        assertTrue(Files.readString(SETTINGS).contains("<overflowLimit>1000</overflowLimit>"));
    }

    @Test
    void italianIsUsedAfterARestart() throws Exception {
        menu(Translations.EDIT_MENU, Translations.SETTINGS_ITEM);
        clickOn(from(dialog()).lookup(".choice-box").queryAs(ChoiceBox.class));
        clickOn(text(Translations.ITALIAN_LANGUAGE));
        press("OK");
        assertTrue(Files.readString(SETTINGS).contains("<language>IT</language>"));
        // The menu still reads Edit, so the new language does not apply to the window that is
        // already open.
        assertTrue(lookup("Edit").tryQuery().isPresent());

        interact(() -> {
            try {
                // A new MainGUI started on the same stage acts as a restart, which reads the saved
                // language.
                app = new MainGUI();
                app.start(stage);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(lookup("Modifica").tryQuery().isPresent());
        assertEquals("Macchina senza titolo", tabs().getTabs().get(0).getText());
        clickOn(button(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP));
        assertTrue(machine().getLastComputation().get().contains("Risultati della computazione"));
        menu(Translations.INFO_MENU, Translations.DEVELOPER_ITEM);
        assertEquals("Contatti", dialog().getHeaderText());
        press("OK");
    }
}
