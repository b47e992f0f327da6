package a_machine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import a_machine.gui.TuringMachineGUI;
import a_machine.util.Translations;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program as a user does, one fresh start a test with no settings file, in the working
 * directory that the build sets for the tests, and offers the steps that the tests share.
 */
public abstract class AppTest extends ApplicationTest {

    protected static final Path SETTINGS = Path.of("settings");

    protected MainGUI app;

    protected Stage stage;

    @Override
    public void start(Stage stage) throws Exception {
        Files.deleteIfExists(SETTINGS);
        this.stage = stage;
        app = new MainGUI();
        app.start(stage);
    }

    @AfterEach
    void closeWindows() throws TimeoutException {
        FxToolkit.cleanupStages();
        Translations.setLang(Translations.Language.EN);
    }

    protected static String text(String[] key) {
        return Translations.get(key);
    }

    protected TuringMachineGUI gui() {
        return app.getCurrentGUI();
    }

    protected TuringMachine machine() {
        return gui().getMachine();
    }

    protected TabPane tabs() {
        return lookup(".tab-pane").queryAs(TabPane.class);
    }

    /** Clicks a menu, then one of its items. */
    protected void menu(String[] menu, String[] item) {
        clickOn(from(lookup(".menu-bar").queryAs(Node.class)).lookup(text(menu)).queryAs(Node.class));
        clickOn(text(item));
    }

    /** The item of the menu bar with the given text. */
    protected MenuItem menuItem(String[] item) {
        return lookup(".menu-bar").queryAs(javafx.scene.control.MenuBar.class).getMenus().stream()
                .flatMap(menu -> menu.getItems().stream())
                .filter(menuItem -> text(item).equals(menuItem.getText())).findFirst().orElseThrow();
    }

    /** The dialog shown last, which is the one on top. */
    protected DialogPane dialog() {
        List<Window> windows = new ArrayList<>(Window.getWindows());
        for (int i = windows.size() - 1; i >= 0; i--) {
            Node pane = windows.get(i).getScene().getRoot().lookup(".dialog-pane");
            if (pane != null) {
                return (DialogPane) pane;
            }
        }
        throw new AssertionError("no dialog is shown");
    }

    /** Clicks the button of the dialog on top that has the given text. */
    protected void press(String buttonText) {
        clickOn(from(dialog()).lookup((Node node) -> node instanceof Button
                && buttonText.equals(((Labeled) node).getText())).queryButton());
    }

    /**
     * Checks that the dialog on top is an error box with the given header, or with the given title
     * where it has no header, and closes it.
     */
    protected String closeError(String[] header) {
        DialogPane error = dialog();
        assertEquals(text(header), error.getHeaderText().isEmpty()
                ? ((Stage) error.getScene().getWindow()).getTitle() : error.getHeaderText());
        String content = error.getContentText();
        press("OK");
        return content;
    }

    /** The first visible button whose tooltip has the given text. */
    protected Button button(String[] tooltip) {
        return buttons(tooltip).get(0);
    }

    /** The visible buttons whose tooltip has the given text, in the order of the window. */
    protected List<Button> buttons(String[] tooltip) {
        return new ArrayList<>(lookup((Node node) -> node instanceof Button && ((Button) node).getTooltip() != null
                && ((Button) node).getTooltip().getText().equals(text(tooltip)))
                .match(NodeQueryUtils.isVisible()).queryAllAs(Button.class));
    }

    /** Types each value into the next text field of the dialog on top. */
    protected void fill(String... values) {
        List<TextField> fields = new ArrayList<>(from(dialog()).lookup(".text-field").queryAllAs(TextField.class));
        for (int i = 0; i < values.length; i++) {
            TextField field = fields.get(i);
            clickOn(field);
            interact(field::clear);
            write(values[i]);
        }
    }

    /** Adds the symbols to the alphabet through the button of the alphabet pane. */
    protected void addSymbols(String symbols) {
        clickOn(button(Translations.ADD_SYMBOLS_BUTTON_TOOLTIP));
        answer(symbols);
    }

    /** Types the text into the first text field of the dialog on top and presses OK. */
    protected void answer(String text) {
        fill(text);
        press("OK");
    }

    /** The cell showing the given text in the list view of the given items. */
    protected ListCell<?> cell(ObservableList<?> items, String text) {
        ListView<?> view = lookup(".list-view").match((ListView<?> list) -> list.getItems() == items).query();
        return from(view).lookup(".list-cell").match((ListCell<?> cell) -> text.equals(cell.getText())).query();
    }

    /** Runs the step on the JavaFX thread without waiting for the dialogs that it may open. */
    protected void runLater(Runnable step) {
        Platform.runLater(step);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** The cell at the given index of the tape view beside the node. */
    protected ListCell<?> tapeCell(Node besideTape, int index) {
        return from(besideTape.getParent()).lookup(".list-cell")
                .match((ListCell<?> cell) -> cell.getIndex() == index).query();
    }

    /** Opens a machine file in a new tab, as File > Open does once its dialog is answered. */
    protected TuringMachine openMachine(Path path) {
        interact(() -> app.addTab(new TuringMachineGUI(TuringMachineFiles.fromFile(path))));
        return machine();
    }

    /**
     * Opens a native file dialog through the given step and chooses the path in it. The robot
     * cannot reach such a dialog, so its keys are sent with xdotool.
     */
    protected void chooseFile(Runnable opener, Path path) throws Exception {
        String owner = newestWindow();
        xdotool("windowfocus", "--sync", owner);
        opener.run();
        String dialog = newestWindowOtherThan(owner);
        xdotool("windowfocus", "--sync", dialog, "key", "ctrl+l", "sleep", "0.5", "key", "ctrl+a",
                "type", "--delay", "20", path.toString());
        sleep(300);
        xdotool("key", "Return");
        newestWindowOtherThan(dialog);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private String newestWindowOtherThan(String window) throws Exception {
        String newest = newestWindow();
        for (int i = 0; i < 50 && newest.equals(window); i++) {
            sleep(200);
            newest = newestWindow();
        }
        return newest;
    }

    private String newestWindow() throws Exception {
        long newest = 0;
        // The words of an X error about a window that closed meanwhile are passed over.
        for (String id : xdotool("search", "--onlyvisible", "--name", "").split("\\s+")) {
            if (id.matches("\\d+") && Long.parseLong(id) > newest
                    && !xdotool("getwindowgeometry", id).contains("Geometry: 1x1")) {
                newest = Long.parseLong(id);
            }
        }
        return String.valueOf(newest);
    }

    private static String xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    /** The text of a machine file in the format that TuringMachineFiles reads, blank '_'. */
    protected static String machineFile(boolean io, int tapesNumber, String symbols, String states,
                                        String instructions, String tapes) {
        return "<machine><io_machine>" + io + "</io_machine><tapes_number>" + tapesNumber
                + "</tapes_number><alphabet><blank>_</blank><symbols>" + symbols + "</symbols></alphabet>"
                + "<states>" + states + "</states><instructions>" + instructions + "</instructions>"
                + "<tapes>" + tapes + "</tapes></machine>";
    }

    protected static String state(String name, boolean initial, boolean isFinal) {
        return "<state><name>" + name + "</name><initial>" + initial + "</initial><final>" + isFinal
                + "</final><description></description></state>";
    }

    protected static String instruction(String value) {
        return "<instruction><value>" + value + "</value><description></description></instruction>";
    }

    /** States q0 (initial), q1 and yes (final). */
    protected static final String STATES = state("q0", true, false) + state("q1", false, false)
            + state("yes", true, true).replace("<initial>true", "<initial>false");
}
