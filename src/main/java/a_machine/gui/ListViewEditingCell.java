package a_machine.gui;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

/**
 * Base of the list cells that can be edited, either in place through a text field or through a
 * dialog. Subclasses build the editor in createEditControl, apply the edit in editSelectedCell and
 * give the text shown in getString.
 */
public abstract class ListViewEditingCell<T> extends ListCell<T> {

    protected ListView<T> listView;

    protected TextField textField;

    /** The item being edited, set by editSelectedCell. */
    protected T selectedCell;

    public ListViewEditingCell(ListView<T> listView) {
        this.listView = listView;
    }

    /**
     * Edits in place: the text field that createEditControl builds replaces the text of the cell.
     */
    protected void defaultStartEdit() {
        if (!isEmpty()) {
            super.startEdit();
            if (isEditing()) {
                createEditControl();
                setText(null);
                setGraphic(textField);
                textField.requestFocus();
                textField.selectAll();
            }
        }
    }

    /**
     * Edits through the dialog that createEditControl opens; the cell keeps its text.
     */
    protected void popupStartEdit() {
        if (!isEmpty()) {
            super.startEdit();
            if (isEditing()) {
                createEditControl();
            }
        }
    }

    /**
     * A text field holding the text of the cell. Enter commits it through editSelectedCell, unless
     * a key handler of the subclass consumes the key.
     */
    protected TextField defaultTextField() {
        TextField field = new TextField(getString());
        field.setOnAction(event -> editSelectedCell());
        return field;
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getString());
        setGraphic(null);
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing() && textField != null) {
            textField.setText(getString());
            setText(null);
            setGraphic(textField);
        } else {
            setText(getString());
            setGraphic(null);
        }
    }

    public abstract void createEditControl();

    public abstract void editSelectedCell();

    public abstract String getString();
}
