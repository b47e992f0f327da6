/*
 * Shows the machine's states in an editable, multi-select list inside a non-collapsible titled
 * pane, with add, delete and sort buttons beneath. The list view is handed the state set's own
 * observable list, so changes to that list show up in the view. Adds, deletes and renames each go
 * through a command from Commands executed on the GUI history. Editing a state opens a modal
 * editor box instead of an inline field.
 */
package a_machine.gui;

import a_machine.boxes.AddStateBox;
import a_machine.boxes.ErrorBox;
import a_machine.boxes.StatesEditorBox;
import a_machine.components.State;
import a_machine.util.Commands;
import a_machine.util.Common;
import a_machine.util.Translations;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Pair;

public class StatesPane {

    private BorderPane statesPane;
    private ListView<State> statesView;
    private HBox statesButtons;

    StatesPane(TuringMachineGUI gui) {
        initStatesPane(gui);
    }

    BorderPane getStatesPane() {
        return statesPane;
    }

    private void initStatesPane(TuringMachineGUI gui) {
        statesView = new ListView<>();
        // The view shares the state set's list, so the size checked in the key handler is the size
        // of the list on screen.
        statesView.setItems(gui.getMachine().getStateSet().getStates());
        statesView.setEditable(true);
        statesView.setCellFactory(list -> new StatesViewEditingCell(list, gui));
        statesView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Only key presses with no modifier act. DOWN on the last state adds a state while the
        // machine is stopped; on an empty list the selected index -1 equals size - 1, so DOWN adds
        // one there too.
        statesView.setOnKeyPressed(e -> {
            if (!e.isAltDown() && !e.isControlDown() && !e.isMetaDown() && !e.isShiftDown() && !e.isShortcutDown()) {
                if (e.getCode() == KeyCode.DOWN && statesView.getSelectionModel().getSelectedIndex() == gui.getMachine().getStateSet().getStates().size() - 1 && !gui.getMachine().isRunning()) {
                    addState(gui);
                }
                // Deleting is refused while the machine runs too, as the buttons are.
                if ((e.getCode() == KeyCode.BACK_SPACE || e.getCode() == KeyCode.DELETE) && !gui.getMachine().isRunning()) {
                    deleteStates(gui);
                }
            }
        });
        statesView.getStyleClass().add("no-hscrollbars");
        TitledPane statesCnt = new TitledPane(Translations.get(Translations.STATES), statesView);
        statesCnt.setCollapsible(false);
        initButtons(gui);
        statesPane = new BorderPane(statesCnt);
        statesPane.setBottom(statesButtons);
    }

    private void initButtons(TuringMachineGUI gui) {
        Button addState = new Button(Common.ADD);
        Button deleteState = new Button(Common.DELETE);
        Button sortState = new Button(Common.SORT);
        addState.setFont(Common.fontAwesome);
        deleteState.setFont(Common.fontAwesome);
        sortState.setFont(Common.fontAwesome);
        addState.setTooltip(new Tooltip(Translations.get(Translations.ADD_STATE_BUTTON_TOOLTIP)));
        deleteState.setTooltip(new Tooltip(Translations.get(Translations.DELETE_STATE_BUTTON_TOOLTIP)));
        sortState.setTooltip(new Tooltip(Translations.get(Translations.SORT_STATE_BUTTON_TOOLTIP)));
        addState.setOnAction(e -> addState(gui));
        deleteState.setOnAction(e -> deleteStates(gui));
        // Sorting acts on the state set directly; the list view is not refreshed here.
        sortState.setOnAction(e -> gui.getMachine().getStateSet().sort());
        statesButtons = new HBox(addState, deleteState, sortState);
    }

    void addState(TuringMachineGUI gui) {
        Pair<State, Boolean> result = AddStateBox.display(gui.getMachine().getStateSet(), Translations.get(Translations.INSERT_NEW_STATE), Translations.get(Translations.INSERT_NEW_STATE_DESCRIPTION), "", "");
        // A null result means the box was cancelled; otherwise the new state and its flag go to
        // the add command.
        if (result != null) gui.getHistory().execute(Commands.getAddStateCommand(gui, statesView, result));
    }

    private void deleteStates(TuringMachineGUI gui) {
        // Checks run in order: a selection containing the initial state is refused with an error
        // that names it; an empty selection does nothing; otherwise Commands.checkStates decides
        // between running the delete command and showing a second error.
        if (statesView.getSelectionModel().getSelectedItems().contains(gui.getMachine().getStateSet().getInitialState())) {
            ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.INITIAL_STATE_ERROR), Translations.get(Translations.INITIAL_STATE_ERROR_DESCRIPTION_P1) + gui.getMachine().getStateSet().getInitialState() + Translations.get(Translations.INITIAL_STATE_ERROR_DESCRIPTION_P2));
        } else if (statesView.getSelectionModel().getSelectedItems().size() > 0) {
            if (Commands.checkStates(statesView.getSelectionModel().getSelectedItems())) {
                gui.getHistory().execute(Commands.getDeleteStatesCommand(gui, statesView));
            } else {
                ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.STATES_DELETE_ERROR), Translations.get(Translations.STATES_DELETE_ERROR_DESCRIPTION));
            }
        }
    }

    /**
     * Turns off editing and disables the button row; restore turns both back on.
     */
    void freeze() {
        statesView.setEditable(false);
        statesButtons.setDisable(true);
    }

    void restore() {
        statesView.setEditable(true);
        statesButtons.setDisable(false);
    }

    public class StatesViewEditingCell extends ListViewEditingCell<State> {

        private TuringMachineGUI gui;
        private Pair<State, Boolean> result;
        private Tooltip tooltip;

        StatesViewEditingCell(ListView<State> listView, TuringMachineGUI gui) {
            super(listView);
            this.gui = gui;
        }

        @Override
        public void startEdit() {
            // Editing is handed to popupStartEdit from the base cell rather than an inline editor.
            popupStartEdit();
        }

        @Override
        public void createEditControl() {
            // A null result cancels the edit; otherwise editSelectedCell runs the rename.
            result = StatesEditorBox.display(gui.getMachine(), listView, Translations.get(Translations.EDIT_STATE), Translations.get(Translations.EDIT_STATE_DESCRIPTION), "", "");
            if (result == null) {
                cancelEdit();
            } else {
                editSelectedCell();
            }
        }

        @Override
        public void updateItem(State item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null) {
                // A tooltip is set only for a state whose description is non-null and non-empty;
                // in every other case it is reset to null, so a reused cell never keeps an old
                // tooltip.
                tooltip = item.getDescription() != null && !item.getDescription().equals("") ? new Tooltip(item.getDescription()) : null;
            } else {
                tooltip = null;
            }
            setTooltip(tooltip);
        }

        @Override
        public void editSelectedCell() {
            // The state to rename is the list's selected item, stored in the inherited
            // selectedCell field, and is passed to the rename command together with the editor's
            // result.
            selectedCell = listView.getSelectionModel().getSelectedItem();
            gui.getHistory().execute(Commands.getRenameStateCommand(gui, statesView, this, selectedCell, result));
        }

        @Override
        public String getString() {
            // Concatenating with an empty string yields the state's toString; an empty cell shows
            // an empty string.
            return getItem() == null ? "" : getItem() + "";
        }
    }
}
