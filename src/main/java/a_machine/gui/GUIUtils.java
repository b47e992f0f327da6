package a_machine.gui;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;

/**
 * Sizes the columns of a table to their content.
 */
public class GUIUtils {

    /** Room for the padding of a cell around its text. */
    private static final double CELL_PADDING = 20;

    public static <S> void resizeAllColumns(TableView<S> table) {
        for (TableColumn<S, ?> column : table.getColumns()) {
            resizeColumn(table, column);
        }
    }

    /**
     * Sets the column as wide as the widest of its header and its cell texts.
     */
    public static <S> void resizeColumn(TableView<S> table, TableColumn<S, ?> column) {
        Text text = new Text(column.getText());
        double width = text.getLayoutBounds().getWidth();
        for (int i = 0; i < table.getItems().size(); i++) {
            Object data = column.getCellData(i);
            if (data != null) {
                text.setText(data.toString());
                width = Math.max(width, text.getLayoutBounds().getWidth());
            }
        }
        column.setPrefWidth(width + CELL_PADDING);
    }
}
