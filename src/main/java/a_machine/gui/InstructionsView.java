/*
 * Builds the instruction table editor: a three-column table of the machine's instructions, a
 * narrow list on the left that labels each row, and a row of add, delete and sort buttons beneath.
 * Rows come from the machine's instruction set, a map from each state to an inner map of
 * instructions, flattened in iteration order. Adds, deletes and edits of configuration, action or
 * description are each wrapped in a command from Commands and run through the GUI history, which
 * also receives the table and, for adds and deletes, the row header and delete button. Scroll
 * syncing and column locking look up nodes made by the table's skin, so they are deferred with
 * Platform.runLater.
 */
package a_machine.gui;

import a_machine.TuringMachine;
import a_machine.boxes.ErrorBox;
import a_machine.boxes.MachineActionEditorBox;
import a_machine.boxes.MachineConfigurationEditorBox;
import a_machine.components.Instruction;
import a_machine.components.MachineAction;
import a_machine.components.MachineConfiguration;
import a_machine.util.Commands;
import a_machine.util.Common;
import a_machine.util.Translations;

import javafx.scene.control.skin.TableHeaderRow;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class InstructionsView {

    private TableView<Instruction> instructionsView;
    private TableColumn<Instruction, MachineConfiguration> configurationColumn;
    private TableColumn<Instruction, MachineAction> actionColumn;
    private TableColumn<Instruction, String> descriptionColumn;
    private BorderPane instructionsPane;
    /**
     * Row labels "i0", "i1" and so on, one per table row; the add and delete commands receive this
     * list along with the table.
     */
    private ListView<String> rowHeader;
    private VBox rowHeaderBox;
    private HBox instructionsHBox;
    /**
     * Kept as a field because the add and delete commands receive it; it starts disabled when the
     * table holds exactly one instruction.
     */
    private Button delete;
    private TuringMachine machine;

    /**
     * Order matters: the table needs its items before initRowHeader counts them and before
     * initInstructionsHBox decides whether delete starts disabled.
     */
    InstructionsView(TuringMachine machine) {
        this.machine = machine;
        instructionsView = new TableView<>();
        initTable();
        createColumns();
        // Arrow keys past either end grow the table while the machine is stopped: UP on row 0
        // inserts at index 0, DOWN on the last row appends. With 3 rows, DOWN on row 2 calls
        // addInstruction(3). On an empty table the selected index is -1, which equals size - 1, so
        // DOWN adds at 0.
        instructionsView.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.UP && instructionsView.getSelectionModel().getSelectedIndex() == 0 && !machine.isRunning()) {
                addInstruction(0);
            }
            if (e.getCode() == KeyCode.DOWN && instructionsView.getSelectionModel().getSelectedIndex() == instructionsView.getItems().size() - 1 && !machine.isRunning()) {
                addInstruction(instructionsView.getItems().size());
            }
        });
        instructionsView.setEditable(true);
        instructionsView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Single selection of single cells, so an edit starts on one column of one row; the edit
        // cells below read their row from this model's selected item.
        instructionsView.getSelectionModel().setCellSelectionEnabled(true);
        instructionsView.getSelectionModel().selectFirst();
        initRowHeader();
        initInstructionsHBox();
        instructionsPane = new BorderPane(instructionsView);
        instructionsPane.setLeft(rowHeaderBox);
        instructionsPane.setBottom(instructionsHBox);
        // Both methods look up nodes that the skins create; if a lookup finds no match, that
        // method does nothing.
        Platform.runLater(this::bindScrollBars);
        Platform.runLater(this::lockColumns);
    }

    public TableView<Instruction> getInstructionsView() {
        return instructionsView;
    }

    BorderPane getInstructionsPane() {
        return instructionsPane;
    }

    private void initTable() {
        ObservableList<Instruction> data = FXCollections.observableArrayList();
        // Each call builds a new list and replaces the table's items, so it also serves as a full
        // refresh after the data changes.
        machine.getInstructionsSet().forEach((state, stringInstructionMap) -> stringInstructionMap.forEach((s, instruction) -> data.add(instruction)));
        instructionsView.setItems(data);
        // drop row labels beyond the current number of instructions
        if (rowHeader != null) {
            rowHeader.getItems().remove(instructionsView.getItems().size(), rowHeader.getItems().size());
        }
    }

    private void createColumns() {
        this.configurationColumn = new TableColumn(Translations.get(Translations.CONFIGURATION));
        this.actionColumn = new TableColumn(Translations.get(Translations.ACTION));
        this.descriptionColumn = new TableColumn(Translations.get(Translations.DESCRIPTION));
        // PropertyValueFactory finds each value on Instruction by the given property name through
        // reflection, so these strings must match Instruction's property or getter names.
        configurationColumn.setCellValueFactory(new PropertyValueFactory<Instruction, MachineConfiguration>("configuration"));
        actionColumn.setCellValueFactory(new PropertyValueFactory<Instruction, MachineAction>("action"));
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<Instruction, String>("description"));
        // The configuration and action cells edit through modal editor boxes; the description cell
        // edits inline in a text field.
        configurationColumn.setCellFactory(col -> new ConfigurationEditingCell());
        actionColumn.setCellFactory(col -> new ActionEditingCell());
        descriptionColumn.setCellFactory(col -> new DescriptionEditingCell());
        configurationColumn.setMinWidth(100);
        actionColumn.setMinWidth(100);
        descriptionColumn.setPrefWidth(200);
        instructionsView.getColumns().add(configurationColumn);
        instructionsView.getColumns().add(actionColumn);
        instructionsView.getColumns().add(descriptionColumn);
        // Every column is centered, resizable and unsortable, so the only reordering comes from
        // the sort button.
        for (TableColumn column : instructionsView.getColumns()) {
            column.setStyle("-fx-alignment: CENTER;");
            column.setResizable(true);
            column.setSortable(false);
            column.setMinWidth(Double.NEGATIVE_INFINITY);
        }
    }

    private void initInstructionsHBox() {
        instructionsHBox = new HBox();
        Button add = new Button(Common.ADD);
        Button sort = new Button(Common.SORT);
        delete = new Button(Common.DELETE);
        if (instructionsView.getItems().size() == 1) delete.setDisable(true);
        add.setFont(Common.fontAwesome);
        delete.setFont(Common.fontAwesome);
        sort.setFont(Common.fontAwesome);
        add.setTooltip(new Tooltip(Translations.get(Translations.ADD_INSTRUCTION_BUTTON_TOOLTIP)));
        delete.setTooltip(new Tooltip(Translations.get(Translations.DELETE_INSTRUCTION_BUTTON_TOOLTIP)));
        sort.setTooltip(new Tooltip(Translations.get(Translations.SORT_INSTRUCTION_BUTTON_TOOLTIP)));
        add.setOnAction(e -> {
            // Inserts below the selected row: with row 1 selected the new instruction goes to
            // index 2. With no selection (-1) it is appended at the end.
            int index = instructionsView.getSelectionModel().getSelectedIndex();
            if (index != -1) {
                addInstruction(index + 1);
            } else {
                addInstruction(instructionsView.getItems().size());
            }
        });
        delete.setOnAction(e -> {
            Instruction instruction = instructionsView.getSelectionModel().getSelectedItem();
            // With nothing selected an error box appears and nothing is deleted.
            if (instruction != null) {
                machine.getGui().getHistory().execute(Commands.getDeleteInstructionCommand(machine, instructionsView, instruction, rowHeader, delete));
            } else {
                ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.NO_INSTRUCTION_SELECTED), Translations.get(Translations.NO_INSTRUCTION_SELECTED_DESCRIPTION));
            }
        });
        sort.setOnAction(e -> {
            // Sorting reorders the machine's instruction set, then initTable rebuilds the table's
            // item list from it.
            machine.getInstructionsSet().sortInstructions();
            initTable();
        });
        instructionsHBox.getChildren().addAll(add, delete, sort);
        instructionsHBox.setPadding(new Insets(10));
    }

    private void initRowHeader() {
        ListView<String> emptyRowHeader = new ListView<>();
        initListView(emptyRowHeader);
        // A one-entry list fixed at 25 pixels sits above the row labels, beside the table's column
        // header.
        emptyRowHeader.getItems().add("");
        emptyRowHeader.setMaxHeight(25);
        emptyRowHeader.setMinHeight(25);
        rowHeader = new ListView<>();
        initListView(rowHeader);
        for (int i = 0; i < instructionsView.getItems().size(); i++) {
            // Labels run from i0 for the first row to i(n-1) for the last.
            rowHeader.getItems().add("i" + i);
        }
        rowHeaderBox = new VBox(emptyRowHeader, rowHeader);
        rowHeader.prefHeightProperty().bind(rowHeaderBox.heightProperty());
    }

    private void initListView(ListView listView) {
        listView.getStyleClass().add("row-header");
        listView.setMaxWidth(36);
        listView.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Focus on either header list is passed straight back to the table, so arrow keys and
            // the key handler keep acting on the table.
            if (newValue) instructionsView.requestFocus();
        });
        listView.getStyleClass().add("no-scrollbars");
    }

    private void bindScrollBars() {
        Node instructionsNode = instructionsView.lookup(".scroll-bar:vertical");
        Node rowHeaderNode = rowHeader.lookup(".scroll-bar:vertical");
        if (instructionsNode instanceof ScrollBar && rowHeaderNode instanceof ScrollBar) {
            ScrollBar instructionsScrollBar = (ScrollBar) instructionsNode;
            ScrollBar rowHeaderScrollBar = (ScrollBar) rowHeaderNode;
            // Bound both ways, so scrolling either the table or the row labels moves the other;
            // nothing is bound if either vertical scroll bar is missing when looked up.
            instructionsScrollBar.valueProperty().bindBidirectional(rowHeaderScrollBar.valueProperty());
        }
    }

    private void lockColumns() {
        Node node = instructionsView.lookup("TableHeaderRow");
        if (node instanceof TableHeaderRow) {
            TableHeaderRow header = (TableHeaderRow) node;
            // prevent the user from reordering columns
            header.reorderingProperty().addListener((observable, oldValue, newValue) -> header.setReordering(false));
        }
    }

    void addInstruction(int index) {
        // The configuration box opens first; only when it returns a configuration does the action
        // box open, with that configuration passed in. Cancelling either one leaves a null and
        // nothing is added.
        MachineConfiguration configuration = MachineConfigurationEditorBox.display(machine, null, Translations.get(Translations.ADD_NEW_INSTRUCTION), Translations.get(Translations.EDIT_CONFIGURATION), "", "");
        MachineAction action = null;
        if (configuration != null) {
            action = MachineActionEditorBox.display(machine, null, configuration, Translations.get(Translations.ADD_NEW_INSTRUCTION), Translations.get(Translations.EDIT_ACTION), "", "", true);
        }
        Instruction instruction = configuration != null && action != null ? new Instruction(configuration, action) : null;
        if (instruction != null) {
            // The command receives the insertion index together with the row header and the delete
            // button.
            machine.getGui().getHistory().execute(Commands.getAddInstructionCommand(machine, instructionsView, instruction, index, rowHeader, delete));
        }
    }

    /**
     * Turns off cell editing and disables the whole button row; restore turns both back on.
     */
    void freeze() {
        instructionsView.setEditable(false);
        instructionsHBox.setDisable(true);
    }

    void restore() {
        instructionsView.setEditable(true);
        instructionsHBox.setDisable(false);
    }

    /**
     * Editing opens the configuration editor box for the table's selected row instead of an inline
     * control. A null result cancels the edit; otherwise an edit command carrying the column and
     * this cell runs through the history.
     */
    public class ConfigurationEditingCell extends TableViewEditingCell<MachineConfiguration> {

        private MachineConfiguration configuration;

        @Override
        public void createEditControl() {
            configuration = MachineConfigurationEditorBox.display(machine, instructionsView.getSelectionModel().getSelectedItem(), Translations.get(Translations.EDIT), Translations.get(Translations.EDIT_CONFIGURATION), "", "");
            if (configuration == null) {
                cancelEdit();
            } else {
                machine.getGui().getHistory().execute(Commands.getEditConfigurationCommand(machine, instructionsView, configurationColumn, this, configuration));
            }
        }

        @Override
        public String getString() {
            return getItem() == null ? "" : getItem().toString();
        }
    }

    public class ActionEditingCell extends TableViewEditingCell<MachineAction> {

        private MachineAction action;

        @Override
        public void createEditControl() {
            Instruction selectedInstruction = instructionsView.getSelectionModel().getSelectedItem();
            // The action box is given the selected row's configuration, with false as the last
            // argument where addInstruction passes true.
            action = MachineActionEditorBox.display(machine, selectedInstruction, selectedInstruction.getConfiguration(), Translations.get(Translations.EDIT), Translations.get(Translations.EDIT_ACTION), "", "", false);
            if (action == null) {
                cancelEdit();
            } else {
                machine.getGui().getHistory().execute(Commands.getEditActionCommand(machine, instructionsView, actionColumn, this, action));
            }
        }

        @Override
        public String getString() {
            return getItem() == null ? "" : getItem().toString();
        }
    }

    public class DescriptionEditingCell extends TableViewEditingCell<String> {

        private TextField textField;

        @Override
        public void startEdit() {
            // Empty rows are not editable; otherwise a fresh text field replaces the cell's text,
            // takes focus and has all its text selected.
            if (!isEmpty()) {
                super.startEdit();
                createEditControl();
                setText(null);
                setGraphic(textField);
                textField.requestFocus();
                textField.selectAll();
            }
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // A null item clears both text and graphic. While editing, the text field stays shown
            // and takes the new value; otherwise the item is shown as plain text.
            if (item != null) {
                if (empty) {
                    setText(item);
                    setGraphic(null);
                } else if (isEditing()) {
                    if (textField != null) {
                        textField.setText(item);
                    }
                    setText(null);
                    setGraphic(textField);
                } else {
                    setText(item);
                    setGraphic(null);
                }
            } else {
                setText(null);
                setGraphic(null);
            }
        }

        @Override
        public void createEditControl() {
            textField = new TextField(getString());
            textField.setMaxWidth(getWidth());
            textField.setMaxHeight(getHeight());
            textField.setAlignment(Pos.CENTER);
            // Pressing Enter fires the field's onAction, which commits through an edit-description
            // command that receives the text field itself.
            textField.setOnAction(e -> machine.getGui().getHistory().execute(Commands.getEditDescriptionCommand(machine, instructionsView, descriptionColumn, this, textField)));
        }

        @Override
        public String getString() {
            return getItem();
        }
    }
}
