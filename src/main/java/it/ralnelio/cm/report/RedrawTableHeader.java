/*
 * The fixed header row for the redraw table, with position, name, seat and chips cells in the same
 * column order as RedrawTableRow. Each label is looked up from the message source whenever that
 * cell's content is read. The lookup uses the locale captured when the header was built, so the
 * header stays in that locale even if the thread's locale changes later.
 */
package it.ralnelio.cm.report;

import com.google.common.collect.Lists;

import it.ralnelio.cm.ooxml.Table.Column;
import it.ralnelio.cm.ooxml.Table.ColumnAlignment;
import it.ralnelio.cm.ooxml.Table.Row;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

final class RedrawTableHeader implements Row {
	
	private final List<Column> columns;

	public RedrawTableHeader(MessageSource messageSource) {
		Locale locale = LocaleContextHolder.getLocale();
		
		columns = Lists.newArrayList();
		columns.add(new Column() {

			@Override
			public String getContent() {
				return messageSource.getMessage("report.headerPos", null, locale);
			}

			@Override
			public ColumnAlignment alignment() {
				return ColumnAlignment.CENTER;
			}});
		// The name header is a lambda, so it takes the Column interface's default alignment. The
		// other three cells set their own alignment.
		columns.add((Column) () -> 
		{
			return messageSource.getMessage("report.headerName", null, locale);
		});
		columns.add(new Column() {

			@Override
			public String getContent() {
				return messageSource.getMessage("report.headerSeat", null, locale);
			}

			@Override
			public ColumnAlignment alignment() {
				return ColumnAlignment.CENTER;
			}});
		columns.add(new Column() {

			@Override
			public String getContent() {
				return messageSource.getMessage("report.headerChips", null, locale);
			}

			@Override
			public ColumnAlignment alignment() {
				return ColumnAlignment.RIGHT;
			}});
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
		return new ColumnNameIterator();
	}


	/**
	 * Walks the columns in index order. Calling next past the end throws NoSuchElementException,
	 * as Iterator requires.
	 */
	private final class ColumnNameIterator implements Iterator<Column> {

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
}
