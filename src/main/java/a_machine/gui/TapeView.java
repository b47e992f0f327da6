package a_machine.gui;

import a_machine.TuringMachine;
import a_machine.boxes.TapeViewEditorBox;
import a_machine.components.Cell;
import a_machine.components.Tape;
import a_machine.util.Common;
import a_machine.util.Translations;

import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;

/**
 * This class consists of buttons used in the
 * {@link TapesContainer} (edit, reset and remove tape)
 * and a tape view {@link ListView} used to display the tape
 * and allow interaction with it.
 */
public class TapeView {
	private TuringMachine machine;
	private ListView<Cell> tapeView;
	private Button reset;
	private Button edit;
	private Button remove;
	private Tape tape;
	private TapesContainer container;

	/**
	 * Constructs a tape view from given Turing machine, tape and tapes container.
	 * Initializes buttons and sets them tooltips, classes and action onClick.
	 * Also initializes {@link #tapeView} - a {@link ListView} with all cells.
	 */
	public TapeView(TuringMachine machine, Tape tape, TapesContainer container) {
		this.machine = machine;
		this.tape = tape;
		this.container = container;

		reset = new Button(Common.RESET);
		edit = new Button(Common.EDIT);
		remove = new Button(Common.DELETE);

		reset.setFont(Common.fontAwesome);
		edit.setFont(Common.fontAwesome);
		remove.setFont(Common.fontAwesome);

		reset.setTooltip(new Tooltip(Translations.get(Translations.RESET_TAPE_BUTTON_TOOLTIP)));
		edit.setTooltip(new Tooltip(Translations.get(Translations.EDIT_TAPE_BUTTON_TOOLTIP)));
		remove.setTooltip(new Tooltip(Translations.get(Translations.REMOVE_TAPE_BUTTON_TOOLTIP)));

		reset.getStyleClass().add("tapeview-button");
		edit.getStyleClass().add("tapeview-button");
		remove.getStyleClass().add("tapeview-button");

		reset.setOnAction(e -> {
			reset(container);
			// Focus goes back to the tape so arrow and symbol keys act on it right away.
			tapeView.requestFocus();
		});
		edit.setOnAction(e -> {
			String chars = TapeViewEditorBox.display(machine.getGui(), Translations.get(Translations.EDIT_TAPE_BUTTON_TOOLTIP),
					Translations.get(Translations.ADD_TAPE_DESCRIPTION), Translations.get(Translations.TAPE), tape.toString());
			// A null result from the dialog leaves the tape unchanged.
			if (chars != null) {
				tape.initTape(chars);
				// The tape is rebuilt from the text, so the selection is moved back onto the new
				// head.
				tapeView.getSelectionModel().select(tape.getHead());
			}
		});

		initTapeView();
	}

	public ListView<Cell> getTapeView() {
		return tapeView;
	}

	public Tape getTape() {
		return tape;
	}

	public Button getRemove() {
		return remove;
	}

	Button getEdit() {
		return edit;
	}

	Button getReset() {
		return reset;
	}

	/**
	 * This method initializes a {@link ListView} of cells {@link #tapeView}
	 * and sets its horizontal orientation. <br>
	 *
	 * A single selection mode is set and default selection is set to head (see {@link Tape#head}).<br>
	 *
	 * Listeners are added for <b>ListView value</b>, <b>Key Pressed</b> and <b>Edit Commit</b> event.
	 */
	private void initTapeView() {
		tapeView = new ListView<>();
		tapeView.setItems(tape.getTape());
		tapeView.setOrientation(Orientation.HORIZONTAL);
		tapeView.setMaxHeight(40);
		tapeView.setEditable(true);
		tapeView.getSelectionModel().select(tape.getHead());
		tapeView.getStyleClass().add("tape-view");
		tapeView.getStyleClass().add("no-hscrollbars");
		tapeView.setCellFactory(listView -> new TapeViewEditingCell(listView));
		tapeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		tapeView.getSelectionModel().selectedItemProperty().addListener((value, oldValue, newValue) -> {
			// The head follows the selection only while the machine is stopped; a null value means
			// nothing is selected and is ignored.
			if (!machine.isRunning() && value.getValue() != null) {
				tape.setHead(value.getValue());
				container.updateStateHeadsLabel();
			}
		});
		// TODO fix using toString, it might be inaccurate
		// A filter, so the head moves before the list moves its selection onto the new head.
		tapeView.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.LEFT && !machine.isRunning()) {
				tape.moveHeadToLeft();
				container.updateStateHeadsLabel();
			} else if (e.getCode() == KeyCode.RIGHT && !machine.isRunning()) {
				tape.moveHeadToRight();
				container.updateStateHeadsLabel();
			} else if (machine.isRunning()) {
				// A running machine's tape is frozen, so no key writes into it.
			} else if (e.getCode() == KeyCode.DELETE || e.getCode() == KeyCode.BACK_SPACE) {
				updateSelectedItem(machine.getAlphabet().getBlank());
			} else if (KeyCodeCombination.keyCombination("SHORTCUT+F").match(e)) {
				updateSelectedItem(machine.getAlphabet().getFirst());
			} else if (!e.getText().equals("") && e.getCode() != KeyCode.ENTER &&
					(tape.getAlphabet().getFirst() == e.getText().charAt(0) ||
					tape.getAlphabet().toString().indexOf(e.getText().charAt(0)) != -1)) {
				updateSelectedItem(e.getText().charAt(0));
			}
		});
		tapeView.setOnEditCommit(e -> {
			container.updateStateHeadsLabel();
			tapeView.requestFocus();
		});
	}

	/**
	 * Sets selected item to given character ({@code c}) and
	 * updates {@link #tape} accordingly.
	 */
	private void updateSelectedItem(char c) {
		Cell selectedItem = tapeView.getSelectionModel().getSelectedItem();
		// The old symbol's counter is lowered before the cell is overwritten, and the new one's
		// raised after, so the alphabet counters keep matching what the tape holds.
		machine.getAlphabet().getChar(selectedItem.getElement()).decreaseCounter();
		selectedItem.setElement(c);
		machine.getAlphabet().getChar(c).increaseCounter();
		container.updateStateHeadsLabel();
		tapeView.refresh();
	}

	/**
	 * Resets a {@link #tape} and decrements tape element counters
	 * in {@link #machine} alphabet.
	 */
	void reset(TapesContainer container) {
		// Counters are lowered for every cell before tape.reset(), while the old elements can
		// still be read from the cells.
		for (Cell c : tape.getTape()) {
			machine.getAlphabet().getChar(c.getElement()).decreaseCounter();
		}
		tape.reset();
		tapeView.getSelectionModel().select(tape.getHead());
		container.updateStateHeadsLabel();
	}

	/**
	 * Tape view cell editor, it extends {@link ListViewEditingCell}
	 * and overrides all its abstract methods.
	 */
	class TapeViewEditingCell extends ListViewEditingCell<Cell> {
		/**
		 * Constructs a tape view editing cell with given {@code listView}.
		 *
		 * @param listView - a tape view list
		 */
		TapeViewEditingCell(ListView<Cell> listView) {
			super(listView);
		}

		/**
		 * This method calls inherited {@link #defaultStartEdit()} helper method.
		 */
		@Override
		public void startEdit() {
			defaultStartEdit();
		}

		/**
		 * This method create {@link #textField} using {@link #defaultTextField()}.
		 * It sets <b>KeyPressed</b> and <b>KeyTyped</b> actions.<br>
		 *
		 * On KeyPressed, it stops the editing, saves selected cell and moves to
		 * the left or right depending on pressed key. In addition, it skips invalid keys
		 * such as upToArrow or downArrow except rightArrow and leftArrow.<br>
		 *
		 * On KeyTyped, it consumes characters which are not in the alphabet and
		 * clears the text field before an alphabet character replaces its content.
		 */
		@Override
		public void createEditControl() {
			textField = defaultTextField();
			textField.setOnKeyPressed(e -> {
				if (e.getCode() == KeyCode.LEFT && !(e.isAltDown() || e.isControlDown() || e.isMetaDown() ||
						e.isShiftDown() || e.isShortcutDown())) {
					// The edit is committed before moving, which also sets the head to the edited
					// cell when the machine is stopped, so the check below looks at that cell.
					editSelectedCell();
					// Moving left past the first cell grows the tape with a cell holding the
					// alphabet's first symbol.
					if (tape.getHead().getPrev() == null) {
						tape.addBefore(new Cell(tape.getAlphabet().getFirst()));
					}
					listView.getSelectionModel().select(selectedCell.getPrev());
				}
				if (e.getCode() == KeyCode.RIGHT && !(e.isAltDown() || e.isControlDown() || e.isMetaDown() ||
						e.isShiftDown() || e.isShortcutDown())) {
					editSelectedCell();
					// Moving right past the last cell grows the tape with a blank cell.
					if (tape.getHead().getNext() == null) {
						tape.addAfter(new Cell(tape.getAlphabet().getBlank()));
					}
					listView.getSelectionModel().select(selectedCell.getNext());
				}
			});
			textField.addEventFilter(KeyEvent.KEY_TYPED, e -> {
				// Only characters equal to the alphabet's first symbol or found in its string form
				// may reach the field; anything else is consumed and never appears.
				if (e.getCharacter().length() > 0 && (tape.getAlphabet().getFirst() == e.getCharacter().charAt(0) ||
						tape.getAlphabet().toString().indexOf(e.getCharacter().charAt(0)) != -1)) {
					// The cell holds one symbol, so a valid key typed while the field already has
					// text clears it first and the new character replaces it. Enter ("\r") and
					// modified keys keep the text.
					if (!e.getCharacter().equals("\r") && textField.getText().length() >= 1 &&
							!(e.isAltDown() || e.isControlDown() || e.isMetaDown() || e.isShiftDown() || e.isShortcutDown())) {
						textField.clear();
					}
				} else {
					e.consume();
				}
			});
		}

		/**
		 * This method sets edited cell to the one that user
		 * is centered on ({@link #selectedCell}) and sets its element to
		 * input token string character.<br>
		 *
		 * If token string length is 0 (all input characters were removed),
		 * selected cell is assigned to blank character.<br>
		 *
		 * If machine is not running (simulation is stopped), sets the tape's head
		 * to {@link #selectedCell} as well.
		 */
		@Override
		public void editSelectedCell() {
			selectedCell = listView.getSelectionModel().getSelectedItem();
			if (selectedCell != null) {
				// Only the first typed character is stored; an empty field writes the blank
				// symbol. The counters follow, as in updateSelectedItem.
				machine.getAlphabet().getChar(selectedCell.getElement()).decreaseCounter();
				if (textField.getText().length() > 0) {
					selectedCell.setElement(textField.getText().charAt(0));
				} else {
					selectedCell.setElement(machine.getAlphabet().getBlank());
				}
				machine.getAlphabet().getChar(selectedCell.getElement()).increaseCounter();
				// if TuringMachine is not running
				if (!machine.isRunning()) {
					tape.setHead(selectedCell);
				}
				commitEdit(selectedCell);
			}
		}

		/**
		 * This method returns <b>empty string</b> if current
		 * item is <code>null</code>, otherwise the element (<b>character</b>)
		 * from current item.
		 */
		@Override
		public String getString() {
			// Appending "" turns the char element into a String; an empty cell shows as "".
			return getItem() == null ? "" : getItem().getElement() + "";
		}
	}
}
