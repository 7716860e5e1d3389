/*
 * Writes one report document per redraw ordering for a day. A single RedrawTable is built from the
 * performances. For each RedrawTableOrder the table is re-sorted, given a one-line description,
 * and passed to Document.createWithTable with a file URI derived from the destination. Texts, the
 * date pattern and the page style all come from the message source, in the locale that
 * LocaleContextHolder holds for the current thread.
 */
package it.ralnelio.cm.report;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.ooxml.Document;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class DocumentExporter {

	@Resource(name="messageSource")
	private MessageSource messageSource;

	public void createRedrawDocument(URI destUri, Day day,
			List<Performance> performances) throws IOException {

		Locale locale = LocaleContextHolder.getLocale();

		// get formatting data
		DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(
				messageSource.getMessage("report.style.dateTime", null, locale));
		String pageStyle = messageSource.getMessage("report.style.page",
				null, locale);

		// create table for redraws
		RedrawTable redrawTable = new RedrawTable(day, performances,
				messageSource);

		// The same table object is reused on every pass. Each pass replaces its order and
		// description, and only the relative order of tied rows carries over from the previous
		// pass.
		for (RedrawTableOrder order : RedrawTableOrder.values()) {
			redrawTable.setOrder(order);

			String description = String.format("%s %s",
					messageSource.getMessage("report.headerRedraw", null, locale),
					messageSource.getMessage(order.getMessageKey(), null, locale));

			redrawTable.setDescriptionLines(Collections.singletonList(description));

			// get path
			URI fileUri = fileUriWithOrder(destUri, order);
			Document.createWithTable(fileUri, redrawTable, dateTimeFormatter, pageStyle);
		}
	}

	/**
	 * Inserts the order's localized label before the extension and keeps the same directory. For
	 * example, /out/day.docx becomes /out/day X.docx, where X is the text for the order's key.
	 */
	private URI fileUriWithOrder(URI destUri, RedrawTableOrder order) {
		Locale locale = LocaleContextHolder.getLocale();

		Path destPath = Paths.get(destUri);

		String fileName = destPath.getFileName().toString();

		int dotIndex = fileName.lastIndexOf('.');
		String fileNameWithoutExt = dotIndex > -1
				? fileName.substring(0, dotIndex)
				: fileName;
		String fileExt = dotIndex > -1 ? fileName.substring(dotIndex + 1) : "";

		String extendedFileName = String.format("%s %s.%s", fileNameWithoutExt,
				messageSource.getMessage(order.getMessageKey(), null, locale),
				fileExt);

		return destPath.getParent().resolve(extendedFileName).toUri();
	}
}
