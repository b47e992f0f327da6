/*
 * Drives the Info menu and the handler for uncaught exceptions through the running application,
 * then checks the dialogs they open. Each test presses the dialog's button at the end, so no box
 * is left open for the next test.
 */
package a_machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a_machine.util.Translations;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;

/** J17 and J18: the information boxes and the box of an unexpected error. */
class InfoTest extends AppTest {

    @Test
    void infoMenuShowsTheDeveloperAndTheLicenseWithItsImage() {
        menu(Translations.INFO_MENU, Translations.DEVELOPER_ITEM);
        assertEquals(text(Translations.INFO_CONTACTS_TEXT), dialog().getContentText());
        press("OK");
        menu(Translations.INFO_MENU, Translations.LICENSE_ITEM);
        assertEquals(text(Translations.CREATIVE_COMMONS), dialog().getHeaderText());
        // tryQuery gives an Optional, so this only checks that some label in the dialog shows the
        // license text.
        assertTrue(from(dialog()).lookup(".label").match((Label label) -> label.getText()
                .equals(text(Translations.CREATIVE_COMMONS_TEXT))).tryQuery().isPresent());
        // The fit width of 100 picks the license image out of the dialog's image views; queryAs
        // fails if none matches.
        ImageView image = from(dialog()).lookup(".image-view")
                .match((ImageView view) -> view.getFitWidth() == 100).queryAs(ImageView.class);
        assertFalse(image.getImage().isError());
        press("OK");
    }

    @Test
    void anUncaughtExceptionShowsItsStackTrace() {
        // The error box is checked with Italian as the current language, not the default one.
        Translations.setLang(Translations.Language.IT);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        }, "worker");
        thread.start();
        // The exception is thrown on another thread, so the test waits 500 ms for its box to
        // appear.
        sleep(500);
        // The header names the thread the exception came from, here the one called worker; the
        // header itself is the failure message.
        assertTrue(dialog().getHeaderText().contains("worker"), dialog().getHeaderText());
        String trace = from(dialog()).lookup(".text-area").queryAs(TextArea.class).getText();
        assertTrue(trace.startsWith("java.lang.IllegalStateException: broken on purpose"), trace);
        // The button that Enter would press is Send, not Cancel.
        assertEquals(text(Translations.SEND), from(dialog()).lookup(".button").match(
                (javafx.scene.control.Button button) -> button.isDefaultButton()).queryButton().getText());
        press(text(Translations.CANCEL_BUTTON));
    }
}
