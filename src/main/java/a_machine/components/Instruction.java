/*
 * Pairs a MachineConfiguration, the state and the symbol read on each tape, with a MachineAction,
 * which is either a next state with symbols to write and moves, or a call of an external machine
 * given by path. The per-tape accessors index these strings by character position, so position i
 * of heads, write symbols and directions all refer to the same tape. The description starts empty
 * and the id at -1, and both are set afterwards. InstructionsSet files each instruction under its
 * state and the configuration's key.
 */
package a_machine.components;

public class Instruction {
    private MachineConfiguration configuration;
    private MachineAction action;
    private String description;
    private int id;

    public Instruction(MachineConfiguration configuration, MachineAction action) {
        this.configuration = configuration;
        this.action = action;
        this.description = "";
        this.id = -1;
    }

    public Instruction(State currentState, String heads, State nextState, String writeChars, String directions) {
        this.configuration = new MachineConfiguration(currentState, heads);
        this.action = new MachineAction(nextState, writeChars, directions);
        this.description = "";
        this.id = -1;
    }

    public Instruction(State currentState, String heads, State nextState, String externalMachinePath) {
        this.configuration = new MachineConfiguration(currentState, heads);
        this.action = new MachineAction(nextState, externalMachinePath);
        this.description = "";
        this.id = -1;
    }

    public MachineConfiguration getConfiguration() {
        return this.configuration;
    }

    public MachineAction getAction() {
        return this.action;
    }


    public String getDescription() {
        return this.description;
    }

    public State getCurrentState() {
        return this.configuration.getCurrentState();
    }

    String getHeads() {
        return this.configuration.getHeads();
    }

    public char getHead(int index) {
        // The index must be below the length of the heads string, or charAt throws.
        return this.configuration.getHeads().charAt(index);
    }

    public State getNextState() {
        return this.action.getNextState();
    }

    public char getWriteChar(int index) {
        return this.action.getWriteChars().charAt(index);
    }

    public char getDirection(int index) {
        return this.action.getDirections().charAt(index);
    }

    public String getExternalMachineName() {
        return this.action.getExternalMachineName();
    }
    public String getExternalMachinePath() {
        return this.action.getExternalMachinePath();
    }

    public int getId() {
        return this.id;
    }

    public void setAction(MachineAction action) {
        this.action = action;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String toString() {
        // An action with no external path is a plain step and is joined with "->"; one with a path
        // is an external call and is joined with "=>".
        return this.action.getExternalMachinePath() == null ? this.configuration.toString() + " -> " + this.action.toString() : this.configuration.toString() + " => " + this.action.toString();
    }

    public String toStringFile() {
        if(this.action.getExternalMachinePath() == null){
            return this.configuration.toString() + " -> " + this.action.toStringFile();
        } else {
            StringBuilder sb = new StringBuilder();
            // Appends "key:value, " for each tapes mapper pair; the final substring cuts the
            // trailing comma and space, so a mapper pairing 0 with 1 ends the line with " {0:1}".
            this.action.getTapesMapper().forEach((key, value) -> sb.append(key).append(":").append(value).append(", "));
            return this.configuration.toString() + " => " + this.action.toStringFile() + " {" + sb.toString().substring(0, sb.length() -2) + "}";
        }
    }
}
