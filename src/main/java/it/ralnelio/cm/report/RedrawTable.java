/*
 * Adapts a day's performances to the Table model: a localized title built from the day, the fixed
 * four-column header, and one RedrawTableRow per performance. setOrder sorts the row list in
 * place, and getRow assigns each row its displayed position when it is read. A caller that
 * switches orders therefore gets renumbered rows without rebuilding the table.
 */
package it.ralnelio.cm.report;

import com.google.common.collect.Lists;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.ooxml.Table;
import it.ralnelio.cm.util.ServiceUtil;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

final class RedrawTable implements Table {
	
	private String title;
	private List<String> descriptionLines;
	private final RedrawTableHeader header;
	private final List<RedrawTableRow> rows;
	
	public RedrawTable(Day day, List<Performance> performances, MessageSource messageSource) {
		Locale locale = LocaleContextHolder.getLocale();
		NumberFormat integerFormat = NumberFormat.getIntegerInstance(locale);
		
		title = ServiceUtil.fullDayName(day, messageSource.getMessage("ui.dayName", null, locale));
		
		header = new RedrawTableHeader(messageSource);
		rows = Lists.newArrayListWithExpectedSize(performances.size());

		for (Performance f : performances) {
			rows.add(new RedrawTableRow(f, integerFormat));
		}
	}
	
	/**
	 * The sort is in place and stable, so rows that tie under the new order keep the order left by
	 * the previous call. Any value not listed falls through to name order.
	 */
	public void setOrder(RedrawTableOrder order) {
		switch (order) {
		case SEAT:
			rows.sort(new RedrawTableRow.SeatComparator());
			break;
		case POINTS:
			rows.sort(new RedrawTableRow.PointsComparator());
			break;
		default:
		case NAME:
			rows.sort(new RedrawTableRow.NameComparator());
			break;
		}
	}

	@Override
	public String title() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public Collection<String> descriptionLines() {
		return descriptionLines;
	}

	public void setDescriptionLines(List<String> descriptionLines) {
		this.descriptionLines = descriptionLines;
	}

	@Override
	public Row header() {
		return header;
	}

	@Override
	public int numRows() {
		return rows.size();
	}

	@Override
	public Row getRow(int i) {
		// The position is written into the row on every read, so index 0 shows as 1. iterator()
		// returns the same rows without touching their numbers.
		RedrawTableRow row = rows.get(i);
		row.setNum(i + 1);
		return row;
	}

	@Override
	public Iterator<Row> iterator() {
		return new RowIterator();
	}
	
	private final class RowIterator implements Iterator<Row> {

		private int cursor = 0;
		
		@Override
		public boolean hasNext() {
			return cursor < rows.size();
		}

		@Override
		public Row next() {
			if (cursor < 0 || cursor >= rows.size()) {
				throw new NoSuchElementException();
			}
			
			return rows.get(cursor++);
		}
		
	}
}
