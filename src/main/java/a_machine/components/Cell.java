/*
 * Holds a node of a doubly linked chain of characters. The symbol can be changed from anywhere,
 * but the prev and next links are package-private, so only classes in this package can relink
 * cells; a new cell starts unlinked.
 */
package a_machine.components;

public class Cell {
    private char element;
    private Cell prev;
    private Cell next;

    public Cell(char element) {
        this.element = element;
        this.prev = null;
        this.next = null;
    }

    public char getElement() {
        return this.element;
    }

    public Cell getPrev() {
        return this.prev;
    }

    public Cell getNext() {
        return this.next;
    }

    public void setElement(char element) {
        this.element = element;
    }

    void setPrev(Cell prev) {
        this.prev = prev;
    }

    void setNext(Cell next) {
        this.next = next;
    }

    public String toString() {
        return this.element + "";
    }
}
