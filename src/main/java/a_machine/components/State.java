package a_machine.components;

/**
 * The class represents a State object. The class implements the {@link Comparable} interface
 * in order to be able to sort a list of states.
 *
 * <p>The class holds String object (name) for the state and an optional description field. It uses
 * a boolean value in order to know if the state is final or not. Each state also has a counter to
 * know if the state is used or not.</p>
 */
public class State implements Comparable<State> {
    /**
     * String name of the state.
     */
    private String state;

    /**
     * Optional description of the state.
     */
    private String description;

    /**
     * Boolean flag for final state.
     */
    private boolean isFinal;

    /**
     * The counter of the state. The counter increases or decreases when the state is used or
     * unused.
     */
    private int usedCounter;

    /**
     * Default constructor. Gets the name of the state and the flag for final state and set them.
     * Init the description string to empty string and the counter to 0.
     *
     * @param state The state string name.
     * @param isFinal The flag of the state (final or not).
     */
    public State(String state, boolean isFinal) {
        // The description starts empty rather than null.
        this.state = state;
        this.isFinal = isFinal;
        this.description = "";
        this.usedCounter = 0;
    }

    /**
     * String getter of the state name.
     *
     * @return String representation of the state.
     */
    public String getState() {
        return state;
    }

    /**
     * Boolean getter of the state flag.
     *
     * @return State isFinal flag.
     */
    public boolean isFinal() {
        return isFinal;
    }

    /**
     * String getter of the state description.
     *
     * @return String representation of the state description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Int getter of the state counter.
     *
     * @return The state counter.
     */
    public int getUsedCounter() {
        return usedCounter;
    }

    /**
     * Setter of the state name. Sets the string name of the state object.
     *
     * @param state Updated name for the state.
     */
    public void setState(String state) {
        // StateSet keys states by name, so a rename also needs StateSet.updateKey with the old
        // name to keep lookups by name working.
        this.state = state;
    }

    /**
     * Setter of the state flag. Sets the state flag.
     *
     * @param aFinal Updated flag of the state.
     */
    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    /**
     * Setter of the state description. Sets the description of the state.
     *
     * @param description Updated description of the state.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The function increases the counter of the state.
     */
    public void increaseCounter() {
        usedCounter++;
    }

    /**
     * The function decreases the counter of the state, never below zero.
     */
    public void decreaseCounter() {
        // The floor at zero keeps extra decreases from making the counter negative. A later
        // increase then counts up from zero.
        if (usedCounter > 0) {
            usedCounter--;
        }
    }

    /**
     * This function is overriding the toString() function of {@link Object}.
     *
     * @return The name of the state.
     */
    @Override
    public String toString() {
        return state;
    }

    /**
     * This function implements {@link Comparable#compareTo(Object)} for the States class.
     * Each states has two different types: Final and non-final. The algorithm checks
     * if the <code>this</code> has the same type as the other state. If it is, it
     * does compare by ABC's order, otherwise it uses the property of the non-final state is
     * always less then the final state.
     *
     * @param other Other state from the list.
     * @return Integer value that tells whether <code>this</code> if less, equal or more
     * then <code>other</code>.
     */
    @Override
    public int compareTo(State other) {
        // Non-final states sort before final ones. Within a group, names use String.compareTo,
        // which is case-sensitive and character by character, so "B" comes before "a" and "q10"
        // before "q2". Two states with the same name and flag compare as 0.
        if (this.isFinal == other.isFinal) {
            return this.state.compareTo(other.state);
        }

        return this.isFinal ? 1 : -1;
    }
}
