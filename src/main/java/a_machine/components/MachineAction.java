/*
 * Describes one transition result of a multi-tape machine: the next state, plus either a symbol to
 * write and a move for each tape, or the path of another machine to call with a mapping between
 * tape names. The optional input and output fields carry a write symbol and a direction for
 * separate input and output tapes, beside the per-tape strings. Symbol renames go through
 * updateWriteChars. increaseCounters and decreaseCounters add or remove this action's references
 * to states and alphabet symbols. toString gives a display form and toStringFile a form where the
 * called machine is written as an absolute path.
 */
package a_machine.components;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;

public class MachineAction {
    private State nextState;

    /**
     * Holds one symbol per tape, read position by position together with directions; toString
     * pairs writeChars.charAt(i) with directions.charAt(i).
     */
    private String writeChars;

    private String directions;

    private Character inputWriteChar;

    private Character outputWriteChar;

    private Character inputDirection;

    private Character outputDirection;

    private Path externalMachinePath;

    /**
     * Maps tape names for a called external machine; insertion order is kept by LinkedHashMap.
     */
    private LinkedHashMap<String, String> tapesMapper;

    public MachineAction(State nextState, String writeChars, String directions) {
        this.nextState = nextState;
        this.writeChars = writeChars;
        this.directions = directions;
    }

    public MachineAction(State nextState, String writeChars, String directions,
                         Character inputWriteChar, Character outputWriteChar, Character inputDirection,
                         Character outputDirection) {
        this(nextState, writeChars, directions);
        this.inputWriteChar = inputWriteChar;
        this.outputWriteChar = outputWriteChar;
        this.inputDirection = inputDirection;
        this.outputDirection = outputDirection;
    }

    /**
     * tapesMapper is created only by this constructor; with the other two constructors it stays
     * null and writeChars stays null. Paths.get keeps a relative path relative.
     */
    public MachineAction(State nextState, String externalMachinePath) {
        this.nextState = nextState;
        this.externalMachinePath = Paths.get(externalMachinePath);
        tapesMapper = new LinkedHashMap<>();
    }

    public State getNextState() {
        return nextState;
    }

    public String getWriteChars() {
        return writeChars;
    }

    public String getDirections() {
        return directions;
    }

    /* Getters for input and output tapes */

    public Character getInputWriteChar() {
        return inputWriteChar;
    }

    public Character getOutputWriteChar() {
        return outputWriteChar;
    }

    public Character getInputDirection() {
        return inputDirection;
    }

    public Character getOutputDirection() {
        return outputDirection;
    }

    /* Getters for External Machines */

    public LinkedHashMap<String, String> getTapesMapper() {
        return tapesMapper;
    }

    public String getExternalMachineName() {
        // Gives only the last path component, so "machines/sub.tm" yields "sub.tm".
        return externalMachinePath == null ? null : externalMachinePath.getFileName().toString();
    }

    public String getExternalMachinePath() {
        return externalMachinePath == null ? null : externalMachinePath.toString();
    }

    /* Setters */

    public void setNextState(State nextState) {
        this.nextState = nextState;
    }

    void setWriteChars(String writeChars) {
        this.writeChars = writeChars;
    }

    void setDirections(String directions) {
        this.directions = directions;
    }

    public void setInputWriteChar(Character inputWriteChar) {
        this.inputWriteChar = inputWriteChar;
    }

    public void setOutputWriteChar(Character outputWriteChar) {
        this.outputWriteChar = outputWriteChar;
    }

    /* Replaces a renamed alphabet symbol */

    void updateWriteChars(char oldChar, char newChar) {
        // Renaming a symbol to itself changes nothing, so the whole update is skipped.
        if (oldChar != newChar) {
            if (inputWriteChar != null && inputWriteChar == oldChar) {
                inputWriteChar = newChar;
            }

            // An action that calls an external machine has no writeChars.
            if (writeChars != null) {
                // String.replace swaps every occurrence, so "aba" with a renamed to c becomes
                // "cbc"; directions are left as they are.
                writeChars = writeChars.replace(oldChar, newChar);
            }

            if (outputWriteChar != null && outputWriteChar == oldChar) {
                outputWriteChar = newChar;
            }
        }
    }

    /* Usage counters of the states and symbols referenced by this action */

    void increaseCounters(Alphabet alphabet) {
        // Each occurrence counts separately, so writeChars "aa" raises the count of a by two.
        // decreaseCounters must later see the same symbols as this call, or the counts no longer
        // match the references.
        nextState.increaseCounter();

        if (inputWriteChar != null) {
            alphabet.getChar(inputWriteChar).increaseCounter();
        }

        if (outputWriteChar != null) {
            alphabet.getChar(outputWriteChar).increaseCounter();
        }

        if (writeChars != null) {
            for (int i = 0; i < writeChars.length(); i++) {
                alphabet.getChar(writeChars.charAt(i)).increaseCounter();
            }
        }
    }

    void decreaseCounters(Alphabet alphabet) {
        // Mirrors increaseCounters one step for one step. The state counter never drops below
        // zero, as State.decreaseCounter shows.
        nextState.decreaseCounter();

        if (inputWriteChar != null) {
            alphabet.getChar(inputWriteChar).decreaseCounter();
        }

        if (outputWriteChar != null) {
            alphabet.getChar(outputWriteChar).decreaseCounter();
        }

        if (writeChars != null) {
            for (int i = 0; i < writeChars.length(); i++) {
                alphabet.getChar(writeChars.charAt(i)).decreaseCounter();
            }
        }
    }

    /* Helper Setters for External Machines */

    public void setTapesMapper(LinkedHashMap<String, String> tapesMapper) {
        // A null argument empties the current map instead of replacing it, so the action keeps a
        // non-null map.
        if (tapesMapper != null) {
            this.tapesMapper = tapesMapper;
        } else {
            this.tapesMapper.clear();
        }
    }

    public void setInputDirection(Character inputDirection) {
        this.inputDirection = inputDirection;
    }

    public void setOutputDirection(Character outputDirection) {
        this.outputDirection = outputDirection;
    }

    public String getTape(String key) {
        return tapesMapper.get(key);
    }

    public void mapTape(String key, String value) {
        // Both branches leave key mapped to value; replace is used only when a non-null value is
        // already present.
        if (tapesMapper.get(key) == null) {
            tapesMapper.put(key, value);
        } else {
            tapesMapper.replace(key, value);
        }
    }

    @Override
    public String toString() {
        // With no input tape the text starts "next "; otherwise it starts "next in dir, ".
        StringBuilder sb = new StringBuilder(inputWriteChar == null && inputDirection ==
            null ? nextState + " " : nextState + " " + inputWriteChar + " " + inputDirection + ", ");

        if (externalMachinePath == null) {
            for (int i = 0; i < writeChars.length(); i++) {
                sb.append(writeChars.charAt(i)).append(" ").append(directions.charAt(i)).append(", ");
            }

            // Each tape adds "w d, ", so with state q1, writeChars "ab" and directions "RL" the
            // text is "q1 a R, b L, ". Without output fields the last two characters are cut,
            // giving "q1 a R, b L"; with output x R the result is "q1 a R, b L, x R".
            return outputWriteChar == null && outputDirection == null ?
                sb.substring(0, sb.length() - 2) : sb.toString() + outputWriteChar + " " +
                    outputDirection;
        }

        return sb.toString() + externalMachinePath.getFileName().toString();
    }

    String toStringFile() {
        StringBuilder sb = new StringBuilder(inputWriteChar == null && inputDirection ==
            null ? nextState + " " : nextState + " " + inputWriteChar + " " + inputDirection + ", ");

        if (externalMachinePath == null) {
            for (int i = 0; i < writeChars.length(); i++) {
                sb.append(writeChars.charAt(i)).append(" ").append(directions.charAt(i)).append(", ");
            }

            return outputWriteChar == null && outputDirection == null ?
                sb.substring(0, sb.length() - 2) : sb.toString() + outputWriteChar + " " +
                    outputDirection;
        }

        // Same layout as toString, except that the called machine is written as its absolute path,
        // resolved against the working directory when it was stored as relative.
        return sb.toString() + externalMachinePath.toAbsolutePath().toString();
    }
}
