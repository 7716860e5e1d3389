/*
 * Exports club data to files: Apache POI spreadsheets (player search results, tournament and
 * cash-table statistics, prize lists, rewarded players, standings and league rankings), CSV files
 * written by passing SQL to the management repository, and a redraw document built by
 * DocumentExporter. Each spreadsheet method follows the same path: check its arguments, read the
 * request locale and often the first club by name for its currency, choose the workbook format
 * from the destination extension, create cell styles, write an upper-case localized header row at
 * index 0 and then data rows from index 1, and finally return the result of
 * ServiceUtil.saveWorkbook. The header cells and the data cells of each sheet are written in the
 * same column order, so adding or removing a column means changing both places. Two private
 * helpers fill rewarded and standings rows so that the tournament-level and day-level loops share
 * one cell layout. Every public method runs inside one read-only transaction.
 */
package it.ralnelio.cm.component;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.DayReward;
import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Reward;
import it.ralnelio.cm.data.SearchOptions;
import it.ralnelio.cm.data.SearchResult;
import it.ralnelio.cm.data.StandingsRow;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.TournamentStats;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.report.DocumentExporter;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.ManagementRepositoryCustom;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.StandingsRowRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.service.LeagueService;
import it.ralnelio.cm.to.LeagueRankTO;
import it.ralnelio.cm.to.StandingsOrder;
import it.ralnelio.cm.to.TeamRankTO;
import it.ralnelio.cm.to.TournamentTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level read-only transaction covers every public method, so the associations walked
 * while rows are written (levels, rewards, registrations, seats, purchasables) are read within the
 * same transaction as the queries that loaded their owners.
 */
@Transactional(readOnly = true)
@Component("reportComponent")
public class ReportComponentImpl implements ReportComponent {

    // logger
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
    // local constants
    private static final String XLSX_EXTENSION = ".xlsx";
    /**
     * Width in characters given to the first (name) column of the tournament and cash-table
     * statistics sheets; calculateExcelColumnWidthInChars turns it into the units that POI's
     * setColumnWidth expects.
     */
    private static final int MAX_CHARS = 25;
    // classes injection
    @Resource(name = "messageSource")
    private MessageSource messageSource;
    /**
     * Used only to load the clubs ordered by name and take the first one, whose currency is
     * substituted into every currency cell format.
     */
    @Autowired
    private ClubRepository clubRepository;
    @Autowired
    private PlayerRepository playerRepository;
    @Autowired
    private TournamentRepository tournamentRepository;
    @Autowired
    private TournamentStatsRepository statsRepository;
    @Autowired
    private DayRepository dayRepository;
    @Autowired
    private PerformanceRepository performanceRepository;
    @Autowired
    private StandingsRowRepository standingsRowRepository;
    @Autowired
    private PurchaseRepository purchaseRepository;
    /**
     * Handed to each TournamentTO together with the purchase repository while the tournament
     * statistics export builds its rows.
     */
    @Autowired
    private RegistrationRepository registrationRepository;
    /**
     * Used only by the three CSV exports, which pass it a finished SQL query and the destination
     * URI.
     */
    @Autowired
    private ManagementRepositoryCustom managementRepository;
    @Autowired
    private LeagueService leagueService;
    /**
     * Rewrites the free-text filter of a player search through filterCard before the search runs.
     */
    @Autowired
    private PreferenceService preferenceService;
    /**
     * Builds the redraw document from a day and its active performances; it is the only export
     * here that does not go through POI or CSV.
     */
    @Autowired
    private DocumentExporter documentExporter;

    /**
     * Writes one page of a player search to a spreadsheet with seventeen columns per player, from
     * club card through the social handles to a final amount or entry count. Options, sort
     * property, direction, page number and size go to playerRepository.search, and each result
     * that has a player becomes one row. The destination URI is read from the options rather than
     * from a parameter, and the method returns what ServiceUtil.saveWorkbook returns for it.
     */
    @Override
    public boolean savePlayersToExcel(SearchOptions options,
            String orderProp, boolean orderAsc, int pageNum, int pageSize) {
        // A null or empty URI or sort property, or a negative page number or size, throws
        // IllegalArgumentException before any repository call or workbook work.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(options.getFileUri()));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(orderProp));
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        // Header text and yes/no labels use the locale bound to the current thread, while the date
        // pattern below comes from the JVM default locale, so the two can differ.
        Locale locale = LocaleContextHolder.getLocale();
        // The first club ordered by name supplies the currency symbol; at least one club must
        // exist, otherwise get(0) throws before the workbook is created.
        Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
        // A URI ending in .xlsx, in any letter case, gets an OOXML workbook; every other ending,
        // for example report.xls, gets the binary HSSF format, so the extension alone decides the
        // file format.
        Workbook workbook
                = (options.getFileUri().toLowerCase().endsWith(XLSX_EXTENSION))
                        ? new XSSFWorkbook() : new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();
        // createSafeSheetName makes the localized sheet label followed by " 1" acceptable as a
        // sheet name before it is used.
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
                messageSource.getMessage("report.sheet", null, locale) + " 1")); // new Sheet
        // Date cells use the short date pattern of the JVM default locale; the cast relies on
        // DateFormat.getDateInstance returning a SimpleDateFormat so that toPattern is available.
        CellStyle dateCellStyle = workbook.createCellStyle();
        dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat(
                ((SimpleDateFormat) DateFormat.getDateInstance(
                        DateFormat.SHORT, Locale.getDefault())).toPattern()));
        // The localized currency pattern carries "$" where the currency goes, and it is replaced
        // by the club currency's string form, so one message serves any currency the club uses.
        CellStyle currencyCellStyle = workbook.createCellStyle();
        currencyCellStyle.setDataFormat(
                workbook.createDataFormat().getFormat(messageSource.getMessage(
                                "report.style.currency", null, locale).replace("$", club.getCurrency().toString())));
        // Switching on any of the namesake, new, renewed or expired card filters heads the last
        // column as an amount instead of entries; a null Boolean counts as off. The data cell
        // below holds SearchResult.getCount() in both cases.
        boolean useAmount = (options.getNamesakes() != null && options.getNamesakes())
                || (options.getNewCards() != null && options.getNewCards())
                || (options.getRenewedCards() != null && options.getRenewedCards())
                || (options.getExpiredCards() != null && options.getExpiredCards());
        // Header row is index 0 and data rows start at 1; the seventeen header cells here must
        // stay in the same order as the cells written for each player in the loop below.
        Row row = sheet.createRow(0);
        int c = 0;
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerClubCard", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerLastName", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerFirstName", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerRegDate", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerCardRenew", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerCardExpire", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerCredits", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPoints", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerBirthday", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerGender", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTaxCode", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerContact", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPhone", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerEmail", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerFacebook", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTwitter", null, locale).toUpperCase()));
        // The final header cell uses c without incrementing because no column follows it.
        row.createCell(c).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage(useAmount ? "report.headerAmount" : "report.headerEntries", null, locale).toUpperCase()));
        // The filtered text is written back into the caller's SearchOptions, so the caller sees
        // the rewritten text after this call returns.
        if (!Strings.isNullOrEmpty(options.getText())) {
            options.setText(preferenceService.filterCard(options.getText()));
        }
        // ServiceUtil.playerSort builds the Sort from the property name and direction; only the
        // content of the requested page is exported, not the whole result set.
        List<SearchResult> results = playerRepository.search(options,
                new PageRequest(pageNum, pageSize, ServiceUtil.playerSort(orderProp, orderAsc))).getContent();
        // Row indices follow list positions (i + 1), so a null result or a result without a player
        // leaves its row empty instead of moving later rows up.
        for (int i = 0; i < results.size(); i++) {
            SearchResult r = results.get(i);
            if (r == null) {
                continue;
            }
            Player player = r.getPlayer();
            if (player == null) {
                continue;
            }
            row = sheet.createRow(i + 1);
            c = 0;
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    player.getClubCard()));
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    player.getLastName() != null ? player.getLastName().toUpperCase() : ""));
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    player.getFirstName() != null ? player.getFirstName().toUpperCase() : ""));
            // Each date cell is created, then fetched again by the same index to be styled, and
            // only then is c advanced, which is why the increment sits in the second statement.
            row.createCell(c).setCellValue(player.getStartDateAsDate());
            row.getCell(c++).setCellStyle(dateCellStyle);
            row.createCell(c).setCellValue(player.getRenewDateAsDate());
            row.getCell(c++).setCellStyle(dateCellStyle);
            row.createCell(c).setCellValue(player.getExpirationDateAsDate());
            row.getCell(c++).setCellStyle(dateCellStyle);
            // A null credit balance is written as 0 so that the currency-styled column stays
            // numeric for every row.
            row.createCell(c).setCellValue(player.getCredits() != null
                    ? player.getCredits().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c++).setCellValue(player.getStatusPoints());
            // When there is no birthday the cell is not created but c still advances, keeping
            // gender and the following values under their own headers.
            if (player.getBirthday() != null) {
                row.createCell(c).setCellValue(player.getBirthday().toDate());
                row.getCell(c++).setCellStyle(dateCellStyle);
            } else {
                c++;
            }
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    player.getGender() != null ? player.getGender().name() : ""));
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    player.getTaxCode() != null ? player.getTaxCode() : ""));
            // Whether the player is contactable is written as a localized, upper-case yes/no label
            // rather than a boolean cell.
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    messageSource.getMessage(player.isContactable() ? "label.yes" : "label.no", null, locale)
                    .toUpperCase()));
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    player.getPhone() != null ? player.getPhone() : ""));
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    player.getEmail() != null ? player.getEmail() : ""));
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    player.getFacebook() != null ? player.getFacebook() : ""));
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    player.getTwitter() != null ? player.getTwitter() : ""));
            // Holds the amount or the entry count, matching whichever header useAmount selected.
            row.createCell(c).setCellValue(r.getCount());
        }
        return ServiceUtil.saveWorkbook(workbook, options.getFileUri());
    }

    /**
     * Exports statistics for one page of tournaments of type tournament, newest start date first,
     * filtered by date range, status, game and optional name text; the text is upper-cased and
     * wrapped in % wildcards, so "cup" becomes "%CUP%", and empty text passes null instead. Each
     * listed tournament is reloaded by id and combined with its first scheduled date and its stats
     * into a TournamentTO, whose counts and money figures fill twenty-seven columns. Returns the
     * result of ServiceUtil.saveWorkbook.
     */
    @Override
    public boolean saveTournamentsStatsToExcel(String destFileUri,
            LocalDate start, LocalDate end, Tournament.Status status,
            long gameId, String text, int pageNum, int pageSize) {
        // A null or empty destination or a negative page number or size throws
        // IllegalArgumentException before anything is read.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(destFileUri));
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        Locale locale = LocaleContextHolder.getLocale();
        // The first club by name provides the currency substituted into the currency cell pattern
        // below.
        Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
        Workbook workbook
                = (destFileUri.toLowerCase().endsWith(XLSX_EXTENSION))
                        ? new XSSFWorkbook() : new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
                messageSource.getMessage("report.sheet", null, locale) + " 1")); // new Sheet
        CellStyle currencyCellStyle = workbook.createCellStyle();
        currencyCellStyle.setDataFormat(
                workbook.createDataFormat().getFormat(messageSource.getMessage(
                                "report.style.currency", null, locale).replace("$", club.getCurrency().toString())));
        CellStyle dateCellStyle = workbook.createCellStyle();
        dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat(
                ((SimpleDateFormat) DateFormat.getDateInstance(
                                DateFormat.SHORT, Locale.getDefault())).toPattern()));
        // write headers
        Row row = sheet.createRow(0);
        // Header order here must match the twenty-seven values written per tournament in the loop
        // below: name, two dates, eleven counts, chips, then eleven money columns.
        int c = 0;
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTnmt", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerStartDate", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerEndDate", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerEntries", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerMen", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerWomen", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerWildcards", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerReentries", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTodayRegs", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerQualified", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerWinners", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTimelinessRwds", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerAddon", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerRebuy", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerChance2", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerChips", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerIncome", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPaid", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerNotPaid", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerProvisionManual", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerProvisionAuto", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerGuaranteed", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPrizePool", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPaidPrizes", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerExpenses", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTaxes", null, locale).toUpperCase()));
        row.createCell(c).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerBalance", null, locale).toUpperCase()));
        // write contents
        List<Tournament> tournaments = tournamentRepository.findAllSortedByStartDateDesc(
                Tournament.Type.tournament, start, end, status, gameId,
                Strings.isNullOrEmpty(text) ? null : "%" + text.toUpperCase() + "%",
                new PageRequest(pageNum, pageSize)).getContent();
        // Row indices follow list positions, so a null entry in the page leaves an empty row
        // rather than shifting the following tournaments.
        for (int i = 0; i < tournaments.size(); i++) {
            Tournament curr = tournaments.get(i);
            if (curr == null) {
                continue;
            }
            // The tournament is fetched again by id and must exist; the reloaded entity, not the
            // list item, feeds the date lookup, the stats and the transfer object.
            Tournament t = tournamentRepository.findById(curr.getId());
            Preconditions.checkNotNull(t);
            // The first scheduled date and the stats are looked up separately and handed to
            // TournamentTO along with the registration and purchase repositories.
            LocalDate schedDate = tournamentRepository.findFirstScheduledDate(t.getId());
            TournamentStats tnmtStats = ServiceUtil.getTournamentStats(statsRepository, t);
            TournamentTO to = new TournamentTO(t, tnmtStats, schedDate,
                    registrationRepository, purchaseRepository);
            Preconditions.checkNotNull(to);
            // Data rows start at 1 because row 0 holds the headers.
            row = sheet.createRow(i + 1);
            c = 0;
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    to.getName()));
            // A missing start or end date leaves that cell absent while c still advances, so the
            // counts stay under their headers.
            if (to.getStartDate() != null) {
                row.createCell(c).setCellValue(to.getStartDate().toDate());
                row.getCell(c++).setCellStyle(dateCellStyle);
            } else {
                c++;
            }
            if (to.getEndDate() != null) {
                row.createCell(c).setCellValue(to.getEndDate().toDate());
                row.getCell(c++).setCellStyle(dateCellStyle);
            } else {
                c++;
            }
            // The next twelve cells are plain numbers taken from the transfer object in the header
            // order, from total entries to total chips.
            row.createCell(c++).setCellValue(to.getTotalEntries());
            row.createCell(c++).setCellValue(to.getMaleCount());
            row.createCell(c++).setCellValue(to.getFemaleCount());
            row.createCell(c++).setCellValue(to.getWildcardCount());
            row.createCell(c++).setCellValue(to.getReEntry());
            row.createCell(c++).setCellValue(to.getDayPerfCount());
            row.createCell(c++).setCellValue(to.getQualifiedCount());
            row.createCell(c++).setCellValue(to.getWinnersCount());
            row.createCell(c++).setCellValue(to.getTimelinessCount());
            row.createCell(c++).setCellValue(to.getNumAddOn());
            row.createCell(c++).setCellValue(to.getNumRebuy());
            row.createCell(c++).setCellValue(to.getNumDoubleChance());
            row.createCell(c++).setCellValue(to.getTotalChips());
            // From here to the end of the row every money value is converted from BigDecimal to
            // double, written as 0 when null, and given the currency style.
            row.createCell(c).setCellValue(to.getDueAmount() != null
                    ? to.getDueAmount().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(to.getPaidAmount() != null
                    ? to.getPaidAmount().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(to.getUnpaidAmount() != null
                    ? to.getUnpaidAmount().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(to.getProvisionExpense() != null
                    ? to.getProvisionExpense().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(to.getAccruedProvisions() != null
                    ? to.getAccruedProvisions().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(to.getGuaranteed() != null
                    ? to.getGuaranteed().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(to.getPrizePool() != null
                    ? to.getPrizePool().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(to.getPaidPrizes() != null
                    ? to.getPaidPrizes().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(to.getExpensesAmount() != null
                    ? to.getExpensesAmount().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(to.getTaxes() != null
                    ? to.getTaxes().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(to.getBalance() != null
                    ? to.getBalance().doubleValue() : 0);
            // The balance is the last column, so c is not incremented after it.
            row.getCell(c).setCellStyle(currencyCellStyle);
        }
        // Only the first column, holding the tournament name, is widened to about MAX_CHARS
        // characters; all other columns keep the default width.
        sheet.setColumnWidth(0, calculateExcelColumnWidthInChars(MAX_CHARS));
        // write file and return
        return ServiceUtil.saveWorkbook(workbook, destFileUri);
    }

    /**
     * Exports one page of cash tables, found with the same filters as the tournament export but
     * with type cash, into sixteen columns: name, blinds of the first level, minimum, maximum and
     * rebuy limits, fee percentage, dates, counts from TournamentStats, chips, prize pool and a
     * fee amount. Both the percentage column and the last column use the same "fee" header text.
     * Returns the result of ServiceUtil.saveWorkbook.
     */
    @Override
    public boolean saveCashTableStatsToExcel(String destFileUri,
            LocalDate start, LocalDate end, Tournament.Status status,
            long gameId, String text, int pageNum, int pageSize) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(destFileUri));
        Preconditions.checkArgument(pageNum >= 0);
        Preconditions.checkArgument(pageSize >= 0);
        Locale locale = LocaleContextHolder.getLocale();
        // The club currency is used both in the cell currency pattern and in the text formatter
        // for the blinds.
        Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
        Workbook workbook
                = (destFileUri.toLowerCase().endsWith(XLSX_EXTENSION))
                        ? new XSSFWorkbook() : new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
                messageSource.getMessage("report.sheet", null, locale) + " 1")); // new Sheet
        CellStyle currencyCellStyle = workbook.createCellStyle();
        currencyCellStyle.setDataFormat(
                workbook.createDataFormat().getFormat(messageSource.getMessage(
                                "report.style.currency", null, locale).replace("$", club.getCurrency().toString())));
        // The fee percentage column uses a separate localized percentage pattern; the value is
        // written as stored, without any scaling here.
        CellStyle percentageCellStyle = workbook.createCellStyle();
        percentageCellStyle.setDataFormat(
                workbook.createDataFormat().getFormat(messageSource.getMessage(
                                "report.style.percentage", null, locale)));
        CellStyle dateCellStyle = workbook.createCellStyle();
        dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat(
                ((SimpleDateFormat) DateFormat.getDateInstance(
                                DateFormat.SHORT, Locale.getDefault())).toPattern()));
        // The blinds are turned into text with this formatter instead of a cell style, because
        // small and big blind share one text cell.
        NumberFormat currencyFormatter
                = ServiceUtil.getCurrencyFormat(club.getCurrency());
        // write headers
        Row row = sheet.createRow(0);
        // Header order here must match the sixteen values written per table in the loop below.
        int c = 0;
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTnmt", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerLevel", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerLimitMin", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerLimitMax", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerLimitRe", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerFee", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerStartDate", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerEndDate", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerEntries", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerMen", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerWomen", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerReentries", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerCashRebuys", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerChips", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPlayedCash", null, locale).toUpperCase()));
        row.createCell(c).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerFee", null, locale).toUpperCase()));
        // write contents
        List<Tournament> tables = tournamentRepository.findAllSortedByStartDateDesc(
                Tournament.Type.cash, start, end, status, gameId,
                Strings.isNullOrEmpty(text) ? null : "%" + text.toUpperCase() + "%",
                new PageRequest(pageNum, pageSize)).getContent();
        // Row indices follow list positions, so a null table leaves an empty row at its position.
        for (int i = 0; i < tables.size(); i++) {
            Tournament t = tables.get(i);
            if (t == null) {
                continue;
            }
            // Stats for each table come through ServiceUtil.getTournamentStats and supply every
            // count column and the prize pool.
            TournamentStats ts = ServiceUtil.getTournamentStats(
                    statsRepository, t);
            // The blinds text stays empty when the table has no levels or its first level is null;
            // otherwise the small and big blind are each divided by 100, formatted, and joined
            // with "/".
            StringBuilder blinds = new StringBuilder();
            List<Level> levels = t.getLevels();
            // isEmpty is called directly, so the table's level list must be non-null.
            if (!levels.isEmpty()) {
                Level level = levels.get(0);
                if (level != null) {
                    blinds.append(currencyFormatter.format(level.getSmallBlind() / 100));
                    blinds.append("/");
                    blinds.append(currencyFormatter.format(level.getBigBlind() / 100));
                }
            }
            // Data rows start at 1 because row 0 holds the headers.
            row = sheet.createRow(i + 1);
            c = 0;
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    t.getName()));
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    blinds.toString()));
            // Null limits and a null fee percentage are written as 0 so the styled columns stay
            // numeric.
            row.createCell(c).setCellValue(t.getMinLevel() != null
                    ? t.getMinLevel().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(t.getMaxLevel() != null
                    ? t.getMaxLevel().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(t.getRebuyLevel() != null
                    ? t.getRebuyLevel().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            row.createCell(c).setCellValue(t.getFeePercent() != null
                    ? t.getFeePercent().doubleValue() : 0);
            row.getCell(c++).setCellStyle(percentageCellStyle);
            // A missing date leaves the cell absent while c still advances, keeping the counts
            // aligned with their headers.
            if (t.getStartDate() != null) {
                row.createCell(c).setCellValue(t.getStartDate().toDate());
                row.getCell(c++).setCellStyle(dateCellStyle);
            } else {
                c++;
            }
            if (t.getEndDate() != null) {
                row.createCell(c).setCellValue(t.getEndDate().toDate());
                row.getCell(c++).setCellStyle(dateCellStyle);
            } else {
                c++;
            }
            row.createCell(c++).setCellValue(ts.getPerfCount());
            row.createCell(c++).setCellValue(ts.getMaleCount());
            row.createCell(c++).setCellValue(ts.getFemaleCount());
            // Re-entries are derived as performances minus players plus waiting entries; for
            // example 12 performances, 10 players and 1 waiting give 3.
            row.createCell(c++).setCellValue(ts.getPerfCount() - ts.getPlayerCount() + ts.getWaitingCount());
            row.createCell(c++).setCellValue(ts.getNumRebuy());
            // The chips column is filled from the stats points total.
            row.createCell(c++).setCellValue(ts.getPoints());
            row.createCell(c).setCellValue(ts.getPrizePool() != null
                    ? ts.getPrizePool().doubleValue() : 0);
            row.getCell(c++).setCellStyle(currencyCellStyle);
            // The final column is the due amount minus the prize pool, for example 500 due and a
            // 450 pool give 50; when either value is null the cell is 0.
            row.createCell(c).setCellValue((ts.getPrizePool() != null
                    && ts.getDueAmount() != null)
                            ? ts.getDueAmount().subtract(ts.getPrizePool()).doubleValue() : 0);
            row.getCell(c).setCellStyle(currencyCellStyle);
        }
        // Only the first column, with the table name, is widened to about MAX_CHARS characters.
        sheet.setColumnWidth(0, calculateExcelColumnWidthInChars(MAX_CHARS));
        // write file and return
        return ServiceUtil.saveWorkbook(workbook, destFileUri);
    }

    /**
     * Writes the prize list of one tournament: first its own rewards, with an empty day cell and
     * positions 1, 2, … in list order, then the rewards of each of its days, labelled with the day
     * name and numbered from 1 again within each day. All rows share one running row counter, so
     * the day rows follow the tournament rows directly. Returns the result of
     * ServiceUtil.saveWorkbook.
     */
    @Override
    public boolean savePrizesToExcel(String destFileUri, long tournamentId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(destFileUri));
        // The tournament id must be positive; the destination must be non-empty.
        Preconditions.checkArgument(tournamentId > 0);
        Locale locale = LocaleContextHolder.getLocale();
        Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
        Workbook workbook
                = (destFileUri.toLowerCase().endsWith(XLSX_EXTENSION))
                        ? new XSSFWorkbook() : new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
                messageSource.getMessage("report.sheet", null, locale) + " 1")); // new Sheet
        CellStyle currencyCellStyle = workbook.createCellStyle();
        currencyCellStyle.setDataFormat(
                workbook.createDataFormat().getFormat(messageSource.getMessage(
                                "report.style.currency", null, locale).replace("$", club.getCurrency().toString())));
        // write headers
        Row row = sheet.createRow(0);
        int c = 0;
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerDay", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPos", null, locale).toUpperCase()));
        row.createCell(c).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPrize", null, locale).toUpperCase()));
        // write tournament prizes
        Tournament t = tournamentRepository.findById(tournamentId);
        // write contents
        int i = 0;
        // i is declared outside the loop so that, once the tournament rewards are written, it
        // keeps counting sheet rows for the day rewards.
        List<Reward> rewards = t.getRewards();
        for (; i < rewards.size(); i++) {
            Reward r = rewards.get(i);
            // A null reward writes nothing, but i still advances, so its row stays empty and the
            // following positions keep their list order.
            if (r == null) {
                continue;
            }
            row = sheet.createRow(i + 1);
            c = 0;
            row.createCell(c++).setCellValue(createHelper.createRichTextString(""));
            // Tournament positions come from the list index, so the reward order in the list is
            // the prize order shown.
            row.createCell(c++).setCellValue(i + 1);
            row.createCell(c).setCellValue(r.getValue() != null
                    ? r.getValue().doubleValue() : 0);
            row.getCell(c).setCellStyle(currencyCellStyle);
        }
        // write day prizes, rows continue after the tournament prizes
        List<Day> days = dayRepository.findByTournamentId(tournamentId,
                DayRepository.OrderBy.majorDescAndMinorAsc());
        // Days come ordered by major descending and minor ascending, so day 2 is listed before
        // days 1A and 1B, which keep ascending minor order.
        for (Day d : days) {
            if (d == null) {
                continue;
            }
            List<DayReward> dayRewards = d.getRewards();
            // j and i advance together: j gives the position within the day and i the sheet row.
            // With three tournament rewards, a day with two rewards fills rows 4 and 5 with
            // positions 1 and 2.
            for (int j = 0; j < dayRewards.size(); j++, i++) {
                DayReward r = dayRewards.get(j);
                if (r == null) {
                    continue;
                }
                row = sheet.createRow(i + 1);
                c = 0;
                // ServiceUtil.dayName gives the day label, written in upper case.
                row.createCell(c++).setCellValue(createHelper.createRichTextString(
                        ServiceUtil.dayName(d).toUpperCase()));
                row.createCell(c++).setCellValue(j + 1);
                row.createCell(c).setCellValue(r.getValue() != null
                        ? r.getValue().doubleValue() : 0);
                row.getCell(c).setCellStyle(currencyCellStyle);
            }
        }
        // write file and return
        return ServiceUtil.saveWorkbook(workbook, destFileUri);
    }

    /**
     * Writes the rewarded players of one tournament: first the rewarded performances of the
     * tournament as a whole, with no day name, then those of each day in the same
     * major-descending, minor-ascending order used for prizes. appendRewardedRow fills every row,
     * so both parts share one cell layout. Returns the result of ServiceUtil.saveWorkbook.
     */
    @Override
    public boolean saveRewardedToExcel(String destFileUri, long tournamentId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(destFileUri));
        Preconditions.checkArgument(tournamentId > 0);
        Locale locale = LocaleContextHolder.getLocale();
        Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
        Workbook workbook
                = (destFileUri.toLowerCase().endsWith(XLSX_EXTENSION))
                        ? new XSSFWorkbook() : new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
                messageSource.getMessage("report.sheet", null, locale) + " 1")); // new Sheet
        CellStyle currencyCellStyle = workbook.createCellStyle();
        currencyCellStyle.setDataFormat(
                workbook.createDataFormat().getFormat(messageSource.getMessage(
                                "report.style.currency", null, locale).replace("$", club.getCurrency().toString())));
        // write headers
        Row row = sheet.createRow(0);
        int c = 0;
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerDay", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPos", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerClubCard", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerLastName", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerFirstName", null, locale).toUpperCase()));
        row.createCell(c).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPrize", null, locale).toUpperCase()));
        // write contents
        int i = 0;
        // Rewarded performances of the tournament as a whole take the rows just below the header.
        List<Performance> perfList = performanceRepository.findRewardedByTournamentId(tournamentId);
        for (; i < perfList.size(); i++) {
            // The row number is passed as i + 1; a null performance makes appendRewardedRow return
            // without creating a row, leaving a gap.
            appendRewardedRow(sheet, createHelper, i + 1, currencyCellStyle, null, perfList.get(i));
        }
        // write day contents, rows continue after the tournament ones
        List<Day> days = dayRepository.findByTournamentId(tournamentId,
                DayRepository.OrderBy.majorDescAndMinorAsc());
        for (Day d : days) {
            if (d == null) {
                continue;
            }
            // Each day's rewarded performances are looked up by day id and appended after
            // everything written so far.
            List<Performance> dayPerfs = performanceRepository.findRewardedInDay(d.getId());
            for (int j = 0; j < dayPerfs.size(); j++, i++) {
                // i keeps counting across days, and appendRewardedRow also writes that row number
                // as the position, so with three tournament rows the first rewarded player of a
                // day shows position 4.
                appendRewardedRow(sheet, createHelper, i + 1, currencyCellStyle, d, dayPerfs.get(j));
            }
        }
        // write file and return
        return ServiceUtil.saveWorkbook(workbook, destFileUri);
    }

    /**
     * Writes one player's buy-ins, re-entries, rebuys, double chances and add-ons outside cash
     * tables to a CSV file, as a union of registration rows and purchase rows sorted by last name,
     * first name and time. Registration items of type 'bi' are labelled buyin and all others
     * re-entry; purchase items 'rb' and 'dc' become rebuy and double chance, and any other becomes
     * add-on. Credits and wildcard hold 'yes' only for those payments, and buffet and knockout
     * token only when positive. Returns true whenever the CSV call does not throw.
     */
    @Override
    public boolean saveAllPlayerPurchasesToCSV(String destFileUri, long playerId) {
        // quotes are doubled because the query is embedded in a quoted SQL string
        final String baseQuery = "SELECT club_card, tax_code, "
                + "    UPPER(last_name) as last_name, UPPER(first_name) as first_name, "
                + "    date_time, tournament_id, tournament, "
                + "    CASE WHEN day_name IS NOT NULL THEN day_name "
                + "        ELSE CASE WHEN day_minor > 0 THEN CONCAT(''Day '', day_major, "
                + "                SUBSTRING(''ABCDEFGHIJKLMNOPQRSTUVWXYZ'' FROM day_minor FOR 1)) "
                + "            ELSE CONCAT(''Day '', day_major) END "
                + "        END AS day, "
                + "    type, amount, fee, buffet, ko_token, credits, wildcard FROM ( "
                + "    SELECT y.club_card, y.tax_code, y.last_name, y.first_name, "
                + "        r.reg_time AS date_time, t.id AS tournament_id, t.name AS tournament, "
                + "        d.name AS day_name, d.major AS day_major, d.minor AS day_minor, "
                + "        CASE WHEN i.type = ''bi'' THEN ''buyin'' ELSE ''re-entry'' END AS type, "
                + "        i.amount, i.fee, "
                + "        CASE WHEN d.buffet > 0 THEN d.buffet END AS buffet, "
                + "        CASE WHEN t.knockout_token > 0 THEN t.knockout_token END AS ko_token, "
                + "        CASE WHEN r.payment = ''paid_with_credits'' THEN ''yes'' END AS credits, "
                + "        CASE WHEN r.payment = ''wildcard'' THEN ''yes'' END AS wildcard "
                + "    FROM registration r "
                + "    JOIN item i ON i.id = r.item "
                + "    JOIN player y ON y.id = r.player "
                + "    JOIN day d ON d.id = r.day "
                + "    JOIN tournament t ON t.id = d.tournament "
                + "    WHERE y.id = ? AND t.type <> ''cash'' "
                + "    UNION "
                + "    SELECT y.club_card, y.tax_code, y.last_name, y.first_name, "
                + "        u.pc_time AS date_time, t.id AS tournament_id, t.name AS tournament, "
                + "        d.name AS day_name, d.major AS day_major, d.minor AS day_minor, "
                + "        CASE WHEN i.type = ''rb'' THEN ''rebuy'' "
                + "            ELSE CASE WHEN i.type = ''dc'' THEN ''double chance'' ELSE ''add-on'' END "
                + "            END AS type, "
                + "        i.amount, i.fee, NULL AS buffet, NULL AS ko_token, "
                + "        CASE WHEN u.payment = ''paid_with_credits'' THEN ''yes'' END AS credits, NULL AS wildcard "
                + "    FROM purchase u "
                + "    JOIN item i ON i.id = u.item "
                + "    JOIN performance f ON f.id = u.performance "
                + "    JOIN registration r ON r.performance = f.id "
                + "    JOIN player y ON y.id = r.player "
                + "    JOIN day d ON d.id = u.day "
                + "    JOIN tournament t ON t.id = d.tournament "
                + "    WHERE y.id = ? AND t.type <> ''cash'' "
                + ") ORDER BY last_name, first_name, date_time ";
        // String.replace substitutes every "?", so both halves of the union receive the same id;
        // playerId 42 gives "y.id = 42" in each. A day without a name is labelled "Day " plus its
        // major and, when minor is positive, the letter at that position of the alphabet, so major
        // 2, minor 3 gives "Day 2C".
        managementRepository.callCsvWrite(baseQuery.replace("?", playerId + ""), destFileUri);
        return true;
    }

    /**
     * Writes every registration of one tournament to a CSV file in registration time order, with
     * the upper-case full name, day label, time, item amount and fee, starting stack, payment with
     * underscores turned into spaces, re-entry flag, end level and end time. Quotes in the query
     * are doubled in the same way as in the player export. Returns true whenever the CSV call does
     * not throw.
     */
    @Override
    public boolean saveRegistrationsToCSV(String destFileUri, long tournamentId) {
        final String baseQuery = "SELECT "
                + "  UPPER(CONCAT(p.last_name, CONCAT('' '', p.first_name))) AS name, "
                + "    CASE WHEN d.name IS NOT NULL THEN d.name ELSE CONCAT(d.major, "
                + "      CASE WHEN d.minor > 0 THEN SUBSTR(''ABCDEFGHIJKLMNOPQRSTUVWXYZ'', d.minor, 1) ELSE '''' END "
                + "    ) END AS day, r.reg_time, b.amount, b.fee, "
                + "    CASE WHEN (r.points IS NULL OR r.points = 0) THEN b.points ELSE r.points END AS stack, "
                + "    REPLACE(r.payment, ''_'', '' '') AS payment, f.reentry, f.end_level, f.end_time "
                + "  FROM registration r "
                + "  JOIN item b ON b.id = r.item "
                + "  JOIN performance f ON f.id = r.performance "
                + "  JOIN day d ON d.id = r.day "
                + "  JOIN player p ON p.id = r.player "
                + "  WHERE d.tournament = ? "
                + "  ORDER BY r.reg_time ASC ";
        // The single "?" becomes the tournament id. The stack is the registration's points unless
        // they are null or 0, in which case the item's points are used, so 0 against an item worth
        // 20000 shows 20000; unnamed days are labelled as major plus letter, for example "2A" for
        // major 2, minor 1, or just "2" when minor is 0.
        managementRepository.callCsvWrite(baseQuery.replace("?", tournamentId + ""), destFileUri);
        return true;
    }

    /**
     * Writes every purchase and registration of one tournament to one CSV file, each line with the
     * upper-case name, day label, time, item type, amount, fee, stack and payment, ordered by that
     * time. Purchases take their time from pc_time and registrations from reg_time, and both share
     * the stack rule of using actual points unless they are null or 0. Returns true whenever the
     * CSV call does not throw.
     */
    @Override
    public boolean savePurchasesToCSV(String destFileUri, long tournamentId) {
        final String baseQuery = "SELECT UPPER(CONCAT(last_name, CONCAT('' '', first_name))) AS name, "
                + "  CASE WHEN name IS NOT NULL THEN name ELSE CONCAT(major, "
                + "    CASE WHEN minor > 0 THEN SUBSTR(''ABCDEFGHIJKLMNOPQRSTUVWXYZ'', minor, 1) ELSE '''' END "
                + "  ) END AS day, created AS purchase_time, type, amount, fee, "
                + "    CASE WHEN (purchased_points IS NULL OR purchased_points = 0) "
                + "        THEN expected_points ELSE purchased_points END AS stack, "
                + "  REPLACE(payment, ''_'', '' '') AS payment "
                + "FROM ( "
                + "  SELECT p.last_name, p.first_name, d.name, d.major, d.minor, s.pc_time AS created, u.type, "
                + "    u.amount, u.fee, u.points AS expected_points, s.points AS purchased_points, s.payment "
                + "  FROM purchase s "
                + "  JOIN item u ON u.id = s.item "
                + "  JOIN performance f ON f.id = s.performance "
                + "  JOIN registration r ON f.id = r.performance "
                + "  JOIN player p ON p.id = r.player "
                + "  JOIN day d ON d.id = s.day "
                + "  WHERE d.tournament = ? "
                + "  UNION "
                + "  SELECT p.last_name, p.first_name, d.name, d.major, d.minor, r.reg_time AS created, b.type, "
                + "    b.amount, b.fee, b.points AS expected_points, r.points AS purchased_points, r.payment "
                + "  FROM registration r "
                + "  JOIN item b ON b.id = r.item "
                + "  JOIN performance f ON f.id = r.performance "
                + "  JOIN day d ON d.id = r.day "
                + "  JOIN player p ON p.id = r.player "
                + "  WHERE d.tournament = ? "
                + ") ORDER BY created ASC";
        // Both "?" placeholders, one in each half of the union, are replaced by the same
        // tournament id.
        managementRepository.callCsvWrite(baseQuery.replace("?", tournamentId + ""), destFileUri);
        return true;
    }

    /**
     * Writes the standings of a day when isDay is true, or of a whole tournament otherwise, with
     * id naming the day or the tournament accordingly. Each performance becomes one row through
     * appendStandingsRow, which needs the tournament and, for a day, the day as well. Returns the
     * result of ServiceUtil.saveWorkbook.
     */
    @Override
    public boolean saveStandingsToExcel(String destFileUri, long id, boolean isDay) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(destFileUri));
        // The id must be positive whichever kind of entity it names.
        Preconditions.checkArgument(id > 0);
        Locale locale = LocaleContextHolder.getLocale();
        Club club = clubRepository.findAll(ClubRepository.OrderBy.nameAsc()).get(0);
        Day d = null;
        Tournament t;
        if (isDay) {
            // A day id must resolve to a day, and the tournament is taken from that day; otherwise
            // the id is looked up as a tournament, which must exist in both cases.
            d = dayRepository.findById(id);
            Preconditions.checkNotNull(d);
            t = d.getTournament();
        } else {
            t = tournamentRepository.findById(id);
        }
        Preconditions.checkNotNull(t);
        Workbook workbook
                = (destFileUri.toLowerCase().endsWith(XLSX_EXTENSION))
                        ? new XSSFWorkbook() : new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
                messageSource.getMessage("report.sheet", null, locale) + " 1")); // new Sheet
        CellStyle currencyCellStyle = workbook.createCellStyle();
        currencyCellStyle.setDataFormat(
                workbook.createDataFormat().getFormat(messageSource.getMessage(
                                "report.style.currency", null, locale).replace("$", club.getCurrency().toString())));
        // write headers
        Row row = sheet.createRow(0);
        // The knockout header is optional, so column positions after it depend on the tournament
        // and are tracked only through c.
        int c = 0;
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerClubCard", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerLastName", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerFirstName", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerBuyIn", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerDay", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTable", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerSeat", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerRebuy", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerChance2", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerAddon", null, locale).toUpperCase()));
        // The knockout column appears only when the tournament's knockout token is above zero;
        // appendStandingsRow checks the same condition so that header and data stay aligned.
        if (t.getKnockoutToken().compareTo(BigDecimal.ZERO) > 0) {
            row.createCell(c++).setCellValue(createHelper.createRichTextString(
                    messageSource.getMessage("report.headerKnockout", null, locale).toUpperCase()));
        }
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTimelinessRwd", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPrize", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerChips", null, locale).toUpperCase()));
        row.createCell(c).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerEndLevel", null, locale).toUpperCase()));
        // write contents
        List<Performance> perfList = null;
        List<StandingsRow> rankList = null;
        // An ended day is exported from its stored standings sorted by points; a day not yet ended
        // and a whole tournament are exported from performances sorted by chips, descending. Each
        // query asks for a single page of Integer.MAX_VALUE rows so that everything comes back at
        // once, and passes null for every other filter.
        if (d != null) {
            if (Objects.equals(d.getStatus(), Day.Status.ended)) {
                rankList = standingsRowRepository.findByDaySortedByPoints(
                        id, null, null, null, null, 
                        new PageRequest(0, Integer.MAX_VALUE)).getContent();
            } else {
                perfList = performanceRepository.findByDay(id, null, null, null, null, null,
                        new PageRequest(0, Integer.MAX_VALUE, Sort.Direction.DESC, StandingsOrder.chips.name()))
                        .getContent();
            }
        } else {
            perfList = performanceRepository.findByTournament(id, null, null, null, null, null,
                    new PageRequest(0, Integer.MAX_VALUE, Sort.Direction.DESC, StandingsOrder.chips.name()))
                    .getContent();
        }
        // Rows follow list positions, so a null performance leaves an empty row at its place.
        if (perfList != null) {
            for (int i = 0; i < perfList.size(); i++) {
                Performance perf = perfList.get(i);
                if (perf == null) {
                    continue;
                }
                appendStandingsRow(sheet, createHelper, i + 1, currencyCellStyle, t, d, perf);
            }
        }
        // Standings rows that are null or carry no performance are skipped, leaving their rows
        // empty.
        if (rankList != null) {
            for (int i = 0; i < rankList.size(); i++) {
                StandingsRow rank = rankList.get(i);
                if (rank == null) {
                    continue;
                }
                Performance perf = rank.getPerformance();
                if (perf == null) {
                    continue;
                }
                // Passing the day makes appendStandingsRow label the row with this day and count
                // only purchases up to it.
                appendStandingsRow(sheet, createHelper, i + 1, currencyCellStyle, t, d, perf);
            }
        }
        // write file and return
        return ServiceUtil.saveWorkbook(workbook, destFileUri);
    }    

    /**
     * Writes a redraw document for one day from its active performances, newest first. Unlike the
     * other exports, file problems are caught here: an IOException or a destination that does not
     * parse as a URI is logged and turns into false, while failed argument or null checks still
     * throw.
     */
    @Override
    public boolean saveRedrawToWord(String destFileUri, long dayId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(destFileUri));
        Preconditions.checkArgument(dayId > 0);
        Day d = dayRepository.findById(dayId);
        Preconditions.checkNotNull(d);
        // The active performances must come back as a list, even when empty, before the exporter
        // is called.
        List<Performance> perfs = performanceRepository.findActiveByDayId(dayId,
                PerformanceRepository.OrderBy.timeDesc());
        Preconditions.checkNotNull(perfs);
        try {
            documentExporter.createRedrawDocument(new URI(destFileUri), d, perfs);
            return true;
        } catch (IOException | URISyntaxException ex) {
            logger.error("Cannot save file to file system!", ex);
            return false;
        }
    }

    /**
     * Exports the league ranking of players, ordered by chips and limited to the first
     * ServiceUtil.DEFAULT_MAX_COUNT entries, with card, names, team, tournament count and points.
     * No club is loaded because the sheet has no currency cells. Returns the result of
     * ServiceUtil.saveWorkbook.
     */
    @Override
    public boolean saveRankingToExcel(String destFileUri, long leagueId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(destFileUri));
        Preconditions.checkArgument(leagueId > 0);
        Locale locale = LocaleContextHolder.getLocale();
        Workbook workbook
                = (destFileUri.toLowerCase().endsWith(XLSX_EXTENSION))
                        ? new XSSFWorkbook() : new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
                messageSource.getMessage("report.sheet", null, locale) + " 1")); // new Sheet
        // write headers
        Row row = sheet.createRow(0);
        int c = 0;
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerClubCard", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerLastName", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerFirstName", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTeamName", null, locale).toUpperCase()));
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTnmts", null, locale).toUpperCase()));
        row.createCell(c).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPoints", null, locale).toUpperCase()));
        // write contents
        Page<LeagueRankTO> ranking = leagueService.getRanking(leagueId,
                StandingsOrder.chips, 0, ServiceUtil.DEFAULT_MAX_COUNT);
        // The row counter advances only for non-null entries, so unlike the list-index loops above
        // the rows are consecutive, with no gaps.
        int i=0;
        for(LeagueRankTO rank : ranking) {
            if (rank != null) {
                i++;
                row = sheet.createRow(i);
                c = 0;
                row.createCell(c++).setCellValue(createHelper.createRichTextString(
                        rank.getClubCard()));
                row.createCell(c++).setCellValue(createHelper.createRichTextString(
                        rank.getLastName() != null ? rank.getLastName().toUpperCase() : ""));
                row.createCell(c++).setCellValue(createHelper.createRichTextString(
                        rank.getFirstName() != null ? rank.getFirstName().toUpperCase() : ""));
                row.createCell(c++).setCellValue(createHelper.createRichTextString(
                        rank.getTeam()));
                row.createCell(c++).setCellValue(rank.getTournaments());
                row.createCell(c).setCellValue(rank.getPoints());
            }
        }
        // write file and return
        return ServiceUtil.saveWorkbook(workbook, destFileUri);
    }

    /**
     * Exports the team ranking of a league, ordered by chips and limited to the first
     * ServiceUtil.DEFAULT_MAX_COUNT entries, as team name and points. Returns the result of
     * ServiceUtil.saveWorkbook.
     */
    @Override
    public boolean saveTeamRankingToExcel(String destFileUri, long leagueId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(destFileUri));
        Preconditions.checkArgument(leagueId > 0);
        Locale locale = LocaleContextHolder.getLocale();
        Workbook workbook
                = (destFileUri.toLowerCase().endsWith(XLSX_EXTENSION))
                        ? new XSSFWorkbook() : new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(
                messageSource.getMessage("report.sheet", null, locale) + " 1")); // new Sheet
        // write headers
        Row row = sheet.createRow(0);
        int c = 0;
        row.createCell(c++).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerTeamName", null, locale).toUpperCase()));
        row.createCell(c).setCellValue(createHelper.createRichTextString(
                messageSource.getMessage("report.headerPoints", null, locale).toUpperCase()));
        // write contents
        Page<TeamRankTO> ranking = leagueService.getTeamRanking(leagueId,
                StandingsOrder.chips, 0, ServiceUtil.DEFAULT_MAX_COUNT);
        // As in the player ranking, the row counter advances only for non-null entries, so the
        // rows are consecutive.
        int i=0;
        for(TeamRankTO rank : ranking) {
            if (rank != null) {
                i++;
                row = sheet.createRow(i);
                c = 0;
                row.createCell(c++).setCellValue(createHelper.createRichTextString(
                        rank.getTeam()));
                row.createCell(c).setCellValue(rank.getPoints());
            }
        }
        // write file and return
        return ServiceUtil.saveWorkbook(workbook, destFileUri);
    }

    /**
     * Fills one rewarded-player row: day name or empty, the row number as position, card,
     * upper-case names and prize. The player is the first registration of the performance that has
     * one; a null performance writes no row at all.
     */
    private void appendRewardedRow(Sheet sheet, CreationHelper helper, int rowNum,
            CellStyle currencyCellStyle, Day day, Performance perf) {
        if (perf == null) {
            return;
        }
        Row row = sheet.createRow(rowNum);
        Player player = null;
        if (perf.getRegistrations() != null) {
            for (Registration r : perf.getRegistrations()) {
                if (r == null) {
                    continue;
                }
                player = r.getPlayer();
                if (player != null) {
                    break;
                }
            }
        }
        // When no registration yields a player, a new Player is used so that the card and name
        // cells are written from its unset fields.
        if (player == null) {
            player = new Player();
        }
        int c = 0;
        row.createCell(c++).setCellValue(helper.createRichTextString(
                day != null ? ServiceUtil.dayName(day).toUpperCase() : ""));
        // The position cell repeats the sheet row number, which keeps counting across tournament
        // and day rows.
        row.createCell(c++).setCellValue(rowNum);
        row.createCell(c++).setCellValue(helper.createRichTextString(
                player.getClubCard()));
        row.createCell(c++).setCellValue(helper.createRichTextString(
                player.getLastName() != null ? player.getLastName().toUpperCase() : ""));
        row.createCell(c++).setCellValue(helper.createRichTextString(
                player.getFirstName() != null ? player.getFirstName().toUpperCase() : ""));
        // A null prize is written as 0 so the currency column stays numeric.
        row.createCell(c).setCellValue(perf.getPrize() != null
                ? perf.getPrize().doubleValue() : 0);
        row.getCell(c).setCellStyle(currencyCellStyle);
    }

    /**
     * Fills one standings row in the header order of saveStandingsToExcel: card, names, buy-in
     * amount, day, table, seat, rebuy, double chance and add-on counts, optional knockout value,
     * timeliness, prize, chips and end level. With a day, the day label and the purchase count
     * refer to that day; without one, they come from the performance itself.
     */
    private void appendStandingsRow(Sheet sheet, CreationHelper helper, int rowNum,
            CellStyle currencyCellStyle, Tournament t, Day d, Performance perf) {
        if (perf == null) {
            return;
        }
        // Purchases are fetched newest first, but they are only counted below, so the order does
        // not change the result.
        Sort sortByTime = PurchaseRepository.OrderBy.timeDesc();
        Registration reg = null;
        Player player = null;
        // reg ends as the registration whose player was found, or as the last non-null
        // registration when none of them has a player.
        if (perf.getRegistrations() != null) {
            for (Registration r : perf.getRegistrations()) {
                if (r == null) {
                    continue;
                }
                reg = r;
                player = r.getPlayer();
                if (player != null) {
                    break;
                }
            }
        }
        if (reg == null) {
            reg = new Registration();
        }
        if (player == null) {
            player = new Player();
        }
        // The day shown is the day passed in; otherwise the day of the performance's seat, and
        // failing that its end day.
        Day perfDay = d != null ? d : (perf.getSeat() != null ? perf.getSeat().getDay() : perf.getEndDay());
        Row row = sheet.createRow(rowNum);
        int c = 0;
        String clubCard = player.getClubCard();
        // A missing card or the card "0" is written as an empty cell.
        if (clubCard != null && !clubCard.equals("0")) {
            row.createCell(c++).setCellValue(helper.createRichTextString(
                player.getClubCard()));
        } else {
            row.createCell(c++).setCellValue(helper.createRichTextString(""));
        }
        // Missing or empty names are written as "nn" rather than left blank.
        row.createCell(c++).setCellValue(helper.createRichTextString(
                !Strings.isNullOrEmpty(player.getLastName())  ? player.getLastName().toUpperCase() : "nn"));
        row.createCell(c++).setCellValue(helper.createRichTextString(
                !Strings.isNullOrEmpty(player.getFirstName()) ? player.getFirstName().toUpperCase() : "nn"));
        // The buy-in amount comes from the registration's purchasable, and is 0 when there is
        // none.
        row.createCell(c).setCellValue(reg.getPurchasable() != null
                ? reg.getPurchasable().getAmount().doubleValue() : 0);
        row.getCell(c++).setCellStyle(currencyCellStyle);
        row.createCell(c++).setCellValue(helper.createRichTextString(
                ServiceUtil.dayName(perfDay).toUpperCase()));
        // Seated performances show table and seat number as numbers; unseated ones get two empty
        // text cells so later columns keep their places.
        if (perf.getSeat() != null) {
            row.createCell(c++).setCellValue(perf.getSeat().getPk().getTable());
            row.createCell(c++).setCellValue(perf.getSeat().getPk().getPosition());
        } else {
            row.createCell(c++).setCellValue(helper.createRichTextString(""));
            row.createCell(c++).setCellValue(helper.createRichTextString(""));
        }
        // For a day, purchases are limited by the day's major through the repository call; for a
        // whole tournament, every purchase of the performance in the tournament is counted.
        List<Purchase> purchases = d != null
                ? purchaseRepository.findByPerfPlayersAndDayUntil(
                        t.getId(), d.getId(), d.getMajor(), perf.getId(), sortByTime)
                : purchaseRepository.findByTournamentAndPerformance(
                        t.getId(), perf.getId(), sortByTime);
        int aoNum = 0;
        int dcNum = 0;
        int rbNum = 0;
        for (Purchase pa : purchases) {
            // Only add-on, double-chance and rebuy purchases are counted; any other type is
            // ignored. The counts are written as rebuy, double chance, add-on to match the header
            // order.
            switch (pa.getPurchasable().getType()) {
                case ao:
                    aoNum++;
                    break;
                case dc:
                    dcNum++;
                    break;
                case rb:
                    rbNum++;
                    break;
                default:
                    break;
            }
        }
        row.createCell(c++).setCellValue(rbNum);
        row.createCell(c++).setCellValue(dcNum);
        row.createCell(c++).setCellValue(aoNum);
        // Same condition as the header in saveStandingsToExcel, so the knockout cell exists
        // exactly when its column does.
        if (t.getKnockoutToken().compareTo(BigDecimal.ZERO) > 0) {
            row.createCell(c).setCellValue(perf.getKnockoutToken().doubleValue());
            row.getCell(c++).setCellStyle(currencyCellStyle);
        }
        row.createCell(c++).setCellValue(perf.isTimeliness());
        // The prize is the sum of the tournament prize and the day prize, each counted only when
        // above zero; 100 and 20 give 120, while a tournament prize of 0 with a day prize of 20
        // gives 20.
        double prize = 0;
        if (perf.getPrize() != null && perf.getPrize().compareTo(BigDecimal.ZERO) > 0) {
            prize = perf.getPrize().doubleValue();
        }
        if (perf.getDayPrize() != null && perf.getDayPrize().compareTo(BigDecimal.ZERO) > 0) {
            prize += perf.getDayPrize().doubleValue();
        }
        row.createCell(c).setCellValue(prize);
        row.getCell(c++).setCellStyle(currencyCellStyle);
        // The chips cell holds the points only while the performance has no end level; once it has
        // one, chips show 0 and the next cell holds the level and its time, such as "7 - "
        // followed by ServiceUtil.secondsToText of the end-level seconds.
        row.createCell(c++).setCellValue(
                perf.getEndLevel() == null ? perf.getPoints() : 0);
        if (perf.getEndLevel() != null) {
            row.createCell(c).setCellValue(
                    helper.createRichTextString(
                        perf.getEndLevel() +" - " + ServiceUtil.secondsToText(perf.getEndLevelSeconds())));
        }
    }

    /**
     * Converts a character count into POI column width units of 1/256 of a character, scaling by
     * 1.14388 and truncating first; 25 characters give 28 after truncation, times 256, which is
     * 7168.
     */
    private static int calculateExcelColumnWidthInChars(int maxNumCharacters) {
        return ((int) (1.14388 * maxNumCharacters)) * 256;
    }

}
