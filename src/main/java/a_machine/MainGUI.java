/*
 * Builds the JavaFX window: a menu bar above a tab pane in which each tab holds one
 * TuringMachineGUI, and keeps the static state shared by all tabs. The list of GUIs is kept in the
 * same order as the tabs, so a tab index also selects the matching GUI and machine. Machines are
 * indexed by their path string. A single instruction counter is shared by all machines; when it
 * reaches the limit, every machine that has counted a step is stopped on the JavaFX thread.
 */
package a_machine;

import a_machine.boxes.ComputationLogBox;
import a_machine.boxes.ErrorBox;
import a_machine.boxes.ExceptionBox;
import a_machine.boxes.MachineSelectionBox;
import a_machine.boxes.SettingsBox;
import a_machine.gui.MachineMenuBar;
import a_machine.gui.TuringMachineGUI;
import a_machine.util.Common;
import a_machine.util.Translations;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Main class of the program. Sets up and shows the graphical environment and
 * holds information about loaded machines.<br>
 * Methods for handling current machine and its GUI are also located here.
 *
 */
public class MainGUI extends Application {
  private static Stage primaryStage;
  private static Scene scene;

  /**
   * Keyed by the machine's path string, so adding a machine whose path is already present replaces
   * the earlier entry.
   */
  private static Map<String, TuringMachine> machines;
  private static Map<String, TuringMachine> runningMachines; // for freezing consoles if iterations overflow
  /**
   * Entry i belongs to tab i; getCurrentGUI, closeCurrentTab, disableOtherTabs and the name
   * refresh methods all rely on this alignment.
   */
  private static ArrayList<TuringMachineGUI> guis;

  private static BorderPane wrapper;
  private static VBox aMachineVBox;
  private static TabPane tabPane;
  private static final Tab addTab = new Tab();
  private static Button addTabButton;

  /**
   * One count for all machines together, reset only by resetCounter or at start.
   */
  private static int instructionsCounter;

  @Override
  public void start(Stage primaryStage) throws Exception {
    MainGUI.primaryStage = primaryStage;
    primaryStage.setTitle("A-Machine");

    // Settings are loaded and the language set before any widget is built, so every
    // Translations.get call below uses the chosen language.
    SettingsBox.loadSettings();
    Translations.setLang(SettingsBox.getLanguage());

    instructionsCounter = 0;
    MainGUI.machines = new HashMap<>();
    runningMachines = new HashMap<>();

    MainGUI.guis = new ArrayList<>();
    MachineMenuBar menuBar = new MachineMenuBar(this);
    AnchorPane anchorPane = new AnchorPane();
    BorderPane mainLayout = new BorderPane(anchorPane, menuBar.getMenuBar(),
            null, null, null);

    initTabPane();
    wrapper = new BorderPane(tabPane);
    AnchorPane.setTopAnchor(wrapper, 0d);
    AnchorPane.setRightAnchor(wrapper, 0d);
    AnchorPane.setBottomAnchor(wrapper, 0d);
    AnchorPane.setLeftAnchor(wrapper, 0d);

    AnchorPane.setTopAnchor(addTabButton, 7.5d);
    AnchorPane.setLeftAnchor(addTabButton, 5.5d);
    anchorPane.getChildren().addAll(wrapper, addTabButton);

    MainGUI.scene = new Scene(mainLayout, 950, 650);

    scene.getStylesheets().addAll("style.css");
    primaryStage.setScene(scene);

    // The close request is consumed, so the stage stays open; closing is routed through the menu
    // bar's close-file item after the computation log is closed.
    primaryStage.setOnCloseRequest(event -> {
      event.consume();
      ComputationLogBox.closeBox();
      menuBar.getCloseFileItem().fire();
    });

    // Other threads may not build dialogs directly, so their exceptions are posted to the JavaFX
    // thread; the JavaFX thread itself shows the dialog at once.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> Platform.runLater(() -> showErrorDialog(t, e)));
    Thread.currentThread().setUncaughtExceptionHandler(this::showErrorDialog);
    primaryStage.show();
  }

  public static Window getWindow() {
    // No scene yet while start() loads the settings, so their error box has no owner.
    return scene == null ? null : scene.getWindow();
  }

  public ArrayList<TuringMachineGUI> getGuis() {
    return guis;
  }

  public TuringMachineGUI getCurrentGUI() {
    // Works only because guis and the tabs share the same order.
    return guis.get(tabPane.getSelectionModel().getSelectedIndex());
  }

  public static int getInstructionsCounter() {
    return instructionsCounter;
  }

  private void showErrorDialog(Thread t, Throwable e) {
    StringWriter errors = new StringWriter();
    e.printStackTrace(new PrintWriter(errors));
    ExceptionBox.display(Translations.get(Translations.ERROR),
            Translations.get(Translations.EXCEPTION_WAS_THROWN_1)
                    + t + Translations.get(Translations.EXCEPTION_WAS_THROWN_2),
            errors.toString());
  }

  private void initTabPane() {
    tabPane = new TabPane();
    initAddTabButton();
    initAddTabPane();
    tabPane.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      // Selecting addTab while other tabs exist is undone by restoring the previous tab; when
      // addTab is the only tab, its selection is kept.
      if (tabPane.getTabs().size() != 1 && newValue != null && newValue.equals(addTab)) {
        tabPane.getSelectionModel().clearSelection();
        tabPane.getSelectionModel().select(oldValue);
      }
    });
    tabPane.setFocusTraversable(false);
    // wrapper is still null here, as it is assigned after initTabPane returns, so addTab skips its
    // setCenter branch for this first tab.
    addTab(new TuringMachineGUI(TuringMachine.defaultTuringMachine()));
  }

  private void initAddTabButton() {
    addTabButton = new Button(Common.ADD);
    addTabButton.setFont(Common.fontAwesome);
    addTabButton.setTooltip(new Tooltip(Translations.get(Translations.ADD_TAB_BUTTON_TOOLTIP)));
    addTabButton.setFocusTraversable(false);

    addTabButton.setOnAction(e -> {
      Boolean result = MachineSelectionBox.display(Translations.get(Translations.NEW_TURING_MACHINE),
              Translations.get(Translations.SELECT_TURING_MACHINE), "");
      // The selection box returns three states: null when cancelled, false for a plain machine and
      // true for a machine with I/O.
      if (result == null) {
        return;
      }
      if (!result) {
        addTab(new TuringMachineGUI(TuringMachine.defaultTuringMachine()));
      } else {
        addTab(new TuringMachineGUI(TuringMachineIO.defaultIOTuringMachine()));
      }
    });
  }

  private void initAddTabPane() {
    Label aMachineLabel = new Label("A-Machine");
    Label aMachineDescription = new Label(Translations.get(Translations.A_MACHINE_DESCRIPTION));

    aMachineLabel.setFont(Font.font("Helvetica", FontWeight.BOLD, FontPosture.REGULAR, 26));
    aMachineLabel.setTextFill(Color.LIGHTSLATEGREY);
    aMachineDescription.setFont(Font.font("Helvetica", FontWeight.NORMAL, FontPosture.REGULAR, 16));
    aMachineDescription.setTextFill(Color.DARKSLATEGREY);

    aMachineVBox = new VBox(aMachineLabel, aMachineDescription);
    aMachineVBox.setAlignment(Pos.CENTER);
    aMachineVBox.setSpacing(10d);
  }

  public static void addMachine(TuringMachine machine) {
    machines.put(machine.getPath().toString(), machine);
  }

  public static TuringMachine getMachine(String path) {
    return machines.get(path);
  }

  public static void removeMachine(TuringMachine machine) {
    machines.remove(machine.getPath().toString());
  }

  public static void onCurrentMachineChanged() {
    // The trailing asterisk marks unsaved changes; onCurrentMachineSaved sets the name back
    // without it.
    tabPane.getSelectionModel().getSelectedItem()
            .setText(guis.get(tabPane.getSelectionModel().getSelectedIndex()).getMachine().getName() + "*");
  }

  public static void onCurrentMachineSaved() {
    tabPane.getSelectionModel().getSelectedItem()
            .setText(guis.get(tabPane.getSelectionModel().getSelectedIndex()).getMachine().getName());
  }

  /**
   * Increases counter of instructions computed in all Turing Machines for safe
   * stopping.<br>
   * If the limit is reached, all running machines are stopped and their
   * consoles frozen on the JavaFX application thread.
   *
   * @param machine given machine for tracing running machines
   * @param overflowLimit given value on iterations threshold
   */
  public static void increaseCounter(TuringMachine machine, int overflowLimit) {
    instructionsCounter++;
    // putIfAbsent registers each path once, however many steps that machine runs.
    runningMachines.putIfAbsent(machine.getPath().toString(), machine);
    // Equality rather than a greater-or-equal test means one halt per run: with a limit of 1000,
    // step 1000 posts the halt and steps 1001 and later post nothing until resetCounter.
    if (instructionsCounter == overflowLimit) {
      // Stopping and freezing consoles touches GUI nodes, so it runs on the JavaFX thread. Only
      // the step that reaches the limit posts it, so steps queued before it runs add no more.
      Platform.runLater(() -> {
        stopAndFreezeMachines();
        ErrorBox.display(Translations.get(Translations.COMPUTATION_HALTED),
                Translations.get(Translations.OVERFLOW_ERROR),
                Translations.get(Translations.OVERFLOW_ERROR_DESCRIPTION));
      });
    }
  }

  public static void resetCounter() {
    instructionsCounter = 0;
  }

  private static void stopAndFreezeMachines() {
    // Stops every machine that counted a step since the last halt and freezes its console if it
    // has a GUI; clearing the map afterwards makes the next halt start from an empty set.
    runningMachines.forEach((s, machine) -> {
      machine.stop();
      if (machine.getGui() != null) {
        machine.getGui().getContainer().freezeConsole();
      }
    });
    runningMachines.clear();
  }

  public void addTab(TuringMachineGUI gui) {
    addMachine(gui.getMachine());
    guis.add(gui);
    Tab tab = new Tab(gui.getMachine().getName(), gui.getMainLayout());
    // JavaFX never removes the tab itself; the close-tab action of the menu bar decides, and a
    // true isFileSaved flag is set back to false so the next close begins from false.
    tab.setOnCloseRequest(event -> {
    	event.consume();
    	
    	MachineMenuBar.fireCloseTab();
    	if (!MachineMenuBar.isFileSaved) {
    		event.consume();
    	} else {
    		MachineMenuBar.isFileSaved = false;
    	}
    });
    if (wrapper != null && tabPane.getTabs().size() == 0) {
    	// Meaning: this is not the constructor call
    	wrapper.setCenter(tabPane);
    }
    // A selected tab sets Undo and Redo as its own history allows.
    tab.setOnSelectionChanged(event -> {
      if (tab.isSelected()) gui.getHistory().showInMenu();
    });
    tabPane.getTabs().add(tab);
    tabPane.getSelectionModel().select(tab);
    MachineMenuBar.onTabAdded();
  }

  /**
   * @return true if there are no more tabs left, false otherwise
   */
  public boolean closeCurrentTab() {
    // The machine and the GUI are removed by the selected index before the tab is removed, since
    // removing the tab changes the selection.
    removeMachine(getCurrentGUI().getMachine());
    guis.remove(tabPane.getSelectionModel().getSelectedIndex());
    tabPane.getTabs().remove(tabPane.getSelectionModel().getSelectedItem());
    ComputationLogBox.closeBox(); // closing computation log of the closed machine
    // With no tabs left, the description box replaces the tab pane; addTab puts the tab pane back
    // when the next tab is added.
    if (tabPane.getTabs().size() == 0) {
      wrapper.setCenter(aMachineVBox);
      MachineMenuBar.lastTabClosed();
    }
    // Returns true when the last tab has just been closed, false otherwise.
    return tabPane.getTabs().size() == 0;
  }

  public void selectTab(TuringMachineGUI gui) {
    tabPane.getSelectionModel().select(guis.indexOf(gui));
  }

  public void refreshTabNames() {
    tabPane.getSelectionModel().getSelectedItem()
            .setText(guis.get(tabPane.getSelectionModel().getSelectedIndex()).getMachine().getName());
  }

  public static void disableOtherTabs(TuringMachine machine) {
    // Tabs and guis share indexes, so tab i is disabled when guis[i] holds another machine; the
    // tab of the given machine stays usable but cannot be closed.
    for (int i = 0; i < guis.size(); i++) {
      if (!guis.get(i).getMachine().equals(machine)) {
        tabPane.getTabs().get(i).setDisable(true);
      } else {
        tabPane.getTabs().get(i).setClosable(false);
      }
    }
    addTab.setDisable(true);
  }

  public static void restoreTabs() {
    // Undoes disableOtherTabs by enabling every tab again and making each tab except addTab
    // closable.
    for (Tab tab: tabPane.getTabs()) {
      tab.setDisable(false);
      if (tab != addTab) tab.setClosable(true);
    }
  }

  public void close() {
    primaryStage.close();
  }

  public static void main(String[] args) {
    // Hands control to JavaFX, which calls start on its application thread.
    launch(args);
  }
}
