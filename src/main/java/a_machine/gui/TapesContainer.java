/*
 * Builds the tape area of a machine tab: a console of run buttons with a speed slider, above a
 * titled pane that shows one editable row per tape under a bold label with the current state and
 * the symbol under each head. The play, step and fast-forward handlers check the tapes with
 * validateTapes, then mark the machine running and lock the rest of the GUI and the other tabs.
 * Stop reverses all of that. Tape rows are added and removed as commands run through the GUI's
 * history. addAndRefresh and deleteAndRefresh update the machine's tape list, tapeViews and the
 * row boxes together, so a tape keeps the same index in all three.
 */
package a_machine.gui;

import a_machine.MainGUI;
import a_machine.TuringMachine;
import a_machine.boxes.AddTapeViewBox;
import a_machine.boxes.ComputationLogBox;
import a_machine.boxes.ErrorBox;
import a_machine.boxes.SettingsBox;
import a_machine.components.Instruction;
import a_machine.components.Tape;
import a_machine.util.Commands;
import a_machine.util.Common;
import a_machine.util.Translations;

import java.util.ArrayList;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class TapesContainer {

    private TitledPane tapesPane;
    /**
     * Kept parallel to machine.getTapes() and to the children of tapeViewsVBox, so index i in each
     * refers to the same tape.
     */
    ArrayList<TapeView> tapeViews;

    BorderPane mainPane;

    private Button play;
    private Button step;
    private Button fastForward;
    private Button add;
    private Button log;

    private Slider timeSlider;


    VBox tapeViewsVBox;

    private VBox consoleWrapper;

    Label stateHeadsLabel;

    private GridPane mainLayout;

    protected TuringMachine machine;
    protected TuringMachineGUI gui;

    /**
     * Leaves every field unset. TapesContainerIO's constructor runs this one implicitly and then
     * assigns tapeViews, gui and machine itself before calling initGraphics.
     */
    TapesContainer()
    {

    }

    TapesContainer(TuringMachineGUI gui)
    {
        tapeViews = new ArrayList<>();
        this.gui = gui;
        machine = gui.getMachine();
        // machine must already be set, because the console binds to its time property and the tape
        // rows read its tapes.
        initGraphics();
        // Deferred because the ".arrow" node belongs to the pane's skin, which lookup can only
        // find once the scene has been laid out.
        Platform.runLater(this::hideArrow);
    }

    public ArrayList<TapeView> getTapeViews() {
        return tapeViews;
    }

    GridPane getMainLayout() {
        return mainLayout;
    }

    void initGraphics()
    {
        // Order matters: initTapeViewsVBox fills tapeViewsVBox, initMainPane places that box and
        // creates the state label, and only then is mainPane wrapped in tapesPane. Subclasses
        // override the last two steps.
        initConsole();
        initTapeViewsVBox();
        initMainPane();

        tapesPane = new TitledPane(Translations.get(Translations.TAPES), mainPane);
        tapesPane.setAnimated(true);
        // Starts non-collapsible; hideArrow later makes it collapsible again with its arrow node
        // hidden.
        tapesPane.setCollapsible(false);

        ColumnConstraints col1 = new ColumnConstraints();

        col1.setPercentWidth(100);

        mainLayout = new GridPane();

        // Row 0 stays empty. The console sits in row 1 above the tapes in row 2, and BOTTOM_CENTER
        // alignment keeps both at the bottom.
        mainLayout.add(consoleWrapper,0, 1);
        mainLayout.add(tapesPane, 0, 2);

        mainLayout.getColumnConstraints().add(col1);

        mainLayout.setVgap(10);
        mainLayout.setAlignment(Pos.BOTTOM_CENTER);

        mainLayout.setStyle("""
                -fx-background-color: -fx-outer-border, -fx-inner-border, derive(-fx-color, -10%);
                -fx-effect: innershadow(two-pass-box, rgba(0,0,0,0.2), 4, 0.0, 0, 0);""");
    }

    private void initConsole()
    {
        play = new Button(Common.PLAY);
        step = new Button(Common.STEP);
        Button stop = new Button(Common.STOP);
        fastForward = new Button(Common.FAST_FORWARD);
        add = new Button(Common.ADD);
        log = new Button(Common.LOG);

        play.setFont(Common.fontAwesome);
        step.setFont(Common.fontAwesome);
        stop.setFont(Common.fontAwesome);
        fastForward.setFont(Common.fontAwesome);
        add.setFont(Common.fontAwesome);
        log.setFont(Common.fontAwesome);

        play.setTooltip(new Tooltip(Translations.get(Translations.PLAY_BUTTON_TOOLTIP)));
        step.setTooltip(new Tooltip(Translations.get(Translations.STEP_BUTTON_TOOLTIP)));
        stop.setTooltip(new Tooltip(Translations.get(Translations.STOP_BUTTON_TOOLTIP)));
        fastForward.setTooltip(new Tooltip(Translations.get(Translations.FAST_FORWARD_BUTTON_SPEED_TOOLTIP)));
        add.setTooltip(new Tooltip(Translations.get(Translations.ADD_BUTTON_TOOLTIP)));
        log.setTooltip(new Tooltip(Translations.get(Translations.LOG_BUTTON_TOOLTIP)));

        play.setOnAction(event -> play());
        step.setOnAction(event -> step());
        stop.setOnAction(event -> stop());
        fastForward.setOnAction(event -> fastForward());
        // Passing the current tape count as the index puts the new tape after the last existing
        // one.
        add.setOnAction(event -> addNewTapeView(machine.getTapes().size()));
        log.setOnAction(event -> computationLog());

        play.getStyleClass().add("console-button");
        step.getStyleClass().add("console-button");
        stop.getStyleClass().add("console-button");
        fastForward.getStyleClass().add("console-button");
        add.getStyleClass().add("console-button");
        log.getStyleClass().add("console-button");

        timeSlider = new Slider(100, 1900, 1000);
        timeSlider.setBlockIncrement(100);
        timeSlider.setMaxWidth(200);
        timeSlider.setTooltip(new Tooltip(Translations.get(Translations.COMPUTATION_SPEED_TOOLTIP)));

        // Moving the slider right shortens the delay: slider 100 gives 1900 ms, the default 1000
        // gives 1000 ms, and 1900 gives 100 ms.
        machine.getTimeProperty().bind(timeSlider.valueProperty().multiply(-1).add(2000)); //2000 - obtaining delay time in ms

        HBox console = new HBox();

        console.setSpacing(10);
        console.setAlignment(Pos.CENTER);

        console.getChildren().addAll(play, step, stop, fastForward, add, log);

        consoleWrapper = new VBox(10, console, timeSlider);
        consoleWrapper.setAlignment(Pos.CENTER);
    }

    protected void initTapeViewsVBox()
    {
        tapeViewsVBox = new VBox();
        tapeViewsVBox.setSpacing(8);

        for(int i = 0; i < machine.getTapes().size(); i++)
            addTapeView(i);
    }

    protected void initMainPane()
    {
        mainPane = new BorderPane();

        stateHeadsLabel = new Label();

        stateHeadsLabel.setFont(Font.font(stateHeadsLabel.getFont().getFamily(), FontWeight.BOLD, 16));
        stateHeadsLabel.setMinWidth(Double.NEGATIVE_INFINITY); //avoid shortening the label
        stateHeadsLabel.setTooltip(new Tooltip(Translations.get(Translations.CURRENT_CONFIGURATION_TOOLTIP)));

        updateStateHeadsLabel();

        mainPane.setCenter(tapeViewsVBox);
        mainPane.setTop(new BorderPane(stateHeadsLabel));
        mainPane.setStyle("-fx-background-color:#e8e8e8");

        BorderPane.setMargin(mainPane.getTop(), new Insets(10));
        BorderPane.setAlignment(mainPane.getTop(), Pos.CENTER);

        BorderPane.setMargin(mainPane.getCenter(), new Insets(0, 10, 20, 20));
    }

    /**
     * Runs later on the FX thread. lookup returns null if the skin is not built yet, and the null
     * check covers that case.
     */
    private void hideArrow()
    {
        tapesPane.setCollapsible(true);

        Node node = tapesPane.lookup(".arrow");

        if (node != null)
            node.setVisible(false);
    }

    /**
     * One button both starts and pauses. An idle service is reset to its ready state and started.
     * A running one is cancelled and reset, and the Play label, step and fast forward come back
     * while add stays disabled. The machine stays marked running, so the next play resumes without
     * resetting the counter.
     */
    void play()
    {
        // If any tape fails, an error box is shown and nothing runs.
        if(validateTapes(true))
        {
            showTapes();
            // A run of a stopped machine counts its steps from zero.
            if(!machine.isRunning())
                MainGUI.resetCounter();

            play.setText(Common.PAUSE);
            play.getTooltip().setText(Translations.get(Translations.PAUSE_BUTTON_TOOLTIP));
            step.setDisable(true);
            fastForward.setDisable(true);
            add.setDisable(true);

            machine.setStepByStep(false);
            machine.setRunning(true);

            gui.freeze();
            MainGUI.disableOtherTabs(machine);

            if(!machine.getMachineService().isRunning())
            {
                machine.getMachineService().reset();
                machine.getMachineService().start();
                MachineMenuBar.onPlayClicked();
            }
            else
            {
                machine.getMachineService().cancel();
                machine.getMachineService().reset();
                play.setText(Common.PLAY);
                play.getTooltip().setText(Translations.get(Translations.PLAY_BUTTON_TOOLTIP));
                step.setDisable(false);
                fastForward.setDisable(false);
                MachineMenuBar.onPauseClicked();
            }
        }
    }

    /**
     * Each click computes a single instruction, and only while the instruction counter is below
     * the overflow limit from SettingsBox. Only the first step of a run switches to step-by-step
     * mode and locks the GUI; later steps skip that block.
     */
    void step()
    {
        if(!machine.isRunning())
            MainGUI.resetCounter();
        if(MainGUI.getInstructionsCounter() < SettingsBox.getOverflowLimit())
            if(validateTapes(true))
            {
                showTapes();

                if(!machine.isStepByStep())
                {
                    machine.setStepByStep(true);
                    machine.setRunning(true);

                    gui.freeze();
                    MainGUI.disableOtherTabs(machine);
                }

                machine.computeInstruction();
                machine.updateView();

                machine.checkAndRestart();
            }
    }

    /**
     * Computes the whole run with computeAll and refreshes the view once. checkAndRestart is
     * skipped when the counter has reached the overflow limit.
     */
    void fastForward()
    {
        if(validateTapes(true))
        {
            showTapes();
            if(!machine.isRunning())
                MainGUI.resetCounter();

            machine.setStepByStep(false);
            machine.setRunning(true);

            gui.freeze();
            MainGUI.disableOtherTabs(machine);

            MachineMenuBar.onComputeAllClicked();

            machine.computeAll();
            machine.updateView();

            if(MainGUI.getInstructionsCounter() < SettingsBox.getOverflowLimit())
                machine.checkAndRestart();
        }
    }

    /**
     * Returns the tab to its idle state. updateHeads runs before updateStateHeadsLabel, so the
     * label shows the heads just read back from each row's selection.
     */
    void stop()
    {
        machine.stop();
        showTapes();

        play.setText(Common.PLAY);
        play.getTooltip().setText(Translations.get(Translations.PLAY_BUTTON_TOOLTIP));

        restoreConsole();

        gui.restore();
        updateHeads();
        updateStateHeadsLabel();
        MainGUI.resetCounter();
        MainGUI.restoreTabs();
        MachineMenuBar.onStopClicked();
    }

    /**
     * The log button stays disabled while the log is shown; enableLogButton is the matching call
     * that turns it back on.
     */
    void computationLog()
    {
        ComputationLogBox.display(this, Translations.get(Translations.COMPUTATION_LOG), "", machine.getLastComputation());
        log.setDisable(true);
        MachineMenuBar.onComputationLogClicked();
    }

    /**
     * Locks editing of every tape row and the pane's collapsing. The console buttons are handled
     * separately by freezeConsole.
     */
    void freeze()
    {
        tapesPane.setCollapsible(false);

        for (TapeView t : tapeViews)
        {
            t.getTapeView().setEditable(false);
            t.getReset().setDisable(true);
            t.getEdit().setDisable(true);
            t.getRemove().setDisable(true);
        }
    }

    void restore()
    {
        tapesPane.setCollapsible(true);

        for (TapeView t : tapeViews)
        {
            t.getTapeView().setEditable(true);
            t.getReset().setDisable(false);
            t.getEdit().setDisable(false);

            // The remove button stays disabled when only one tape is left, so the last tape cannot
            // be deleted from here.
            if(tapeViews.size() != 1)
                t.getRemove().setDisable(false);
        }
    }

    /**
     * Leaves stop and log usable, on the console and in the menu. restoreConsole reverses exactly
     * these five controls.
     */
    public void freezeConsole()
    {
        MachineMenuBar.onRunEnded();
        play.setDisable(true);
        step.setDisable(true);
        fastForward.setDisable(true);
        add.setDisable(true);
        timeSlider.setDisable(true);
    }

    private void restoreConsole()
    {
        play.setDisable(false);
        step.setDisable(false);
        fastForward.setDisable(false);
        add.setDisable(false);
        timeSlider.setDisable(false);
    }

    /**
     * Undoes the lock set in computationLog, on both the button and the menu.
     */
    public void enableLogButton()
    {
        log.setDisable(false);
        MachineMenuBar.onComputationLogClosed();
    }

    private void showTapes()
    {
        tapesPane.setExpanded(true);
    }

    /**
     * Appends a row for the tape already stored at index in the machine. A machine with a single
     * tape gets that row's remove button disabled.
     */
    void addTapeView(int index)
    {
        TapeView tapeView = new TapeView(machine, machine.getTapes().get(index), this);

        GridPane pane = initTapeViewGridPane(tapeView);

        tapeViews.add(tapeView);
        tapeViewsVBox.getChildren().add(pane);

        if(machine.getTapes().size() == 1)
            tapeView.getRemove().setDisable(true);
    }

    /**
     * A cancelled dialog returns null and nothing changes. Otherwise the add is executed through
     * the GUI's history.
     */
    void addNewTapeView(int index)
    {
        showTapes();
        Tape tape = AddTapeViewBox.display(gui, Translations.get(Translations.ADD_TAPE), Translations.get(Translations.ADD_TAPE_DESCRIPTION),Translations.get(Translations.TAPE), "");

        if(tape != null)
            gui.getHistory().execute(Commands.getAddTapeCommand(gui, this, tape, index));
    }

    /**
     * col2 is shared by the three button columns. Removal goes through the history only if
     * preventDuplicates accepts the tape's index at the time of the click. Otherwise an error box is
     * shown.
     */
    public GridPane initTapeViewGridPane(TapeView tapeView)
    {
        GridPane pane = new GridPane();
        pane.setHgap(15);

        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();

        col1.setPercentWidth(92);
        col2.setPrefWidth(20);
        col2.setMinWidth(20);

        pane.getColumnConstraints().addAll(col1, col2, col2, col2);

        pane.add(tapeView.getTapeView(), 0, 0);
        pane.add(tapeView.getReset(), 1, 0);
        pane.add(tapeView.getEdit(), 2, 0);
        pane.add(tapeView.getRemove(), 3, 0);

        tapeView.getRemove().setOnAction(event -> {
            // Looked up on each click rather than captured when the row is built, because tapes
            // added or removed earlier shift this row's position.
            int tapeIndex = tapeViews.indexOf(tapeView);
            if (machine.getInstructionsSet().preventDuplicates(tapeIndex))
                gui.getHistory().execute(Commands.getDeleteTapeCommand(gui, this, pane, tapeView, tapeIndex));
            else
                ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.TAPES_DELETE_ERROR), Translations.get(Translations.TAPES_DELETE_ERROR_DESCRIPTION));
        });

        return pane;
    }

    /**
     * tapeIndex must lie between 0 and the current tape count. A null map refreshes characters
     * without arguments; otherwise the map and index are passed on. The label is created only in
     * initMainPane, so it can still be null before that.
     */
    public void addAndRefresh(GridPane pane, TapeView tapeView, int tapeIndex, Map<Instruction, String> map)
    {
        machine.getTapes().add(tapeIndex, tapeView.getTape());
        tapeViews.add(tapeIndex, tapeView);
        tapeViewsVBox.getChildren().add(tapeIndex, pane);
        if(map == null)
            machine.getInstructionsSet().refreshCharacters();
        else
            machine.getInstructionsSet().refreshCharacters(map, tapeIndex);
        gui.getInstructionsView().getInstructionsView().refresh();
        if(stateHeadsLabel != null)
            updateStateHeadsLabel();

        tapeViews.get(0).getRemove().setDisable(false); //re-enable remove button for first tape, there are now multiple tapes
    }

    /**
     * The index is passed to refreshCharacters before the view is removed from tapeViews, because
     * indexOf returns -1 afterwards. The machine's tape is removed by object, not by index.
     */
    public void deleteAndRefresh(GridPane pane, TapeView tapeView)
    {
        machine.getInstructionsSet().refreshCharacters(tapeViews.indexOf(tapeView));
        gui.getInstructionsView().getInstructionsView().refresh();
        tapeViewsVBox.getChildren().remove(pane);
        tapeViews.remove(tapeView);
        machine.getTapes().remove(tapeView.getTape());
        updateStateHeadsLabel();
        if(tapeViews.size() == 1)
            tapeViews.get(0).getRemove().setDisable(true); //disable remove button for the only remaining tape
        else
            tapeViews.get(0).getRemove().setDisable(false);

    }

    /**
     * Always passes when the first-symbol setting is off. Otherwise it counts the tapes whose
     * first cell differs from the alphabet's first symbol. For example, with three tapes and one
     * that starts with another symbol, the count is 1 and the result is false. With display false,
     * callers can check without showing the error box.
     */
    boolean validateTapes(boolean display)
    {
        if(!SettingsBox.isTapeBeginWithFirst())
            return true;

        int count = 0;

        for (TapeView t : tapeViews)
            if(t.getTape().getFirst().getElement()!= machine.getAlphabet().getFirst())
                count++;

        if(count != 0 && display)
        {
            ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.TAPES_ERROR), Translations.get(Translations.TAPES_ERROR_DESCRIPTION));
        }

        return count == 0;
    }

    /**
     * Joins the head symbols with single spaces and then cuts the trailing space; heads a and b
     * give "a b". This expects at least one tape view.
     */
    public String getHeads()
    {
        StringBuilder sb = new StringBuilder();

        for(TapeView tapeView : tapeViews)
            sb.append(tapeView.getTape().getHead().getElement()).append(" ");

        return sb.substring(0, sb.length()-1);
    }

    /**
     * Copies each row's selected cell back into its tape as the head.
     */
    protected void updateHeads()
    {
        for (TapeView tapeView : tapeViews)
            tapeView.getTape().setHead(tapeView.getTapeView().getSelectionModel().getSelectedItem());
    }

    /**
     * Produces text such as "q0 a b": the state name followed by getHeads.
     */
    public void updateStateHeadsLabel()
    {
        stateHeadsLabel.setText(machine.getCurrentState().getState() + " " + getHeads());
    }
}
