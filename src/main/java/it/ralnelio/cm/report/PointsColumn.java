/*
 * A right-aligned cell that formats a point total with the given NumberFormat for display. It also
 * exposes the raw int, so sorting compares numbers rather than formatted text.
 */
package it.ralnelio.cm.report;

import it.ralnelio.cm.ooxml.Table.Column;
import it.ralnelio.cm.ooxml.Table.ColumnAlignment;

import java.text.NumberFormat;

final class PointsColumn implements Column {

	private final int points;
	private final NumberFormat numberFormat;
	
	public PointsColumn(int points, NumberFormat numberFormat) {
		this.points = points;
		this.numberFormat = numberFormat;
	}
	
	@Override
	public String getContent() {
		return numberFormat.format(points);
	}

	@Override
	public ColumnAlignment alignment() {
		return ColumnAlignment.RIGHT;
	}

	public int getPoints() {
		return points;
	}
}
