/*
 * Pairs a mutable alphabet symbol with a count of how many instruction uses refer to it;
 * InstructionsSet raises and lowers the count, which never goes below zero.
 */
package a_machine.components;

public class AlphabetChar {
    private char c;
    private int usedCounter;

    public AlphabetChar(char c) {
        this.c = c;
        this.usedCounter = 0;
    }

    public char getC() {
        return c;
    }

    public int getUsedCounter() {
        return usedCounter;
    }

    public void setC(char c) {
        this.c = c;
    }

    public void increaseCounter() {
        this.usedCounter++;
    }

    public void decreaseCounter() {
        if(this.usedCounter > 0) this.usedCounter--;
    }

    public String toString(){
        return "" + this.c;
    }
}
