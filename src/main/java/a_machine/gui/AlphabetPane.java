package a_machine.gui;

import a_machine.boxes.AddCharBox;
import a_machine.boxes.ConfirmationBox;
import a_machine.boxes.ErrorBox;
import a_machine.components.AlphabetChar;
import a_machine.util.Commands;
import a_machine.util.Common;
import a_machine.util.Translations;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class AlphabetPane {
    private BorderPane alphabetPane;
    private ListView<AlphabetChar> alphabetView;
    private HBox alphabetButtons;

    AlphabetPane(TuringMachineGUI gui) {
        initAlphabetPane(gui);
    }

    BorderPane getAlphabetPane() {
        return alphabetPane;
    }

    /**
     * Initializes the alphabet pane (on the left) - which is a view of all the chars in the alphabet, and holds buttons to allow editing
     * the alphabet. The buttons are initialized in {@link AlphabetPane#initButtons}.
     * Also initializes the cell factory ({@link AlphabetViewEditingCell}), which determines what action will occur when editing an alphabet char, and how it should
     * be displayed.
     * @param gui Application's GUI
     */
    private void initAlphabetPane(TuringMachineGUI gui) {
        alphabetView = new ListView<>();
        alphabetView.setItems(gui.getMachine().getAlphabet().getObservableList());
        alphabetView.setEditable(true);
        alphabetView.setCellFactory(listView -> new AlphabetViewEditingCell(listView, gui));

        alphabetView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        alphabetView.getStyleClass().add("no-hscrollbars");

        alphabetView.setOnKeyPressed(event -> {

            // Presses with a modifier held are ignored, so shortcuts are never taken as typing or
            // deletion in the list.
            if (event.isAltDown() || event.isControlDown() || event.isMetaDown() || event.isShortcutDown())
                return;

            // This shortcut only fires while the machine is idle. It compares the selected index
            // with the length of the alphabet's string form, not with the list size.
            if (event.getCode() == KeyCode.DOWN && alphabetView.getSelectionModel().getSelectedIndex() ==
                    gui.getMachine().getAlphabet().toString().length() && !gui.getMachine().isRunning())
                addChars(gui);

            // Any key that produces text, other than ENTER itself, is re-fired on the list as a
            // plain ENTER press. This is skipped while the machine runs.
            if (!event.getText().equals("") && event.getCode() != KeyCode.ENTER && !gui.getMachine().isRunning())
                alphabetView.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));

            // Like the branches above, this is skipped while the machine runs. Deletion is still
            // refused for the first and blank chars inside deleteChars.
            if ((event.getCode() == KeyCode.BACK_SPACE || event.getCode() == KeyCode.DELETE) && !gui.getMachine().isRunning()) {
                deleteChars(gui);
            }
        });

        TitledPane alphabetCnt = new TitledPane(Translations.get(Translations.ALPHABET), alphabetView);
        alphabetCnt.setCollapsible(false);

        initButtons(gui);

        alphabetPane = new BorderPane(alphabetCnt);
        alphabetPane.setBottom(alphabetButtons);
    }

    /**
     * Initializes the alphabet buttons that live below the alphabet list view. The first button is {@code add char (+)}.
     * On action it will open a dialog (see {@link AddCharBox}) and allow the user to insert new chars to the alphabet.
     * The second button is {@code delete char}. On action it will check if the selected alphabet char(s) can be deleted
     * ({@link Commands#checkChars}), then it will delete the char(s). The third button is {@code sort chars}. On action
     * it will sort the alphabet.
     * @param gui Application's GUI
     */
    private void initButtons(TuringMachineGUI gui) {

        // These strings are icon code points, so they only render with the fontAwesome font set
        // below.
        Button addChar = new Button(Common.ADD);
        Button deleteChar = new Button(Common.DELETE);
        Button sortChars = new Button(Common.SORT);

        addChar.setFont(Common.fontAwesome);
        deleteChar.setFont(Common.fontAwesome);
        sortChars.setFont(Common.fontAwesome);

        addChar.setTooltip(new Tooltip(Translations.get(Translations.ADD_SYMBOLS_BUTTON_TOOLTIP)));
        deleteChar.setTooltip(new Tooltip(Translations.get(Translations.DELETE_SYMBOLS_BUTTON_TOOLTIP)));
        sortChars.setTooltip(new Tooltip(Translations.get(Translations.SORT_SYMBOLS_BUTTON_TOOLTIP)));

        addChar.setOnAction(event -> addChars(gui));
        deleteChar.setOnAction(event -> deleteChars(gui));
        // Sorting is applied directly to the alphabet, not through gui.getHistory().
        sortChars.setOnAction(event -> gui.getMachine().getAlphabet().sort());

        alphabetButtons = new HBox(addChar, deleteChar, sortChars);
    }

    /**
     * Logic of adding chars to the alphabet. If the box returns a string (not null), the command adding its chars is executed.
     * @param gui Application's GUI
     */
    void addChars(TuringMachineGUI gui) {
        String chars = AddCharBox.display(gui.getMachine().getAlphabet(),
                Translations.get(Translations.INSERT_NEW_SYMBOLS), Translations.get(Translations.INSERT_NEW_SYMBOLS_DESCRIPTION), "", "");
        // A null result adds nothing and records nothing in the history.
        if (chars != null) {
            gui.getHistory().execute(Commands.getAddCharsCommand(gui, alphabetView, chars));
        }
    }

    /**
     * Logic of deleting char from the alphabet.
     * If the first is selected, an error is shown.
     * If blank is selected, an error is shown.
     * If a char/s is selected and {@link Commands#checkChars} allows it, the command deleting them is executed;
     * otherwise an error is shown.
     * @param gui Application's GUI
     */
    private void deleteChars(TuringMachineGUI gui) {
        // Index 0 holds the first char and index 1 the blank. The checks run in this order, so a
        // selection holding both reports only the first-char error. An empty selection does
        // nothing.
        if (alphabetView.getSelectionModel().getSelectedIndices().contains(0)) {
            ErrorBox.display(Translations.get(Translations.ERROR), "", Translations.get(Translations.FIRST_DELETE_ERROR));
        }
        else if (alphabetView.getSelectionModel().getSelectedIndices().contains(1)) {
            ErrorBox.display(Translations.get(Translations.ERROR), "", Translations.get(Translations.BLANK_DELETE_ERROR));
        }
        else if (alphabetView.getSelectionModel().getSelectedItems().size() > 0) {
            if (Commands.checkChars(gui, alphabetView.getSelectionModel().getSelectedItems()))
                gui.getHistory().execute(Commands.getDeleteCharsCommand(gui, alphabetView));
            else
                ErrorBox.display(Translations.get(Translations.ERROR),
                        Translations.get(Translations.SYMBOLS_DELETE_ERROR), Translations.get(Translations.SYMBOLS_DELETE_ERROR_DESCRIPTION));
        }
    }

    /**
     * Only editing and the buttons are disabled. The key handler set on the list stays attached,
     * and its shortcuts check that the machine is not running.
     */
    void freeze() {
        alphabetView.setEditable(false);
        alphabetButtons.setDisable(true);
    }

    void restore() {
        alphabetView.setEditable(true);
        alphabetButtons.setDisable(false);
    }

    /** Customized listView-cell implementation for the alphabet listView.
    * Implements logic of editing an alphabet char.
    * <p></p>
    * When editing a char (key-pressed filter, so it runs before the text field handles the key):<br>
    * If user is pressing 'UP' key - go to previous item in the listView. If it's the top of the list, do nothing.<br>
    * If user is pressing 'DOWN' key - go to next item in the listView. If it's the bottom of the list, do nothing.<br>
    * If user is pressing 'ENTER' key without a char - call to show error, and consume the event (nothing happens).<br>
    * When editing a char (key-typed filter, so it runs before the char is inserted):<br>
    * If the typed char is the char being edited or is not in the alphabet, the text field is cleared so it holds only the new char.<br>
    * If the typed char is another existing alphabet char, consume the event (nothing happens).<br><p></p>
    *
    * <p>When editing an alphabet char (editSelectedCell method):<br>
    * If user is trying to edit a char to an existing alphabet char, show error and cancel editing.
    * If user is editing a blankChar, first check if user confirms the change.
    * Else, (user isn't editing blank char) rename the alphabet char normally.
    */
    public class AlphabetViewEditingCell extends ListViewEditingCell<AlphabetChar> {

        private TuringMachineGUI gui;
        private int selectedIndex;
        private Tooltip tooltip;

        AlphabetViewEditingCell(ListView<AlphabetChar> listView, TuringMachineGUI gui) {
            super(listView);
            this.gui = gui;
        }

        /** The first char cannot be edited. */
        @Override
        public void startEdit() {
            // Index 0 is the first char, so its cell never enters edit mode.
            if (listView.getSelectionModel().getSelectedIndex() != 0) {
                defaultStartEdit();
            }
        }

        /** Customizing text-field creation by adding actionListeners and keyListeners as described before, for navigation in the list-view.*/
        @Override
        public void createEditControl() {

            textField = defaultTextField();

            textField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.UP) {
                    // Empty text cancels instead of committing, because editSelectedCell reads
                    // charAt(0) and would throw on an empty string.
                    if (textField.getText().equals("")) {
                        cancelEdit();
                    } else {
                        editSelectedCell();
                        // selectedIndex was just set by editSelectedCell. The move to the previous
                        // row stays within the list bounds.
                        if (selectedIndex > 0) {
                            listView.getSelectionModel().clearSelection();
                            listView.getSelectionModel().select(selectedIndex - 1);
                        }
                    }
                }

                if (event.getCode() == KeyCode.DOWN) {
                    if (textField.getText().equals("")) {
                        cancelEdit();
                    } else {
                        editSelectedCell();
                        // Moves to the next row only if one exists. On the last row the commit
                        // still happens but the selection stays.
                        if (selectedIndex < listView.getItems().size() - 1) {
                            listView.getSelectionModel().clearSelection();
                            listView.getSelectionModel().select(selectedIndex + 1);
                        }
                    }
                }

                // Consuming the event keeps the default ENTER commit from running with an empty
                // field.
                if (event.getCode() == KeyCode.ENTER && textField.getText().equals("")) {
                    event.consume();
                    ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.SYMBOL_EDIT_ERROR), Translations.get(Translations.SYMBOL_EDIT_ERROR_DESCRIPTION_1));
                }
            });

            textField.addEventFilter(KeyEvent.KEY_TYPED, event -> {
                // && binds tighter than ||. The text is cleared when the typed char equals the
                // edited char or is not in the alphabet, so the field ends up holding only the new
                // char. Any other existing alphabet char is consumed and never reaches the field.
                if (!event.getCharacter().equals("") && event.getCharacter().charAt(0) == alphabetView.getSelectionModel().getSelectedItem().getC() ||
                        !gui.getMachine().getAlphabet().toString().contains(event.getCharacter())) {
                    // A typed ENTER arrives as "\r". It must not clear the field, or the commit
                    // would see empty text.
                    if (!event.getCharacter().equals("\r"))
                        textField.clear();

                }
                else    //  if char is in the alphabet
                    event.consume();
            });
        }

        /** Customizing tooltip for the first and blank chars.*/
        @Override
        public void updateItem(AlphabetChar item, boolean empty) {
            super.updateItem(item, empty);

            // The first char is tested before the blank. Every other char gets no tooltip.
            if (item != null) {
                tooltip = item.getC() == gui.getMachine().getAlphabet().getFirst() ? new Tooltip(Translations.get(Translations.FIRST_SYMBOL)) :
                        item.getC() == gui.getMachine().getAlphabet().getBlank() ? new Tooltip(Translations.get(Translations.BLANK_SYMBOL)) : null;
            } else {
                tooltip = null;
            }
            setTooltip(tooltip);
        }

        /** Handles events for editing alphabet char.
         * An error is shown if user is editing a char to another existing alphabet char.
         */
        @Override
        public void editSelectedCell() {
            selectedCell = listView.getSelectionModel().getSelectedItem();
            selectedIndex = listView.getSelectionModel().getSelectedIndex();
            if (selectedCell != null) {
                // Only the first character of the text counts. The edit is rejected if that char
                // is the first symbol, already in the alphabet or not allowed in a machine file,
                // unless it equals the char being edited.
                if ((gui.getMachine().getAlphabet().getFirst() == textField.getText().charAt(0) ||
                        gui.getMachine().getAlphabet().toString().indexOf(textField.getText().charAt(0)) != -1 ||
                        !String.valueOf(textField.getText().charAt(0)).matches(Common.alphabetRegex)) &&
                                textField.getText().charAt(0) != alphabetView.getSelectionModel().getSelectedItem().getC()) {
                    ErrorBox.display(Translations.get(Translations.ERROR), "", Translations.get(Translations.SYMBOL_EDIT_ERROR_DESCRIPTION_2_P1)
                            + textField.getText().charAt(0) + Translations.get(Translations.SYMBOL_EDIT_ERROR_DESCRIPTION_2_P2));
                    cancelEdit();
                } else {
                    // Index 1 is the blank char, so renaming it requires confirmation. Declining
                    // cancels the edit.
                    if (selectedIndex == 1) {
                        boolean result = ConfirmationBox.display(Translations.get(Translations.CONFIRM), "",
                                Translations.get(Translations.BLANK_SYMBOL_EDIT));
                        if (result) {
                            gui.getHistory().execute(Commands.getRenameBlankCommand(gui, alphabetView, this, selectedCell, textField));
                        } else {
                            cancelEdit();
                        }
                    } else {
                        gui.getHistory().execute(Commands.getRenameCharCommand(gui, alphabetView, this, selectedCell, textField));
                    }
                }
            }
        }

        /** Specialized string converter - in order to print 'null' as empty string. */
        @Override
        public String getString() {
            // A non-null item is shown through its own string conversion.
            return getItem() == null ? "" : getItem() + "";
        }
    }
}
