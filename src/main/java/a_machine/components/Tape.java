package a_machine.components;

import a_machine.boxes.SettingsBox;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The class represents a tape element of a machine. The class is build as a double linked list
 * of cells, also kept in an {@link ObservableList}. The {@link Alphabet} object contains all of
 * the machine's characters. The First and Last members are pointer to the first and last element
 * in the list. The Head element is used for the computing in order to know which cell to change.
 */
public class Tape {

    /**
     * The list of the tape.
     */
    private ObservableList<Cell> tape;
    /**
     * Pointer to the first element in the tape list.
     */
    private Cell first;
    /**
     * Pointer to the last element in the tape list.
     */
    private Cell last;
    /**
     * Pointer to the current head position of the tape.
     */
    private Cell head;
    /**
     * Alphabet object of the machine.
     */
    private Alphabet alphabet;

    /**
     * Init constructor. Gets the alphabet of the machine and the initial tape content and
     * set them in the tape, using {@link #initTape(String)}.
     *
     * @param alphabet Machine's alphabet.
     * @param tapeContent The content of the tape.
     */
    public Tape(Alphabet alphabet, String tapeContent) {
        tape = FXCollections.observableArrayList();
        this.alphabet = alphabet;
        initTape(tapeContent);
    }

    /**
     * This function init the tape list using a standard string object. Usually used
     * by the {@link Tape#Tape(Alphabet, String)} constructor.
     *
     * @param tapeContent A standard string representation of a tape content.
     */
    public void initTape(String tapeContent) {
        // first and last are not reset here. addAfter sets first again when the length reaches
        // one, and the addBefore in initHead relinks it.
        tape.clear();

        for (int i = 0; i < tapeContent.length(); i++) {
            addAfter(new Cell(tapeContent.charAt(i)));
        }

        // Example with first symbol # and the setting on: "ab" becomes "#ab" with the head on #,
        // while "#ab" stays as is with the head on its first cell. Empty content always gets one #
        // cell, so the tape is never empty after this.
        if (tape.size() > 0) {
            if (SettingsBox.isTapeBeginWithFirst() && tape.get(0).getElement() !=
                    alphabet.getFirst()) {
                initHead();
            } else {
                head = tape.get(0);
            }
        } else {
            initHead();
        }
    }

    /**
     * This function adds a cell holding the first symbol of the alphabet at the beginning of
     * the tape and sets the head on it.
     */
    private void initHead() {
        Cell cell = new Cell(alphabet.getFirst());
        addBefore(cell);
        head = cell;
    }

    /**
     * Getter of the tape object.
     *
     * @return Observable list of tape.
     */
    public ObservableList<Cell> getTape() {
        return tape;
    }

    /**
     * getter of the tape head.
     *
     * @return Head of the tape.
     */
    public Cell getHead() {
        return head;
    }

    /**
     * The function returns the first element in the tape.
     *
     * @return First element in the tape.
     */
    public Cell getFirst() {
        return first;
    }

    /**
     * The function return the length of the tape. Shortcut for <code>tape.size()</code>.
     *
     * @return The tape size.
     */
    public long getLength() {
        return tape.size();
    }

    /**
     * The function returns the tape's alphabet object.
     *
     * @return The machine alphabet.
     */
    public Alphabet getAlphabet() {
        return alphabet;
    }

    /**
     * The function sets the tape's head position. Setter of the tape head.
     *
     * @param head Tape cell.
     */
    public void setHead(Cell head) {
        this.head = head;
    }

    /**
     * The function moves the tape's head to the left, and adds a cell object before the
     * head if needed.
     */
    public void moveHeadToLeft() {
        if (head.getPrev() == null) {
            // Growth on the left uses the first symbol when the setting is on and the blank
            // otherwise. Growth on the right always uses the blank.
            addBefore(SettingsBox.isTapeBeginWithFirst() ? new Cell(alphabet.getFirst()) :
                    new Cell(alphabet.getBlank()));
        }

        head = head.getPrev();
    }

    /**
     * The function moves the tape's head to the right, and adds a cell object after the
     * head if needed.
     */
    public void moveHeadToRight() {
        if (head.getNext() == null) {
            addAfter(new Cell(alphabet.getBlank()));
        }

        head = head.getNext();
    }

    /**
     * The function adds a cell object before the <code>first</code> cell, and updates
     * the pointers.
     *
     * @param cell The cell to add.
     */
    public void addBefore(Cell cell) {
        // The cell is added to the list before the length check, so a length of 1 means the tape
        // was empty and the cell is both ends.
        tape.add(0, cell);

        if (getLength() == 1) {
            last = cell;
        } else {
            cell.setNext(first);
            first.setPrev(cell);
        }

        first = cell;
    }

    /**
     * The function adds a cell object after the <code>last</code> cell, and updates
     * the pointers.
     *
     * @param cell The cell to add.
     */
    public void addAfter(Cell cell) {
        // Same order as addBefore: a length of 1 after adding means the cell is both first and
        // last.
        tape.add(cell);

        if (getLength() == 1) {
            first = cell;
        } else {
            cell.setPrev(last);
            last.setNext(cell);
        }

        last = cell;
    }

    /**
     * The function updates the tape a symbol was updated in the alphabet.
     * Replace char from <code>cell.getElement() == oldChar</code> with <code>newChar</code>.
     *
     * @param oldChar Old char symbol.
     * @param newChar Updated char symbol.
     */
    public void updateChar(char oldChar, char newChar) {
        // Only cell values change. Cell order and the head position stay as they are.
        for (Cell cell : tape) {
            if (cell.getElement() == oldChar) {
                cell.setElement(newChar);
            }
        }
    }

    /**
     * This function resets the tape of the machine. It sets the
     * <code>head, first, last</code> to the first cell in the tape and removes all
     * the other cells from the tape.
     */
    public void reset() {
        // Needs at least one cell, since head becomes first. The first cell object is kept and
        // rewritten with the first symbol, and remove(1, size) drops indexes 1 up to size minus
        // one.
        head = first;
        if (tape.size() > 1) {
            tape.remove(1, tape.size());
        }

        head.setElement(alphabet.getFirst());
        head.setNext(null);
        first = last = head;
    }

    /**
     * This function return a representation of the tape for the logger, with the head
     * cell wrapped in apostrophes.
     *
     * @return The string representation of the logger tape.
     */
    public String toLogString() {
        StringBuilder sb = new StringBuilder();
        for (Cell c : tape) {
            // Example: cells a, b, c with the head on b give "a'b'c".
            sb.append(c.equals(head) ? "'" + c.getElement() + "'" : c.getElement());
        }

        return sb.toString();
    }

    /**
     * This function is overriding the toString() function of {@link Object}.
     * The function returns the content of the tape, with the <code>head</code> without
     * apostrophes.
     *
     * @return The string representation of the tape.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (Cell c : tape) {
            sb.append(c.getElement());
        }

        return sb.toString();
    }
}
