/*
 * Static helpers for the service layer. They read the logged-in user, build player sort orders and
 * walk the tree of tournament days through their sources. They add and take back league provisions
 * on payments, and they check and format membership card numbers. They decide card expiry and
 * renewal against club dates, and they read spreadsheet cells and image files. The only shared
 * state is a country-name map that is built lazily. subtractProvisions and restoreProvisions both
 * get each league's share from calculateProvision, so one payment cancels out only when both calls
 * pass the same paid value and purchasable type.
 */
package it.ralnelio.cm.util;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Currency;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.LeagueTournament;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.TournamentStats;
import it.ralnelio.cm.db.DbFunction;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.repository.LeagueTournamentRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.to.DayTO;
import it.ralnelio.cm.to.RequiredPersonalDataTO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class ServiceUtil {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	public static final int DEFAULT_UPLOAD_DAYS = 15;
	public static final int DEFAULT_PAGE_SIZE = 100;
	public static final int DEFAULT_MAX_COUNT = 100000;
	public static final int TOP_PLAYERS_COUNT = 10;
	/**
	 * Four hours: 60 * 60 * 1000 ms per hour times 4 gives 14,400,000 ms. The product is computed
	 * in int and fits.
	 */
	public static final long BACKUP_MIN_INTERVAL_MILLIS = 1 * 60 * 60 * 1000 * 4;
	public static final long SIMULATED_STANDINGS_GAP_MILLIS = 10L;
	public static final long DEBUG_DELAY_DIV = 10L;
	public static final double ONE_GB_IN_BYTES = 1024d * 1024 * 1024;
	public static final String BUNDLE_NAME = "application";
	/**
	 * Built in the JVM's default time zone, not UTC.
	 */
	public static final DateTime MIN_DATE_TIME = new DateTime(1970, 1, 1, 0, 0);
	public static final String BACKUP_FILE_EXT = "bak";
	public static final String CLUB_FILE_NAME_FORMAT = "C_%d.%s";
	/**
	 * The month argument is zero-padded to two digits, so month 4 prints as 04.
	 */
	public static final String PLAYER_FILE_NAME_FORMAT = "%d%02d/P%d_%d.%s"; // yyyymm/PplayerId_%d
	public static final String ATTACHMENT_DIR_NAME_FORMAT = "p/%d";
	public static final String TOURNAMENT_FILE_NAME_FORMAT = "%d%02d/T%d_%d.%s"; // yyyymm/TtournamentId_%d
	public static final String VIEWER_FILE_NAME_FORMAT = "%d%02d/%d.%s";
	public static final String PLAYER_FILE_NAME_REPLACE_FORMAT = "/P%d"; // /PplayerId
	public static final String REDRAW_FILE_NAME_FORMAT = "%s %s.%s";
	public static final Pattern MGMT_PATTERN = Pattern
			.compile("(?i).*(club|backup|call|merge|runscript|script|alter|create|drop|truncate).*");
	/**
	 * Matches the "/P0" segment that PLAYER_FILE_NAME_FORMAT produces when the player id is 0.
	 */
	public static final Pattern NEW_PLAYER_FILE_NAME_PATTERN = Pattern.compile("/P0");
	public static final DateTimeFormatter ISO8601_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");
	/**
	 * Four-digit year and day of year, with the day not padded.
	 */
	public static final DateTimeFormatter DAY_OF_YEAR_FORMATTER = DateTimeFormat.forPattern("yyyy-D");
	/**
	 * dayName appends the letter at index minor - 1, so minors 1 to 26 map to A to Z. A minor
	 * above 26 makes charAt throw StringIndexOutOfBoundsException.
	 */
	private static final String MINOR_DAY_NAMES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * A card is 1 to 32 ASCII letters or digits with nothing else.
	 */
	private static final Pattern CARD_PATTERN = Pattern.compile("^[A-Za-z0-9]{1,32}$");
	/**
	 * Digits with no leading zero. networkCard strips leading zero-like characters before matching
	 * against this.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("[1-9][0-9]*");
	/**
	 * Either a 16-character code of letters and restricted digit-or-letter positions, or 11
	 * digits. taxCodeIsValid uses matches(), so the whole input must fit one alternative.
	 */
	private static final Pattern IT_TAXCODE_PATTERN = Pattern
			.compile(
					"^([A-Za-z]{6}[0-9lmnpqrstuvLMNPQRSTUV]{2}[abcdehlmprstABCDEHLMPRST][0-9lmnpqrstuvLMNPQRSTUV]{2}[A-Za-z][0-9lmnpqrstuvLMNPQRSTUV]{3}[A-Za-z])|([0-9]{11})$");
	/**
	 * Maps the lower-cased display country name to its ISO code. The field is volatile so that a
	 * map assigned by one thread is seen by others. Two threads may each build a map, and the last
	 * assignment wins.
	 */
	private static volatile Map<String, String> countries;

	/**
	 * Returns the name of the Spring Security authentication bound to the current thread's
	 * context, or null when none is set.
	 */
	public static String getLoggedUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null) {
			return authentication.getName();
		}
		return null;
	}

	/**
	 * Looks up the two-letter ISO code by country display name in the default display locale,
	 * ignoring case. For example, with an English default locale "italy" gives "IT". Unknown names
	 * give null, and a null name throws NullPointerException.
	 */
	public static String getUn2(String countryName) {
		Map<String, String> map = countries;
		if (map == null) {
			map = new HashMap<>();
			for (String iso : Locale.getISOCountries()) {
				Locale l = new Locale("", iso);
				map.put(l.getDisplayCountry().toLowerCase(), iso);
			}
			// The field is assigned only after the loop has filled the map, so readers never see a
			// partly built map.
			countries = map;
		}
		return map.get(countryName.toLowerCase());
	}

	/**
	 * Keeps the default locale's currency layout but replaces the symbol with currency.toString(),
	 * or with no symbol when currency is null. A new format is built on each call.
	 */
	public static NumberFormat getCurrencyFormat(Currency currency) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		DecimalFormat df = (DecimalFormat) nf;
		// getDecimalFormatSymbols returns a copy, so the changed symbols must be set back for them
		// to take effect.
		DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
		decimalFormatSymbols.setCurrencySymbol(currency != null ? currency.toString() : "");
		df.setDecimalFormatSymbols(decimalFormatSymbols);
		return df;
	}

	/**
	 * Treats the LocalDateTime fields as UTC wall-clock time and shifts them into the default
	 * zone. With a default zone of UTC+1, a value of 12:00 becomes 11:00Z through toDate().
	 * convertUTCToLocal then adds one hour to give 12:00Z, which shows as 13:00 local.
	 */
	public static DateTime utcToDateTime(LocalDateTime utc) {
		if (utc == null) {
			return null;
		}
		long utcMillis = DateTimeZone.getDefault().convertUTCToLocal(utc.toDate().getTime());
		return new DateTime(utcMillis);
	}

	/**
	 * Example: tournament "Spring", label "Day" and coded name "2A" give "Spring - Day 2A".
	 */
	public static String fullDayName(Day day, String dayLabel) {
		return String.format("%s - %s %s", day.getTournament().getName(), dayLabel, day.codedName());
	}

	public static boolean hasSources(Day day) {
		return day.getSources() != null && !day.getSources().isEmpty();
	}

	/**
	 * Finds the days that feed into a day. Orphans are days of the previous major that have no
	 * destination. A day with minor <= 0 gets its own sources followed by all orphans. For any
	 * other day, non-empty sources win and orphans are the fallback. Example: day 3 with source 2A
	 * and orphan 2B gives [2A, 2B], while day 3B with source 2C gives [2C].
	 */
	public static List<Day> previousDays(final Day day, Collection<Day> allDays) {
		List<Day> orphans = allDays.stream()
				.filter(d -> d.getMajor() == day.getMajor() - 1 && d.getDestination() == null)
				.collect(Collectors.toList());
		// return sources or orphans or empty or non-empty list
		List<Day> sources = day.getSources() != null ? day.getSources() : Collections.emptyList();
		if (day.getMinor() <= 0 && !orphans.isEmpty()) {
			List<Day> result = Lists.newArrayList(sources);
			result.addAll(orphans);
			return result;
		} else if (!sources.isEmpty()) {
			return sources;
		}
		return orphans;
	}

	/**
	 * Depth-first list of the day followed by every day reached through previousDays. A branch
	 * ends at major 1 or below. A day reached along two paths is listed once per path.
	 */
	public static List<Day> daySubtree(final Day day, Collection<Day> allDays) {
		if (day.getMajor() <= 1) {
			return Collections.singletonList(day);
		}
		List<Day> days = Lists.newArrayList(day);
		previousDays(day, allDays).forEach(d -> days.addAll(daySubtree(d, allDays)));
		return days;
	}

	/**
	 * Keeps daySubtree's order, duplicates included.
	 */
	public static List<Long> idsOfDaySubtree(final Day day, Collection<Day> allDays) {
		return daySubtree(day, allDays).stream().map(Day::getId).collect(Collectors.toList());
	}

	/**
	 * Returns the correct order clause on orderProp field. If orderProp is not
	 * valid returns the default order clause by lastName and firstName
	 * 
	 * @param orderProp name of the field to sort by
	 * @param orderAsc  true if the sort order is ascending direction
	 * @return the sort to apply
	 */
	public static Sort playerSort(String orderProp, boolean orderAsc) {
		// Most nullable columns put nulls first when ascending and last when descending, so a null
		// sorts as the smallest value. Phone and email reverse this and sort nulls as the largest.
		// clubCard, statusPoints, credits and count keep the store's default null order.
		Sort.Direction direction = orderAsc ? Sort.Direction.ASC : Sort.Direction.DESC;
		List<Sort.Order> orders = new ArrayList<>();
		if ("gender".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "gender");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("birthday".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "birthday");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("birthLocation".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "birthLocation");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("taxCode".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "taxCode");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("nation".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "nation");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("startDate".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "startDate");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("renewDate".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "renewDate");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("expirationDate".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "expirationDate");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("clubCard".equalsIgnoreCase(orderProp)) {
			orders.add(new Sort.Order(direction, "clubCard"));
		} else if ("networkCard".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "networkCard");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("statusPoints".equalsIgnoreCase(orderProp)) {
			orders.add(new Sort.Order(direction, "statusPoints"));
		} else if ("credits".equalsIgnoreCase(orderProp)) {
			orders.add(new Sort.Order(direction, "credits"));
		} else if ("banUntil".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "banUntil");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("suspendUntil".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "suspendUntil");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("phone".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "phone");
			orders.add(orderAsc ? order.nullsLast() : order.nullsFirst());
		} else if ("email".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "email");
			orders.add(orderAsc ? order.nullsLast() : order.nullsFirst());
		} else if ("facebook".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "facebook");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("twitter".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "twitter");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("profession".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "profession");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("team".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "team");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("promoter".equalsIgnoreCase(orderProp)) {
			Sort.Order order = new Sort.Order(direction, "promoter");
			orders.add(orderAsc ? order.nullsFirst() : order.nullsLast());
		} else if ("count".equalsIgnoreCase(orderProp)) {
			orders.add(new Sort.Order(direction, "count"));
		}
		// When a known column was chosen, lastName and firstName only break ties and always sort
		// ascending. For an unknown or null orderProp they form the whole sort and follow the
		// requested direction. Both names compare case-insensitively with nulls last.
		boolean hasOrders = !orders.isEmpty();
		orders.add(new Sort.Order(hasOrders ? Sort.Direction.ASC : direction, "lastName").ignoreCase().nullsLast());
		orders.add(new Sort.Order(hasOrders ? Sort.Direction.ASC : direction, "firstName").ignoreCase().nullsLast());
		return new Sort(orders);
	}

	/**
	 * Scheduled and active tournaments are read through viewFindById on every call, and the result
	 * is never saved. Other tournaments use the stored row. When no row exists, one is computed
	 * with calcById and saved, so later calls reuse it.
	 */
	public static TournamentStats getTournamentStats(TournamentStatsRepository statsRepository, Tournament tournament) {
		if (Objects.equals(tournament.getStatus(), Tournament.Status.scheduled)
				|| Objects.equals(tournament.getStatus(), Tournament.Status.active)) {
			return statsRepository.viewFindById(tournament.getId());
		} else {
			TournamentStats stats = statsRepository.findOne(tournament.getId());
			if (stats == null) {
				return statsRepository.save(statsRepository.calcById(tournament.getId()));
			} else {
				return stats;
			}
		}
	}

	/**
	 * Linear search of the day's tournament additions by id. Returns null when the day is null or
	 * no addition matches, and skips null entries.
	 */
	public static Purchasable findPurchasable(Day day, long purchasableId) {
		if (day == null) {
			return null;
		}
		Tournament tournament = day.getTournament();
		for (Purchasable p : tournament.getAdditions()) {
			if (p != null && Objects.equals(p.getId(), purchasableId)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Works on the leagues in list order. Each league's share is computed from the full paidValue
	 * and added to its LeagueTournament provision. The running residual only decides whether later
	 * leagues are reached. Example: paid 100, with a first league at 0.1 and a second at a fixed
	 * 5, gives 10.00 (residual 90) and then 5.00. Objects change only in memory; the repository
	 * overload saves them.
	 */
	public static void subtractProvisions(List<LeagueTournament> list, BigDecimal paidValue,
			PurchasableType purchasableType) {
		if (list != null && paidValue != null) {
			BigDecimal residualValue = paidValue;
			for (int i = 0; i < list.size() && residualValue.compareTo(BigDecimal.ZERO) > 0; i++) {
				LeagueTournament lt = list.get(i);
				if (lt != null) {
					BigDecimal prov = calculateProvision(lt.getLeague1(), paidValue, purchasableType);
					residualValue = residualValue.subtract(prov);
					// A null existing provision counts as zero.
					lt.setProvision(lt.getProvision() != null ? lt.getProvision().add(prov) : prov);
				}
			}
		}
	}

	/**
	 * Loads the tournament's league links, applies the in-memory update and saves every non-null
	 * link. A null tournamentId throws NullPointerException when it is unboxed for the > 0 test.
	 */
	public static void subtractProvisions(LeagueTournamentRepository leagueTournamentRepository, Long tournamentId,
			BigDecimal paidValue, PurchasableType purchasableType) {
		if (leagueTournamentRepository != null && tournamentId > 0 && paidValue != null) {
			List<LeagueTournament> list = leagueTournamentRepository.findByTournamentId(tournamentId);
			if (list != null && !list.isEmpty()) {
				subtractProvisions(list, paidValue, purchasableType);
				for (LeagueTournament lt : list) {
					if (lt != null) {
						leagueTournamentRepository.save(lt);
					}
				}
			}
		}
	}

	/**
	 * Takes back the share from each link whose provision is positive, recomputing it with
	 * calculateProvision and saving each link at once. The result is clamped at zero: a provision
	 * of 3.00 with a share of 5.00 becomes 0. There is no running residual here, so every eligible
	 * link is reduced.
	 */
	public static void restoreProvisions(LeagueTournamentRepository leagueTournamentRepository,
			List<LeagueTournament> list, BigDecimal paidValue, PurchasableType purchasableType) {
		if (leagueTournamentRepository != null && list != null && !list.isEmpty() && paidValue != null
				&& paidValue.compareTo(BigDecimal.ZERO) > 0) {
			for (LeagueTournament lt : list) {
				if (lt != null && lt.getProvision() != null && lt.getProvision().compareTo(BigDecimal.ZERO) > 0) {
					BigDecimal prov = calculateProvision(lt.getLeague1(), paidValue, purchasableType);
					lt.setProvision(lt.getProvision().subtract(prov).max(BigDecimal.ZERO));
					leagueTournamentRepository.save(lt);

				}
			}
		}
	}

	/**
	 * With a null type, calculateProvision applies only the league's general provision flag and
	 * skips the ao, dc and rb checks.
	 */
	public static void restoreProvisions(LeagueTournamentRepository leagueTournamentRepository,
			List<LeagueTournament> list, BigDecimal paidValue) {
		restoreProvisions(leagueTournamentRepository, list, paidValue, null);
	}

	/**
	 * A null list throws NullPointerException and an empty one throws IllegalStateException. A
	 * single seat is returned without using the random source.
	 */
	public static Seat randomSeat(List<Seat> seatList) {
		checkNotNull(seatList);
		checkState(!seatList.isEmpty());
		if (seatList.size() == 1) {
			return seatList.get(0);
		} else {
			return seatList.get(PlatformUtil.getRandom().nextInt(seatList.size()));
		}
	}

	/**
	 * Returns -1 for an empty list rather than throwing, and 0 for one element without drawing a
	 * random number.
	 */
	public static <T> int randomIndex(List<? extends T> list) {
		checkNotNull(list);
		switch (list.size()) {
		case 0:
			return -1;
		case 1:
			return 0;
		default:
			return PlatformUtil.getRandom().nextInt(list.size());
		}
	}

	/**
	 * A null or empty code is always invalid. The pattern is enforced only when
	 * RequiredPersonalDataTO.fromDongle() reports that a tax code is required; otherwise any
	 * non-empty string passes. The required data is read again on every call.
	 */
	public static boolean taxCodeIsValid(String taxCode) {
		RequiredPersonalDataTO requiredData = RequiredPersonalDataTO.fromDongle();
		return !Strings.isNullOrEmpty(taxCode)
				&& (!requiredData.isTaxCode() || IT_TAXCODE_PATTERN.matcher(taxCode).matches());
	}

	/**
	 * Builds a 12-digit number from the current UTC time: two-digit year of century, three-digit
	 * day of year, five-digit second of day (at most 86399) and hundredths of a second. Example:
	 * year 5, day 45, second 3600 and millis 987 give "050450360098". Two calls within the same
	 * hundredth give the same number.
	 */
	public static String generateCardNumber() {
		DateTime now = new DateTime(DateTimeZone.UTC);
		return String.format("%02d%03d%05d%02d", now.getYearOfCentury(), now.getDayOfYear(), now.getSecondOfDay(),
				now.getMillisOfSecond() / 10 % 100);
	}

	/**
	 * Invalid input and cards starting with DEMO give null. When the card starts with
	 * DongleHelper.getUidAsAsciiString(), its first four characters are dropped. If fmt contains
	 * any 'd', leading '0', 'o' and 'O' characters are skipped and the rest is formatted as a
	 * long. Example: "%08d" with "00O123" parses 123 and gives "00000123". "00AB" gives null. A
	 * digit run too long for a long makes parseLong throw NumberFormatException.
	 */
	public static String networkCard(String fmt, String cardNumber) {
		if (Strings.isNullOrEmpty(fmt) || Strings.isNullOrEmpty(cardNumber)
				|| !CARD_PATTERN.matcher(cardNumber).matches()) {
			return null;
		}
		if (cardNumber.startsWith("DEMO")) {
			return null;
		}
		if (cardNumber.startsWith(DongleHelper.getUidAsAsciiString())) {
			cardNumber = cardNumber.substring(4);
		}
		if (fmt.contains("d")) {
			int startPos = 0;
			while (startPos < cardNumber.length() && (cardNumber.charAt(startPos) == '0'
					|| cardNumber.charAt(startPos) == 'o' || cardNumber.charAt(startPos) == 'O')) {
				startPos++;
			}
			// A card made only of zero-like characters, such as "000", gives null rather than 0.
			if (startPos >= cardNumber.length()) {
				return null;
			}
			String numString = cardNumber.substring(startPos);
			if (NUMBER_PATTERN.matcher(numString).matches()) {
				return String.format(fmt, Long.parseLong(numString)).toUpperCase();
			} else {
				return null;
			}
		} else {
			// Without a 'd' the card is only upper-cased, and fmt is not applied.
			return cardNumber.toUpperCase();
		}
	}

	public static String networkCard(String cardNumber) {
		return networkCard(DongleHelper.getCardFormat(), cardNumber);
	}

	/**
	 * Reads the width from a format such as "%08d": it skips leading '%' and '0' characters and
	 * parses what lies before the first 'd', here 8, then compares that with the card's length. A
	 * format without 'd' accepts any card that matches CARD_PATTERN. "%d" has no width and gives
	 * false. The raw card length is checked, not the length after networkCard's stripping.
	 */
	public static boolean matchesNetworkCardLength(String cardNumber) {
		if (Strings.isNullOrEmpty(cardNumber) || !CARD_PATTERN.matcher(cardNumber).matches()) {
			return false;
		}
		String fmt = DongleHelper.getCardFormat();
		if (Strings.isNullOrEmpty(fmt)) {
			return false;
		}
		if (fmt.contains("d")) {
			int startPos = 0;
			while (startPos < fmt.length() && (fmt.charAt(startPos) == '%' || fmt.charAt(startPos) == '0')) {
				startPos++;
			}
			if (startPos >= fmt.length()) {
				return false;
			}
			int endPos = fmt.indexOf("d");
			if (endPos < 0 || endPos <= startPos) {
				return false;
			} else {
				// Non-digit characters between the skipped prefix and 'd' make parseInt throw
				// NumberFormatException.
				int length = Integer.parseInt(fmt.substring(startPos, endPos));
				return cardNumber.length() == length;
			}
		} else {
			return true;
		}
	}

	/**
	 * Runs only when the club date has passed checkDate and DongleHelper.isInANetwork() is false.
	 * It then moves the date forward in whole years until it is on or after checkDate and returns
	 * true. Example: an expiry 13 months before checkDate moves forward two years. lastUpdateUtc
	 * only ever moves forward to now.
	 */
	public static boolean updateClubExpirationDate(Club club, LocalDate checkDate) {
		if (club != null && club.getExpirationDate() != null && checkDate.isAfter(club.getExpirationDate())
				&& !DongleHelper.isInANetwork()) {
			do {
				club.setExpirationDate(club.getExpirationDate().plusYears(1));
			} while (checkDate.isAfter(club.getExpirationDate()));
			LocalDateTime nowUtc = LocalDateTime.now(DateTimeZone.UTC);
			if (club.getLastUpdateUtc() == null || club.getLastUpdateUtc().isBefore(nowUtc)) {
				club.setLastUpdateUtc(nowUtc);
			}
			return true;
		}
		return false;
	}

	/**
	 * True true if the card can be renewed before expiration date, either early
	 * renewals are allowed or in case of card expiration and renewal after
	 * expiration date.
	 * 
	 * @param club   the club containing timeout parameters
	 * @param player the player to verify
	 * @return true if the player can renew its membership card, false otherwise
	 */
	public static boolean isCardRenewable(Club club, Player player) {
		// Uses today as the check date.
		return isCardRenewable(player, LocalDate.now(), club.getExpirationDate(), //
				club.getEarlyRenewalsDays(), club.getPreExpirationValidityDays());
	}

	/**
	 * True if the membership card is expired, either because expiration date is
	 * reached or because the last renewal is so old that can't be accounted for.
	 * 
	 * @param club   the club containing timeout parameters
	 * @param player the player to verify
	 * @return true if the membership card is expired, false is the card is valid
	 */
	public static boolean isCardExpired(Club club, Player player) {
		return isCardExpired(player, LocalDate.now(), club.getExpirationDate(), //
				club.getPreExpirationValidityDays());
	}

	/**
	 * Asks whether the card would count as expired earlyRenewalsDays + 1 days after checkDate.
	 * Example: with 30 early days and no club date, a card expiring in 20 days is tested 31 days
	 * ahead, so it is renewable now.
	 */
	public static boolean isCardRenewable(Player player, LocalDate checkDate, LocalDate expirationDate,
			int earlyRenewalsDays, int preExpirationValidityDays) {
		checkNotNull(player);
		checkNotNull(checkDate);
		checkArgument(earlyRenewalsDays >= 0);
		checkArgument(preExpirationValidityDays >= 0);
		LocalDate someDaysFromCheckDate = checkDate.plusDays(earlyRenewalsDays + 1);
		return isCardExpired(player, someDaysFromCheckDate, expirationDate, preExpirationValidityDays);
	}

	/**
	 * Without a club date, the player's own expiration is compared with checkDate. With one,
	 * bonusStartDate lies preExpirationValidityDays + 1 days before it, or on it when that is 0.
	 * The card is expired when the player's expiration falls before bonusStartDate, or when
	 * checkDate is past the club date and the last renewal was not after bonusStartDate. Example:
	 * club date D with 9 days gives D-10, so a card renewed on D-5 stays valid at D+1. The
	 * player's expiration and renew dates must be non-null.
	 */
	public static boolean isCardExpired(Player player, LocalDate checkDate, LocalDate expirationDate,
			int preExpirationValidityDays) {
		checkNotNull(player);
		checkNotNull(checkDate);
		checkArgument(preExpirationValidityDays >= 0);
		if (expirationDate != null) {
			// if the expirationDate is too far in the future we pretend it doesn't exists
			if (expirationDate.isAfter(LocalDate.now().plusYears(1))) {
				return false;
			}
			int diffDays = preExpirationValidityDays > 0 ? preExpirationValidityDays + 1 : 0;
			LocalDate bonusStartDate = expirationDate.minusDays(diffDays);
			return player.getExpirationDate().isBefore(bonusStartDate)
					|| expirationDate.isBefore(checkDate) && !player.getRenewDate().isAfter(bonusStartDate);
		} else {
			return player.getExpirationDate().isBefore(checkDate);
		}
	}

	/**
	 * For an expired card under a club with an expiration date, the player's expiration is capped
	 * at one year before the club date. The date is only ever lowered, never raised.
	 */
	public static void fixExpirationDate(Club club, Player player) {
		checkNotNull(club);
		if (player != null && club.getExpirationDate() != null) {
			boolean expired = isCardExpired(club, player);
			LocalDate upperLimit = club.getExpirationDate().minusYears(1);
			if (expired && upperLimit.isBefore(player.getExpirationDate())) {
				player.setExpirationDate(upperLimit);
			}
		}
	}

	/**
	 * Multiplies share by pool and rounds with DbFunction.bankersRound. Returns zero when either
	 * value is zero or negative. Only prizePool is null-checked, so a null share throws
	 * NullPointerException.
	 */
	public static BigDecimal calculateReward(BigDecimal prizePool, BigDecimal share) {
		checkNotNull(prizePool);
		if (prizePool.compareTo(BigDecimal.ZERO) > 0 && share.compareTo(BigDecimal.ZERO) > 0) {
			return DbFunction.bankersRound(share.multiply(prizePool));
		} else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Formats as mm:ss with minutes not capped at 59: 75 gives "01:15" and 3725 gives "62:05".
	 */
	public static String secondsToText(int value) {
		int minutes = Math.floorDiv(value, 60);
		int seconds = value % 60;
		return (minutes < 10 ? "0" : "") + minutes + (seconds < 10 ? ":0" : ":") + seconds;
	}

	/**
	 * Maps each header cell of the first row to its column index. The key is the bundle's own
	 * header text, so callers look columns up with the same bundle string whatever the sheet's
	 * case or surrounding spaces. Unknown headers are dropped, and a repeated header keeps its
	 * last column. A non-text header cell makes getStringCellValue throw, and a missing bundle key
	 * throws MissingResourceException.
	 */
	public static Map<String, Integer> decodeColumns(Sheet sheet) {
		if (sheet == null || sheet.getRow(0) == null) {
			return Collections.emptyMap();
		}
		Map<String, Integer> result = Maps.newHashMap();
		Iterator<Cell> cellIter = sheet.getRow(0).cellIterator();
		while (cellIter.hasNext()) {
			Cell cell = cellIter.next();
			if (cell == null) {
				continue;
			}
			ResourceBundle rb = ResourceBundle.getBundle(BUNDLE_NAME);
			String value = cell.getStringCellValue().trim();
			if (rb.getString("report.headerClubCard").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerClubCard"), cell.getColumnIndex());
			} else if (rb.getString("report.headerFirstName").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerFirstName"), cell.getColumnIndex());
			} else if (rb.getString("report.headerLastName").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerLastName"), cell.getColumnIndex());
			} else if (rb.getString("report.headerRegDate").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerRegDate"), cell.getColumnIndex());
			} else if (rb.getString("report.headerCardExpire").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerCardExpire"), cell.getColumnIndex());
			} else if (rb.getString("report.headerCardRenew").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerCardRenew"), cell.getColumnIndex());
			} else if (rb.getString("report.headerBirthday").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerBirthday"), cell.getColumnIndex());
			} else if (rb.getString("report.headerGender").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerGender"), cell.getColumnIndex());
			} else if (rb.getString("report.headerTaxCode").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerTaxCode"), cell.getColumnIndex());
			} else if (rb.getString("report.headerPhone").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerPhone"), cell.getColumnIndex());
			} else if (rb.getString("report.headerEmail").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerEmail"), cell.getColumnIndex());
			} else if (rb.getString("report.headerCountry").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerCountry"), cell.getColumnIndex());
			} else if (rb.getString("report.headerPhoto").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerPhoto"), cell.getColumnIndex());
			} else if (rb.getString("report.headerBuyIn").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerBuyIn"), cell.getColumnIndex());
			} else if (rb.getString("report.headerRebuy").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerRebuy"), cell.getColumnIndex());
			} else if (rb.getString("report.headerChance2").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerChance2"), cell.getColumnIndex());
			} else if (rb.getString("report.headerAddon").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerAddon"), cell.getColumnIndex());
			} else if (rb.getString("report.headerKnockout").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerKnockout"), cell.getColumnIndex());
			} else if (rb.getString("report.headerChips").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerChips"), cell.getColumnIndex());
			} else if (rb.getString("report.headerTable").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerTable"), cell.getColumnIndex());
			} else if (rb.getString("report.headerSeat").equalsIgnoreCase(value)) {
				result.put(rb.getString("report.headerSeat"), cell.getColumnIndex());
			}
		}
		return result;
	}

	/**
	 * Strings are trimmed; only an empty one becomes null, so all spaces give "". Plain numbers
	 * are printed with no decimals, so 12345.0 gives "12345" and 12.6 rounds to "13". Dates use
	 * Date.toString(), and formulas give their formula text, not their result.
	 */
	public static String extractCard(Cell cell) {
		if (cell == null) {
			return null;
		}
		switch (cell.getCellTypeEnum()) {
		case STRING:
			String s = cell.getRichStringCellValue().getString();
			return !Strings.isNullOrEmpty(s) ? s.trim() : null;
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return cell.getDateCellValue().toString();
			} else {
				return String.format("%.0f", cell.getNumericCellValue());
			}
		case BOOLEAN:
			return cell.getBooleanCellValue() + "";
		 case FORMULA: 
		     return cell.getCellFormula();
		default:
			return null;
		}
	}
	
	/**
	 * Turns extractString's null into an empty string.
	 */
	public static String extractNotNullString(Cell cell) {
		String s = extractString(cell);
		return s != null ? s : "";
	}

	/**
	 * Same as extractCard except for plain numbers, which go through BigDecimal.valueOf and keep
	 * the double's shortest text. So 12345.0 gives "12345.0", 1.5 gives "1.5" and 1e20 prints in
	 * full without an exponent.
	 */
	public static String extractString(Cell cell) {
		if (cell == null) {
			return null;
		}
		switch (cell.getCellTypeEnum()) {
		case STRING:
			String s = cell.getRichStringCellValue().getString();
			return !Strings.isNullOrEmpty(s) ? s.trim() : null;
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return cell.getDateCellValue().toString();
			} else {
				return BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString();
			}
		case BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		 case FORMULA: 
		     return cell.getCellFormula();
		default:
			return null;
		}
	}

	/**
	 * Text is parsed by Joda's ISO parser, so an ISO form such as yyyy-MM-dd is expected and other
	 * text throws IllegalArgumentException. Date-formatted numbers go through java.util.Date in
	 * the default zone. Other numbers, booleans and formulas give null.
	 */
	public static LocalDate extractLocalDate(Cell cell) {
		if (cell == null) {
			return null;
		}
		switch (cell.getCellTypeEnum()) {
		case STRING:
			String s = cell.getRichStringCellValue().getString();
			return !Strings.isNullOrEmpty(s) ? new LocalDate(s.trim()) : null;
		case NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				return new LocalDate(cell.getDateCellValue());
			} else {
				return null;
			}
		default:
			return null;
		}
	}

	/**
	 * Only the first character of a text cell counts: 'm' or 'M' gives M, and 'f' or 'F' gives F.
	 * Leading spaces are not trimmed, so " M" gives null.
	 */
	public static Gender extractGender(Cell cell) {
		if (cell != null && cell.getCellTypeEnum() == CellType.STRING) {
			String s = cell.getRichStringCellValue().getString();
			if (!Strings.isNullOrEmpty(s)) {
				if (s.startsWith("m") || s.startsWith("M")) {
					return Gender.M;
				} else if (s.startsWith("f") || s.startsWith("F")) {
					return Gender.F;
				}
			}
		}
		return null;
	}

	/**
	 * An explicit name wins. Otherwise the name is the major number plus the minor's letter: major
	 * 3 with minor 2 gives "3B", and minor 0 gives "3".
	 */
	public static String dayName(Day day) {
		if (!Strings.isNullOrEmpty(day.getName())) {
			return day.getName();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(day.getMajor());
		if (day.getMinor() > 0) {
			sb.append(MINOR_DAY_NAMES.charAt(day.getMinor() - 1));
		}
		return sb.toString();
	}

	/**
	 * Same rule as dayName(Day), applied to the transfer object.
	 */
	public static String dayName(DayTO dayTo) {
		if (!Strings.isNullOrEmpty(dayTo.getName())) {
			return dayTo.getName();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(dayTo.getMajor());
		if (dayTo.getMinor() > 0) {
			sb.append(MINOR_DAY_NAMES.charAt(dayTo.getMinor() - 1));
		}
		return sb.toString();
	}

	/**
	 * Parses the text through double into BigDecimal and returns the first buy-in whose amount
	 * compares equal, so "50" matches 50.00 because compareTo ignores scale. No match, empty text
	 * or unparsable text all fall back to the first buy-in. An empty list gives null.
	 */
	public static Purchasable searchFirstMatch(String buyInAsString, final List<Purchasable> buyIns) {
		if (!Strings.isNullOrEmpty(buyInAsString)) {
			try {
				final BigDecimal buyIn = BigDecimal.valueOf(Double.parseDouble(buyInAsString));
				return buyIns.stream().filter(b -> buyIn.compareTo(b.getAmount()) == 0).findFirst()
						.orElse(!buyIns.isEmpty() ? buyIns.get(0) : null);
			} catch (NumberFormatException ex) {
				logger.warn(null, ex);
			}
		}
		return !buyIns.isEmpty() ? buyIns.get(0) : null;
	}

	/**
	 * Clamps amount into [minLevel, maxLevel], checking max last so it wins if the two cross. When
	 * a fee applies, feePercent is used as a plain multiplier, the fee is rounded half-up to whole
	 * units and it is subtracted. Points are the remaining value times 100, truncated to int.
	 * Example: amount 250, max 200 and fee 0.1 give buy 200, fee 20, then buy 180 and 18000
	 * points.
	 */
	public static Purchasable getCashValues(Tournament t, BigDecimal amount) {
		BigDecimal buyVal = amount;
		BigDecimal feeVal = BigDecimal.ZERO;
		if (t.getMinLevel() != null && buyVal.compareTo(t.getMinLevel()) < 0) {
			buyVal = t.getMinLevel();
		}
		if (t.getMaxLevel() != null && buyVal.compareTo(t.getMaxLevel()) > 0) {
			buyVal = t.getMaxLevel();
		}
		if (t.isTakeFee() && t.getFeePercent() != null) {
			feeVal = buyVal.multiply(t.getFeePercent()).setScale(0, RoundingMode.HALF_UP);
			buyVal = buyVal.subtract(feeVal);
		}
		int pointsVal = buyVal.multiply(BigDecimal.valueOf(100L)).intValue();
		return new Purchasable(null, PurchasableType.bi, buyVal, feeVal, pointsVal);
	}

	/**
	 * Opens the workbook read-only with no password and returns its first non-null sheet. An empty
	 * workbook or an IOException gives null.
	 */
	public static Sheet getSheetFromXls(File srcFile) {
		checkNotNull(srcFile);
		try (Workbook wb = WorkbookFactory.create(srcFile, null, true)) {
			if (wb.getNumberOfSheets() <= 0) {
				return null;
			}
			Sheet s = null;
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				s = wb.getSheetAt(i);
				if (s != null) {
					break;
				}
			}
			return s;
		} catch (IOException e) {
			logger.warn("Failed to get sheet from XLS file", e);
			return null;
		}
	}

	/**
	 * fileUri must be a URI with the file scheme, because new File(URI) rejects other forms with
	 * an IllegalArgumentException that is not caught here. Syntax and write errors return false. A
	 * failed close is only logged and still returns true.
	 */
	public static boolean saveWorkbook(Workbook workbook, String fileUri) {
		checkNotNull(workbook);
		checkArgument(!Strings.isNullOrEmpty(fileUri));
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(new File(new URI(fileUri)));
			workbook.write(output);
		} catch (URISyntaxException | IOException ex) {
			logger.error("Cannot save file to file system!", ex);
			return false;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {
					logger.info(null, ex);
				}
			}
		}
		return true;
	}
	
	/**
	 * Splits accented letters into a base letter plus combining marks with NFD and deletes the
	 * marks, so "è" becomes "e". Letters with no decomposition, such as ß or ø, pass through
	 * unchanged. A null input throws NullPointerException.
	 */
	public static String deAccent(String str) {
	    String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD); 
	    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	    return pattern.matcher(nfdNormalizedString).replaceAll("");
	}
	
	/**
	 * A null operand counts as absent: (null, 5) gives 5 and (null, null) gives null.
	 */
	public static BigDecimal add(BigDecimal bd1, BigDecimal bd2) {
		if (bd1 == null || bd2 == null) {
			return bd1 != null ? bd1 : bd2;
		}
		return bd1.add(bd2);
	}

	/**
	 * Reads the image at the given path and encodes it again in the given ImageIO format, e.g.
	 * "jpg". An image with transparency is first drawn on an opaque canvas, since JPEG has no
	 * alpha. A missing or unreadable file, or a format with no writer, gives null.
	 */
	public static byte[] getImageDataBytes(Path imagePath, String format) {
		checkNotNull(imagePath);
		checkArgument(!Strings.isNullOrEmpty(format));
		try {
			BufferedImage image = ImageIO.read(imagePath.toFile());
			if (image == null) {
				return null;
			}
			if (image.getColorModel().hasAlpha()) {
				BufferedImage opaque = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = opaque.createGraphics();
				// Color.WHITE is the background for transparent pixels, so they come out white in
				// the output.
				g.drawImage(image, 0, 0, Color.WHITE, null);
				g.dispose();
				image = opaque;
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			if (!ImageIO.write(image, format, output)) {
				logger.warn("No image writer for format {}", format);
				return null;
			}
			return output.toByteArray();
		} catch (IOException ex) {
			logger.warn("Cannot read image {}", imagePath, ex);
			return null;
		}
	}

	/**
	 * A league contributes only when its provision flag is true. Payments of type ao, dc or rb
	 * also need the matching per-type flag; any other type, null included, needs only the general
	 * flag. A positive fixed provisionValue wins and is capped at paidValue; otherwise a positive
	 * provisionPercent is used as a multiplier. The share is rounded half-up to 2 decimals.
	 * Example: paid 30 with value 50 gives 30.00, and paid 30 with percent 0.15 gives 4.50.
	 */
	private static BigDecimal calculateProvision(League l, BigDecimal paidValue, PurchasableType purchasableType) {
		if (paidValue == null || l == null || l.getProvision() == null || !l.getProvision()) {
			return BigDecimal.ZERO;
		}
		if (Objects.equals(PurchasableType.ao, purchasableType)
				&& (l.getProvisionFromAddOn() == null || !l.getProvisionFromAddOn())) {
			return BigDecimal.ZERO;
		}
		if (Objects.equals(PurchasableType.dc, purchasableType)
				&& (l.getProvisionFromDoubleChance() == null || !l.getProvisionFromDoubleChance())) {
			return BigDecimal.ZERO;
		}
		if (Objects.equals(PurchasableType.rb, purchasableType)
				&& (l.getProvisionFromRebuy() == null || !l.getProvisionFromRebuy())) {
			return BigDecimal.ZERO;
		}
		BigDecimal prov = null;
		if (l.getProvisionValue() != null && l.getProvisionValue().compareTo(BigDecimal.ZERO) > 0) {
			prov = paidValue.min(l.getProvisionValue());
		} else if (l.getProvisionPercent() != null && l.getProvisionPercent().compareTo(BigDecimal.ZERO) > 0) {
			prov = paidValue.multiply(l.getProvisionPercent());
		}
		return prov != null ? prov.setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
	}

}
