package a_machine.gui;

import a_machine.components.Instruction;

import javafx.scene.control.TableCell;

/**
 * Base of the cells of the instructions table. Starting an edit on a non-empty cell calls
 * createEditControl, which opens the editor; the cell shows getString.
 */
public abstract class TableViewEditingCell<T> extends TableCell<Instruction, T> {

    @Override
    public void startEdit() {
        if (!isEmpty()) {
            super.startEdit();
            if (isEditing()) {
                createEditControl();
            }
        }
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty ? null : getString());
        setGraphic(null);
    }

    public abstract void createEditControl();

    public abstract String getString();
}
