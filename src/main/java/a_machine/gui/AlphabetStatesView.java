/*
 * Builds the sidebar by stacking the alphabet pane above the states pane in a vertical split pane,
 * and passes freeze and restore calls on to both panes so they are locked and unlocked together.
 */
package a_machine.gui;

import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;

class AlphabetStatesView {
    private SplitPane alphabetAndStates;
    private AlphabetPane alphabetPane;
    private StatesPane statesPane;

    AlphabetStatesView(TuringMachineGUI gui) {
        alphabetPane = new AlphabetPane(gui);
        statesPane = new StatesPane(gui);

        alphabetAndStates = new SplitPane(alphabetPane.getAlphabetPane(), statesPane.getStatesPane());
        alphabetAndStates.setOrientation(Orientation.VERTICAL);
        // The sidebar starts at its minimum width of 100 pixels and can be dragged out to at most
        // 200.
        alphabetAndStates.setPrefWidth(100.0);
        alphabetAndStates.setMinWidth(100.0);
        alphabetAndStates.setMaxWidth(200.0);
    }

    SplitPane getAlphabetAndStates() {
        return alphabetAndStates;
    }

    AlphabetPane getAlphabetPane() {
        return alphabetPane;
    }

    StatesPane getStatesPane() {
        return statesPane;
    }

    void freeze() {
        alphabetPane.freeze();
        statesPane.freeze();
    }

    void restore() {
        alphabetPane.restore();
        statesPane.restore();
    }
}
