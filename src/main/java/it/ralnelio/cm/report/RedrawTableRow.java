/*
 * One report row built from a Performance, with position, player name, seat and points cells at
 * fixed indexes 0 to 3. The position starts at 0 and RedrawTable sets it later through setNum. The
 * nested comparators read cells back by index and cast them to their concrete types, so the
 * constructor's cell order and the index constants must stay in step.
 */
package it.ralnelio.cm.report;

import com.google.common.collect.Lists;

import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.ooxml.Table.Column;
import it.ralnelio.cm.ooxml.Table.Row;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class RedrawTableRow implements Row {
	
	private static final int NAME_CELL_INDEX = 1;
	private static final int SEAT_CELL_INDEX = 2;
	private static final int POINTS_CELL_INDEX = 3;
	
	private final List<Column> columns = Lists.newArrayList();

	public RedrawTableRow(Performance perf, NumberFormat numberFormat) {
		columns.add(new NumColumn(0));
		columns.add(createNameColumn(perf));
		columns.add(createSeatColumn(perf));
		columns.add(new PointsColumn(perf.getPoints(), numberFormat));
	}
	
	/**
	 * Called by RedrawTable.getRow with the 1-based position the row currently occupies.
	 */
	public void setNum(int num) {
		NumColumn numCell = (NumColumn) columns.get(0);
		if (numCell != null) {
			numCell.setNum(num);
		}
	}

	@Override
	public int numColumns() {
		return columns.size();
	}

	@Override
	public Column getColumn(int i) {
		return columns.get(i);
	}
	
	@Override
	public Iterator<Column> iterator() {
		return new ColumnIterator();
	}
	
	/**
	 * Uses only the first registration's player. A missing list, an empty list, a null
	 * registration or a null player all yield a name cell with both parts empty.
	 */
	private Column createNameColumn(Performance perf) {
		List<Registration> regs = perf.getRegistrations();
		
		if (regs != null && !regs.isEmpty()) {
			Registration r = regs.get(0);
			
			if (r != null) {
				Player p = r.getPlayer();
				
				if (p != null) {
					return new NameColumn(p.getFirstName(), p.getLastName());
				}
			}
		}
		
		return new NameColumn("", "");
	}
	
	/**
	 * A performance without a seat gets table and position 0. SeatColumn shows this as a lone
	 * dash, and it sorts ahead of any positive table number.
	 */
	private Column createSeatColumn(Performance perf) {
		Seat s = perf.getSeat();
		
		if (s != null) {
			return new SeatColumn(
					s.getPk().getTable(),
					s.getPk().getPosition());
		}
		
		return new SeatColumn(0, 0);
	}
	
	private final class ColumnIterator implements Iterator<Column> {

		private int cursor = 0;
		
		@Override
		public boolean hasNext() {
			return cursor < columns.size();
		}

		@Override
		public Column next() {
			if (cursor < 0 || cursor >= columns.size()) {
				throw new NoSuchElementException();
			}
			
			return columns.get(cursor++);
		}

	}
	
	/**
	 * Orders by last name, then by first name, using case-sensitive String comparison.
	 */
	static class NameComparator implements Comparator<RedrawTableRow> {
		@Override
		public int compare(RedrawTableRow a, RedrawTableRow b) {
			
			NameColumn ca = (NameColumn) a.getColumn(NAME_CELL_INDEX);
			NameColumn cb = (NameColumn) b.getColumn(NAME_CELL_INDEX);
			
			if (ca != null && cb != null) {
				int i = ca.getLastName().compareTo(cb.getLastName());
				
				if (i != 0) {
					return i;
				}
				
				return ca.getFirstName().compareTo(cb.getFirstName());
			} else if (ca == null && cb != null) {
				return 1;
			} else if (ca != null) {
				return -1;
			}
			
			return 0;
		}
	}
	
	/**
	 * Orders by table number, then by position within the table, both ascending. For example, 2-4
	 * comes before 3-1.
	 */
	static class SeatComparator implements Comparator<RedrawTableRow> {
		@Override
		public int compare(RedrawTableRow a, RedrawTableRow b) {
			
			SeatColumn ca = (SeatColumn) a.getColumn(SEAT_CELL_INDEX);
			SeatColumn cb = (SeatColumn) b.getColumn(SEAT_CELL_INDEX);
			
			if (ca != null && cb != null) {
				int i = ca.getTable() - cb.getTable();
				
				if (i != 0) {
					return i;
				}
				
				return ca.getPosition() - cb.getPosition();
			} else if (ca == null && cb != null) {
				return 1;
			} else if (ca != null) {
				return -1;
			}
			
			return 0;
		}
	}
	
	/**
	 * Puts the highest points first: the arguments to Integer.compare are swapped, so 500 sorts
	 * ahead of 300.
	 */
	static class PointsComparator implements Comparator<RedrawTableRow> {
		@Override
		public int compare(RedrawTableRow a, RedrawTableRow b) {
			
			PointsColumn ca = (PointsColumn) a.getColumn(POINTS_CELL_INDEX);
			PointsColumn cb = (PointsColumn) b.getColumn(POINTS_CELL_INDEX);
			
			if (ca != null && cb != null) {
				return Integer.compare(cb.getPoints(), ca.getPoints());
			} else if (ca == null && cb != null) {
				return 1;
			} else if (ca != null) {
				return -1;
			}
			
			return 0;
		}
	}
}
