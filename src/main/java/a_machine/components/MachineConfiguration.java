/*
 * Holds what a transition is matched on: a current state and the symbols under the tape heads,
 * with optional input and output head symbols. getConfigurationKey combines the head symbols into
 * one string. equals and hashCode compare only the state and the heads string. Symbol renames and
 * the usage counters work as they do for actions.
 */
package a_machine.components;

public class MachineConfiguration {

    private State currentState;

    /**
     * One character per tape, the symbol under that tape's head.
     */
    private String heads;

    private Character inputHead;

    private Character outputHead;

    public MachineConfiguration(State currentState, String heads) {
        this.currentState = currentState;
        this.heads = heads;
    }

    public MachineConfiguration(State currentState, String heads, Character inputHead,
                                Character outputHead) {
        this(currentState, heads);
        this.inputHead = inputHead;
        this.outputHead = outputHead;
    }

    public State getCurrentState() {
        return currentState;
    }

    public String getHeads() {
        return heads;
    }

    /* Getters for input and output heads */

    public Character getInputHead() {
        return inputHead;
    }

    public Character getOutputHead() {
        return outputHead;
    }

    void setCurrentState(State currentState) {
        this.currentState = currentState;
    }

    /* Setters */

    void setHeads(String heads) {
        this.heads = heads;
    }

    public void setInputHead(Character inputHead) {
        this.inputHead = inputHead;
    }

    public void setOutputHead(Character outputHead) {
        this.outputHead = outputHead;
    }

    String getConfigurationKey() {
        // With heads "ab", input x and output y the key is "xaby"; with neither extra head it is
        // just "ab".
        return inputHead == null && outputHead == null ? heads : inputHead + heads + outputHead;
    }

    /* Replaces a renamed alphabet symbol */

    void updateHeads(char oldChar, char newChar) {
        if (oldChar != newChar) {
            if (inputHead != null && inputHead == oldChar) {
                inputHead = newChar;
            }

            // Replaces every occurrence, so heads "aa" renamed from a to c becomes "cc".
            heads = heads.replace(oldChar, newChar);

            if (outputHead != null && outputHead == oldChar) {
                outputHead = newChar;
            }
        }
    }

    /* Usage counters of the states and symbols referenced by this configuration */

    void increaseCounters(Alphabet alphabet) {
        currentState.increaseCounter();

        if (inputHead != null) {
            alphabet.getChar(inputHead).increaseCounter();
        }

        if (outputHead != null) {
            alphabet.getChar(outputHead).increaseCounter();
        }

        // Each head symbol counts once per occurrence; decreaseCounters undoes the same steps and
        // must see the same symbols.
        for (int i = 0; i < heads.length(); i++) {
            alphabet.getChar(heads.charAt(i)).increaseCounter();
        }
    }

    void decreaseCounters(Alphabet alphabet) {
        currentState.decreaseCounter();

        if (inputHead != null) {
            alphabet.getChar(inputHead).decreaseCounter();
        }

        if (outputHead != null) {
            alphabet.getChar(outputHead).decreaseCounter();
        }

        for (int i = 0; i < heads.length(); i++) {
            alphabet.getChar(heads.charAt(i)).decreaseCounter();
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so configurations that differ only in input or output
        // head hash alike. State does not override hashCode, so the state part depends on object
        // identity.
        int result = currentState.hashCode();
        result = 31 * result + heads.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MachineConfiguration that = (MachineConfiguration) o;

        // State has no equals override, so two distinct State objects with the same name are not
        // equal here.
        return currentState.equals(that.currentState) && heads.equals(that.heads);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(inputHead == null ? currentState + " " :
            currentState + " " + inputHead + " ");

        for (int i = 0; i < heads.length(); i++) {
            sb.append(heads.charAt(i)).append(" ");
        }

        // Heads "ab" in state q0 give "q0 a b " and the trailing space is cut to "q0 a b"; with
        // output y the text is "q0 a b y".
        return outputHead == null ? sb.substring(0, sb.length() - 1) :
            sb.toString() + outputHead;
    }
}
