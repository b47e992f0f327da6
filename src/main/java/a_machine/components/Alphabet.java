/*
 * Keeps the machine's tape symbols in two views that must stay in step: a LinkedHashMap from
 * character to AlphabetChar for lookup, and an ObservableList of the same objects for display. The
 * constructor places the first symbol and the blank ahead of any user symbols. Renaming changes
 * the map key and the AlphabetChar in place, so the list needs no update. sort rebuilds both views
 * in one order, and the string methods read the list in its current order.
 */
package a_machine.components;

import a_machine.util.Common;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Alphabet {
    private LinkedHashMap<Character, AlphabetChar> map;
    private ObservableList<AlphabetChar> observableAlphabet;
    private char blank;
    /**
     * Fixed for every alphabet; only the blank can be changed after construction.
     */
    private final char first = Common.FIRST;

    public Alphabet(ObservableList<AlphabetChar> chars, char blank) {
        this.blank = blank;
        AlphabetChar firstChar = new AlphabetChar(this.first);
        AlphabetChar blankChar = new AlphabetChar(this.blank);
        this.map = new LinkedHashMap<>();
        this.observableAlphabet = FXCollections.observableArrayList();

        this.map.put(firstChar.getC(), firstChar);
        this.map.put(blankChar.getC(), blankChar);
        // Both views hold the same AlphabetChar objects, so a setC through one is seen through the
        // other.
        this.observableAlphabet.addAll(firstChar, blankChar);

        this.addChars(chars);
    }

    public char getFirst() {
        return this.first;
    }

    public char getBlank() {
        return this.blank;
    }

    public AlphabetChar getChar(char c) {
        return this.map.get(c);
    }

    public ObservableList<AlphabetChar> getObservableList() {
        return this.observableAlphabet;
    }

    public void setBlank(char blank) {
        // Moves the blank's AlphabetChar to the new key and renames it in place, so its use
        // counter and its position in the list are kept.
        this.map.put(blank, this.map.remove(this.blank));
        this.map.get(blank).setC(blank);
        this.blank = blank;
    }

    public void addChars(ObservableList<AlphabetChar> chars) {
        for(AlphabetChar c : chars) {
            this.map.put(c.getC(), c);
            this.observableAlphabet.add(c);
        }
    }

    public void removeChars(ObservableList<AlphabetChar> selectedItems) {
        for(AlphabetChar alphabetChar : selectedItems){
            this.map.remove(alphabetChar.getC());
        }
        // The map is cleaned by current character first; the list removal matches the objects
        // themselves, since AlphabetChar keeps Object equality.
        this.observableAlphabet.removeAll(selectedItems);
    }

    public void rename(AlphabetChar alphabetChar, char c) {
        this.map.put(c, this.map.remove(alphabetChar.getC()));
        alphabetChar.setC(c);
    }

    public void sort() {
        List<Map.Entry<Character, AlphabetChar>> list = new LinkedList<>(this.map.entrySet());
        // Puts the first symbol before everything, then the blank, then the rest by char code:
        // with blank '_' and symbols 'b' and 'a', the result is first, '_', 'a', 'b'.
        list.sort((char1, char2) -> {
            if(char1.getValue().getC() == this.first) return -1;
            if(char2.getValue().getC() == this.first) return 1;
            if(char1.getValue().getC() == this.blank) return -1;
            if(char2.getValue().getC() == this.blank) return 1;
            return char1.getValue().getC() > char2.getValue().getC() ? 1 : (char1.getValue().getC() == char2.getValue().getC() ? 0 : -1);
        });

        // A LinkedHashMap keeps insertion order, so clearing and refilling it is how its order is
        // changed.
        this.map.clear();
        this.observableAlphabet.clear();
        for(Map.Entry<Character, AlphabetChar> entry : list) {
            this.map.put(entry.getKey(), entry.getValue());
            this.observableAlphabet.add(entry.getValue());
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(AlphabetChar c : this.observableAlphabet) {
            sb.append(c.getC());
        }
        // Drops the first symbol, which the constructor and sort keep at index 0, so the result
        // starts with the blank.
        return sb.substring(1);
    }

    /**
     * The symbols for a regex character class: the first symbol, then the rest, each non-word
     * character escaped so that a symbol such as '-' stands for itself. With blank '_' and chars
     * a, - this gives "\#_a\-".
     */
    public String toCharClass() {
        return (this.first + this.toString()).replaceAll("\\W", "\\\\$0");
    }

    public String toFileString() {
        // Drops the blank too, leaving only the user symbols: blank '_' with a and b gives "ab".
        return this.toString().substring(1);
    }
}
