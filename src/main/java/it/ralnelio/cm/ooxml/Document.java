/*
 * Builds a Word document with Apache POI from a Table and writes it to a file URI. createWithTable
 * is the only entry point. It first sets up the page headers and footers, then adds a centred
 * title with its description lines, and then a full-width grid with an optional bold header row.
 * Every piece of text passes through setParagraph for alignment and spacing, and through
 * createText for one formatted run.
 */
package it.ralnelio.cm.ooxml;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

public class Document
{
    /**
     * Used for the top and bottom cell margins, and also as the spacing after each table cell
     * paragraph.
     */
    private static final int BASE_MARGIN = 50;
    /**
     * Used for the left and right cell margins, so cell text sits further from the side borders
     * than from the top and bottom.
     */
    private static final int LARGE_MARGIN = 100;
    private static final int BASE_FONT_SIZE = 14;
    private static final int HEAD_FONT_SIZE = 20;
    private static final String FULL_WIDTH = "100%";

    public static void createWithTable(final URI dest, final Table data, final DateTimeFormatter dateTimeFormatter, final String pageStyle) throws IOException {
        try (final XWPFDocument doc = new XWPFDocument()) {
            // With a null formatter the timestamp is empty, so the headers show no time.
            final String currentTimestamp = dateTimeFormatter != null ? dateTimeFormatter.print(DateTime.now()) : "";
            String pagePrefix = "";
            String pageInfix = "";
            if(!Strings.isNullOrEmpty(pageStyle)) {
                // The page style is split on "$": the text before it goes ahead of the page
                // number, and the text after it goes ahead of the page count. For example, "Page $
                // of " gives "Page 3 of 10". Given "Page $", split drops the trailing empty
                // string, so the infix is null and no page count is written.
                String splitArgs[] = pageStyle.split("\\$");
                pagePrefix = splitArgs.length > 0 ? splitArgs[0] : null;
                pageInfix = splitArgs.length > 1 ? splitArgs[1] : null;
                
            }
            
            // The first-page header shows only the timestamp. Later pages show the title on the
            // left and the timestamp on the right.
            createHeader(doc, HeaderFooterType.FIRST, currentTimestamp, "");
            createHeader(doc, HeaderFooterType.DEFAULT, data.title(), currentTimestamp);
            createFooter(doc, HeaderFooterType.FIRST, pagePrefix, pageInfix);
            createFooter(doc, HeaderFooterType.DEFAULT, pagePrefix, pageInfix);
     
            createHeadings(doc, data);
            createTable(doc, data);
            // The file is written only after all content is built. new File(URI) accepts only
            // file: URIs.
            try (OutputStream out = new FileOutputStream(new File(dest))) {
                doc.write(out);
            }
        }
    }

    private static void createHeadings(XWPFDocument doc, Table data) {
        // Create head title
        final XWPFParagraph pHead = doc.createParagraph();
        setParagraph(pHead, ParagraphAlignment.CENTER, null);
        createText(pHead, HEAD_FONT_SIZE, true, true, data.title());
        // Create subhead description lines
        final XWPFParagraph pSubhead = doc.createParagraph();
        setParagraph(pSubhead, ParagraphAlignment.CENTER, 250);
        createText(pSubhead, null, false, false, data.descriptionLines().toArray(new String[0]));
    }

    private static void createTable(XWPFDocument doc, Table data) {
        Table.Row firstRow = data.header();
        // The column count comes from the header, or from the first data row when there is no
        // header. For example, no header and 3 rows of 4 columns gives a 3x4 grid, while a header
        // plus 3 rows gives 4 grid rows.
        if(firstRow == null && data.numRows() > 0) {
            firstRow = data.getRow(0);
        }
        final XWPFTable table = doc.createTable(
                data.header() != null? 1 + data.numRows() : data.numRows(),
                firstRow != null ? firstRow.numColumns() : 0);
        table.setWidth(FULL_WIDTH);
        table.setCellMargins(BASE_MARGIN, LARGE_MARGIN, BASE_MARGIN, LARGE_MARGIN);
        Table.Row head = data.header();
        if(head != null) {
            // A Row can only be iterated, so its columns are copied into a list that createRow can
            // index.
            final List<Table.Column> cells = Lists.newArrayListWithExpectedSize(head.numColumns());
            for (Table.Column c : head) {
                cells.add(c);
            }
            createRow(table, 0, cells, true);
        }

        for(int i =0; i < data.numRows(); i++) {
            final Table.Row row = data.getRow(i);
            if(row != null) {
                final List<Table.Column> cells = Lists.newArrayListWithExpectedSize(row.numColumns());
                for (Table.Column c : row) {
                    cells.add(c);
                }
                // Data rows move down one place when the header takes row 0. A null row leaves its
                // grid row blank.
                createRow(table, i + (head != null ? 1 : 0), cells, false);
            }
        }
    }

    private static void createHeader(final XWPFDocument doc, HeaderFooterType type, final String leftContent, final String rightContent) {
        final XWPFHeader header = doc.createHeader(type);
        // The FIRST branch returns early, so rightContent is ignored for first-page headers.
        if(type.equals(HeaderFooterType.FIRST)) {
            //Initial header, right-alignment just the left content
            final XWPFParagraph p1 = header.createParagraph();
            setParagraph(p1, ParagraphAlignment.RIGHT, null);
            createText(p1, null, false, false, leftContent);
            return;
        }
        final XWPFTable table = header.createTable(1, 2);
        table.setWidth(FULL_WIDTH);
        // Removing the borders makes the two-cell table read as a plain left/right header line.
        table.getCTTbl().getTblPr().unsetTblBorders();
        final XWPFTableRow row = table.getRow(0);
        // A newly created cell already holds one paragraph, so index 0 is reused instead of adding
        // a second one.
        final XWPFParagraph p1 = row.getCell(0).getParagraphs().get(0);
        setParagraph(p1, ParagraphAlignment.LEFT, null);
        createText(p1, null, false, false, leftContent);
        final XWPFParagraph p2 = row.getCell(1).getParagraphs().get(0);
        setParagraph(p2, ParagraphAlignment.RIGHT, null);
        createText(p2, null, false, false, rightContent);
    }

    private static void createFooter(final XWPFDocument doc, final HeaderFooterType type, final String page, final String of) {
        final XWPFFooter footer = doc.createFooter(type);
        final XWPFParagraph par = footer.createParagraph();
        setParagraph(par, ParagraphAlignment.CENTER, null);
        if(page != null && !page.isEmpty()) {
            createText(par, null, false, false, page);
        }
        XWPFRun run = par.createRun();
        // A Word field needs three runs: a BEGIN marker, the instruction text and an END marker.
        // Word replaces PAGE with the current page number when it renders the document.
        CTFldChar start = run.getCTR().addNewFldChar();
        start.setFldCharType(STFldCharType.BEGIN);

        run = par.createRun();
        CTText ctText = run.getCTR().addNewInstrText();
        ctText.setStringValue("PAGE \\* MERGEFORMAT");

        run = par.createRun();
        CTFldChar end = run.getCTR().addNewFldChar();
        end.setFldCharType(STFldCharType.END);

        // NUMPAGES, the total page count, is added only when text for it was supplied.
        if(of != null && !of.isEmpty()) {
            createText(par, null, false, false,  of);

            run = par.createRun();
            start = run.getCTR().addNewFldChar();
            start.setFldCharType(STFldCharType.BEGIN);

            run = par.createRun();
            ctText = run.getCTR().addNewInstrText();
            ctText.setStringValue("NUMPAGES \\* MERGEFORMAT");

            run = par.createRun();
            end = run.getCTR().addNewFldChar();
            end.setFldCharType(STFldCharType.END);
        }
    }

    private static void createRow(final XWPFTable table, int pos, final List<Table.Column> cells, boolean isHeader) {
        // If the grid is smaller than needed, rows and cells are created on demand. This covers
        // rows with more columns than the first one.
        XWPFTableRow row = table.getRow(pos);
        if(row == null) {
            row = table.createRow();
        }
        for(int i =0; i < cells.size(); i++) {
            XWPFTableCell cell = row.getCell(i);
            if(cell == null) {
                cell = row.createCell();
            }
            final Table.Column td = cells.get(i);
            // Empty content leaves the cell with its default blank paragraph.
            if(!Strings.isNullOrEmpty(td.getContent())) {
                ParagraphAlignment align;
                try {
                    // The alignment is mapped by its enum name. If the mapping fails, for example
                    // because alignment() returns null, the cell falls back to LEFT.
                    align = ParagraphAlignment.valueOf(td.alignment().name());
                } catch (Exception ex) {
                    align = ParagraphAlignment.LEFT;
                }
                XWPFParagraph par = cell.getParagraphs().get(0);
                setParagraph(par, align, BASE_MARGIN);
                if(isHeader) {
                    createText(par, BASE_FONT_SIZE, true, true, td.getContent());
                } else {
                    createText(par, BASE_FONT_SIZE, false, false, td.getContent());
                }
            }
        }

    }

    private static void setParagraph(XWPFParagraph par, ParagraphAlignment align, Integer space) {
        par.setAlignment(align);
        par.setWordWrapped(true);
        if(space != null) {
            // A null space keeps the paragraph's existing spacing after.
            par.setSpacingAfter(space);
        }
    }

    private static void createText(final XWPFParagraph par, final Integer fontSize, final boolean bold,
                                   final boolean caps, final String ...values) {
        final XWPFRun run = par.createRun();
        if(fontSize != null) {
            // A null font size keeps the document's default size.
            run.setFontSize(fontSize);
        }
        run.setBold(bold);
        run.setCapitalized(caps);
        // All values share one run, so they take the same font, bold and caps, separated by line
        // breaks. For example, ["A","B"] gives "A", a break, then "B".
        for(int i=0; i < values.length; i++) {
            if(i > 0) {
                run.addBreak();
            }
            run.setText(values[i]);
        }
    }
}
