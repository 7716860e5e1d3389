package it.ralnelio.cm.ooxml;

import java.util.Collection;
import java.util.Collections;

public interface Table extends Iterable<Table.Row> {

    //Used for title header of the document
    String title();

    //Used for description or just header of the table
    default Collection<String> descriptionLines() {
        return Collections.emptyList();
    }

    //Used for header column
    default Row header() {
        // No header by default; Document then sizes the columns from the first row.
        return null;
    }

    int numRows();

    Row getRow(int i);

    interface Row extends Iterable<Column> {
        int numColumns();

        Column getColumn(int i);

    }

    interface Column {
        String getContent();

        default ColumnAlignment alignment() {
            // Cells are left-aligned unless overridden.
            return ColumnAlignment.LEFT;
        }
    }

    enum ColumnAlignment {
        LEFT, CENTER, RIGHT
    }
}
