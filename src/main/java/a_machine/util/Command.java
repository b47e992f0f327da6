package a_machine.util;

/**
 * <p>This interface allows a command to be executed with history by
 * using the Command pattern.</p>
 */
public interface Command {

    /**
     * Must be able to run again after undo, because redo calls it.
     */
    public void execute();

    public void undo();

}
