/*
 * A centered cell that shows a seat as table-position, so table 3 and position 2 give 3-2. A zero
 * or negative part prints as blank, so 0 and 0 give a lone dash. The raw ints are kept for
 * sorting.
 */
package it.ralnelio.cm.report;

import it.ralnelio.cm.ooxml.Table.Column;
import it.ralnelio.cm.ooxml.Table.ColumnAlignment;

final class SeatColumn implements Column {

	private final int table;
	private final int position;
	
	public SeatColumn(int table, int position) {
		this.table = table;
		this.position = position;
	}
	
	@Override
	public String getContent() {
		return String.format("%s-%s",
				table > 0 ? table : "",
				position > 0 ? position : "");
	}

	@Override
	public ColumnAlignment alignment() {
		return ColumnAlignment.CENTER;
	}

	public int getTable() {
		return table;
	}
	
	public int getPosition() {
		return position;
	}
}
