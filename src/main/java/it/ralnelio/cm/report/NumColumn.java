/*
 * A centered cell holding a row's displayed position. It is mutable so RedrawTable can renumber
 * rows after each re-sort.
 */
package it.ralnelio.cm.report;

import it.ralnelio.cm.ooxml.Table.Column;
import it.ralnelio.cm.ooxml.Table.ColumnAlignment;

final class NumColumn implements Column {

	private int num;
	
	public NumColumn(int num) {
		this.num = num;
	}
	
	@Override
	public String getContent() {
		return String.valueOf(num);
	}

	@Override
	public ColumnAlignment alignment() {
		return ColumnAlignment.CENTER;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
