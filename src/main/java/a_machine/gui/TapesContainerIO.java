package a_machine.gui;

import a_machine.TuringMachineIO;
import a_machine.components.Instruction;
import a_machine.util.Translations;

import java.util.ArrayList;
import java.util.Map;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class TapesContainerIO extends TapesContainer {

    private TapeView inputTapeView;
    private TapeView outputTapeView;
    private GridPane inputGridPane;
    private GridPane outputGridPane;

    /**
     * Repeats the base setup because the implicit base constructor sets nothing. The input and
     * output views must exist before initGraphics, since initTapeViewsVBox places them. The cast
     * requires gui.getMachine() to return a TuringMachineIO.
     */
    TapesContainerIO(TuringMachineGUI gui)
    {
        tapeViews = new ArrayList<>();
        this.gui = gui;
        machine = gui.getMachine();
        inputTapeView = new TapeView(machine, ((TuringMachineIO)machine).getInputTape(), this);
        outputTapeView = new TapeView(machine, ((TuringMachineIO)machine).getOutputTape(), this);
        initGraphics();
    }

    public TapeView getInputTapeView() {
        return inputTapeView;
    }

    public TapeView getOutputTapeView() {
        return outputTapeView;
    }

    @Override
    protected void initTapeViewsVBox()
    {
        tapeViewsVBox = new VBox(8);
        tapeViewsVBox.setPadding(new Insets(8,0,8,0));

        inputGridPane = new GridPane();
        outputGridPane = new GridPane();
        inputGridPane.setHgap(15);
        outputGridPane.setHgap(15);

        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        ColumnConstraints col3 = new ColumnConstraints(); //for I and O labels, centered horizontally
        col1.setPercentWidth(92);
        col2.setPrefWidth(20);
        col2.setMinWidth(20);
        col3.setPrefWidth(20);
        col3.setMinWidth(20);
        col3.setHalignment(HPos.CENTER);
        inputGridPane.getColumnConstraints().addAll(col1, col2, col2, col3);
        outputGridPane.getColumnConstraints().addAll(col1, col2, col2, col3);

        Label inputLabel = new Label(" I");
        Label outputLabel = new Label(" O");
        inputLabel.setFont(Font.font(15));
        outputLabel.setFont(Font.font(15));
        inputLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        outputLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        inputLabel.setTooltip(new Tooltip(Translations.get(Translations.INPUT_TAPE_TOOLTIP)));
        outputLabel.setTooltip(new Tooltip(Translations.get(Translations.OUTPUT_TAPE_TOOLTIP)));

        inputGridPane.add(inputTapeView.getTapeView(), 0, 0);
        inputGridPane.add(inputTapeView.getReset(), 1, 0);
        inputGridPane.add(inputTapeView.getEdit(), 2, 0);
        inputGridPane.add(inputLabel, 3, 0);

        outputGridPane.add(outputTapeView.getTapeView(), 0, 0);
        outputGridPane.add(outputTapeView.getReset(), 1, 0);
        outputGridPane.add(outputTapeView.getEdit(), 2, 0);
        outputGridPane.add(outputLabel, 3, 0);

        // The ordinary tapes go through the overridden addTapeView.
        for(int i = 0; i < machine.getTapes().size(); i++)
            addTapeView(i);
    }

    @Override
    protected void initMainPane()
    {
        // The base builds the state label and centers tapeViewsVBox. This replaces the center with
        // a box holding the input row, the ordinary rows and the output row, in that order. The
        // margin is set again because margins are attached to the child node, and the new node has
        // none.
        super.initMainPane();
        VBox tapeViewsVBoxIO = new VBox();
        tapeViewsVBoxIO.getChildren().addAll(inputGridPane, tapeViewsVBox, outputGridPane);
        mainPane.setCenter(tapeViewsVBoxIO);
        BorderPane.setMargin(mainPane.getCenter(), new Insets(0, 10, 20, 20));
    }

    /**
     * Same as the base version, except the remove button is never disabled for a single ordinary
     * tape.
     */
    @Override
    protected void addTapeView(int index)
    {
        TapeView tapeView = new TapeView(machine, machine.getTapes().get(index), this);

        GridPane pane = initTapeViewGridPane(tapeView);

        tapeViews.add(tapeView);
        tapeViewsVBox.getChildren().add(pane);
    }

    /**
     * Same steps as the base version, but the first row's remove button is left unchanged.
     */
    @Override
    public void addAndRefresh(GridPane pane, TapeView tapeView, int tapeIndex, Map<Instruction, String> map)
    {
        machine.getTapes().add(tapeIndex, tapeView.getTape());
        tapeViews.add(tapeIndex, tapeView);
        tapeViewsVBox.getChildren().add(tapeIndex, pane);
        if(map == null)
            machine.getInstructionsSet().refreshCharacters();
        else
            machine.getInstructionsSet().refreshCharacters(map, tapeIndex);
        gui.getInstructionsView().getInstructionsView().refresh();
        if(stateHeadsLabel != null)
            updateStateHeadsLabel();
    }

    /**
     * Same steps as the base version, with no adjustment of the remaining remove buttons.
     */
    @Override
    public void deleteAndRefresh(GridPane pane, TapeView tapeView)
    {
        machine.getInstructionsSet().refreshCharacters(tapeViews.indexOf(tapeView));
        gui.getInstructionsView().getInstructionsView().refresh();
        tapeViewsVBox.getChildren().remove(pane);
        tapeViews.remove(tapeView);
        machine.getTapes().remove(tapeView.getTape());
        updateStateHeadsLabel();
    }

    /**
     * The order is input, ordinary tapes, output. Input x, ordinary a and b, and output y give "x
     * a b y". With no ordinary tapes, "x " is cut to "x" and " y" is appended, giving "x y".
     */
    @Override
    public String getHeads()
    {
        StringBuilder sb = new StringBuilder(inputTapeView.getTape().getHead().getElement() + " ");

        for(TapeView tapeView : tapeViews)
            sb.append(tapeView.getTape().getHead().getElement()).append(" ");

        return sb.substring(0, sb.length()-1) + " " + outputTapeView.getTape().getHead().getElement();
    }

    @Override
    protected void updateHeads()
    {
        // The base call handles the ordinary tapes; the fixed input and output tapes are updated
        // here.
        super.updateHeads();
        inputTapeView.getTape().setHead(inputTapeView.getTapeView().getSelectionModel().getSelectedItem());
        outputTapeView.getTape().setHead(outputTapeView.getTapeView().getSelectionModel().getSelectedItem());
    }

    @Override
    public void updateStateHeadsLabel()
    {
        stateHeadsLabel.setText(machine.getCurrentState().getState() + " " + getHeads());
    }
}
