/*
 * Manages the seats and tables of a tournament day: it queries seats and empty counts, adds tables
 * under a limit read from a hardware key, resizes tables and breaks tables up. Seats are keyed by
 * day, table and position. Day keeps numTables and tableSize in step with the seat rows that
 * addTable, setCount and closeTableDone change. Breaking up a table takes two steps:
 * closeTableStart redraws the table's performances onto other tables, then either closeTableDone
 * deletes the old seats and can schedule tickets, or closeTableRevert frees the seats the redraw
 * took. closeTable runs both steps at once and returns transfer objects for the moved
 * performances.
 */
package it.ralnelio.cm.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import it.ralnelio.cm.component.SeatDrawer;
import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.TableData;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.exception.BusySeatDeleteException;
import it.ralnelio.cm.exception.FewEmptySeatsException;
import it.ralnelio.cm.exception.TableLimitExceededException;
import it.ralnelio.cm.platform.Dongle;
import it.ralnelio.cm.platform.DongleCloseException;
import it.ralnelio.cm.platform.DongleHelper;
import it.ralnelio.cm.platform.DongleNotFoundException;
import it.ralnelio.cm.platform.DongleOpenException;
import it.ralnelio.cm.platform.DongleReadException;
import it.ralnelio.cm.platform.PrintService;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.repository.PerformanceRepository;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.SeatRepository;
import it.ralnelio.cm.repository.TableDataRepository;
import it.ralnelio.cm.to.DayTimerTO;
import it.ralnelio.cm.to.PerformanceTO;
import it.ralnelio.cm.to.PlayerTO;
import it.ralnelio.cm.to.SeatDataTO;
import it.ralnelio.cm.util.ServiceUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SeatService {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Resource(name="messageSource")
	private MessageSource messageSource;

	@Autowired
	private ClubRepository clubRepository;

	@Autowired
	private SeatRepository seatRepository;

	@Autowired
	private TableDataRepository tableDataRepository;

	@Autowired
	private DayRepository dayRepository;

	@Autowired
	private PerformanceRepository performanceRepository;

	@Autowired
	private PrintService printService;

	@Autowired
	private PurchaseRepository purchaseRepository;

	@Autowired
	private SeatDrawer seatDrawer;

	@Autowired
	private DayTimerService dayTimerService;

	@Autowired
	private TaskScheduler taskScheduler;

	public Seat get(long dayId, int table, int position) {
		Preconditions.checkArgument(dayId > 0);
		Preconditions.checkArgument(table > 0);
		Preconditions.checkArgument(position > 0);

		return seatRepository.findByDayAndTableAndPosition(dayId, table, position);
	}

	/**
	 * Get all tables in given day
	 *
	 * @param dayId the day id
	 * @param onlyWithEmptySeats true to only show tables with at least one empty seat. If false show full tables too.
	 * @return all tables data
	 */
	public List<TableData> getAllTables(long dayId, boolean onlyWithEmptySeats) {
		Preconditions.checkArgument(dayId > 0);

		if (onlyWithEmptySeats) {
			return tableDataRepository.getByDayIdOnlyWithEmptySeats(dayId);
		} else {
			return tableDataRepository.getByDayId(dayId);
		}
	}

	/**
	 * Builds one SeatDataTO per occupied seat of the table, in position order; seats without a
	 * performance are skipped, and an unknown day yields an empty list. For each occupied seat it
	 * also fetches the other seats the same performance holds in this day. Through the player of
	 * the first registration, it checks whether that player holds a seat elsewhere in the
	 * tournament. That flag is only ever true or null, never false. closeTableDone uses this list
	 * for the break-up tickets.
	 */
	public List<SeatDataTO> getByTable(long dayId, int tableNum) {
		Preconditions.checkArgument(dayId > 0);
		Preconditions.checkArgument(tableNum > 0);

		Day day = dayRepository.findById(dayId);
		if (day == null) {
			return Collections.emptyList();
		}

		List<Seat> seats = seatRepository.findByDayAndTable(dayId, tableNum, SeatRepository.OrderBy.positionAsc());

		List<SeatDataTO> result = Lists.newArrayListWithExpectedSize(seats.size());
		for (Seat s : seats) {
			int table = s.getPk().getTable();
			int pos = s.getPk().getPosition();

			Performance f = s.getPerformance();
			if (f != null) {
				Boolean hasSeatInOtherDays = null;
				if (f.getRegistrations() != null && !f.getRegistrations().isEmpty()) {
					Registration r = f.getRegistrations().get(0);
					if (r != null) {
						Player p = r.getPlayer();
						if (p != null) {
							List<Seat> l = seatRepository.findByPlayerExcludingDaySeat(day.getTournament().getId(), p.getId(), dayId,
									table, pos);
							if (l != null && !l.isEmpty()) {
								hasSeatInOtherDays = true;
							}
						}
					}
				}

				List<Seat> otherSeats = seatRepository.findByPerfAndDayExcludingTableAndPosition(f.getId(), dayId, table, pos);
				result.add(new SeatDataTO(s, f, otherSeats, hasSeatInOtherDays));
			}
		}

		return result;
	}

	/**
	 * Positions come back in ascending order; with onlyEmpty the list is built from the
	 * repository's empty-seat query for this single table.
	 */
	public List<Integer> getTablePositions(long dayId, int tableNum, boolean onlyEmpty) {
		Preconditions.checkArgument(dayId > 0);
		Preconditions.checkArgument(tableNum > 0);

		List<Seat> seats;
		if (onlyEmpty) {
			seats = seatRepository.findEmptyByDayAndTables(dayId, Collections.singletonList(tableNum),
					SeatRepository.OrderBy.positionAsc());
		} else {
			seats = seatRepository.findByDayAndTable(dayId, tableNum, SeatRepository.OrderBy.positionAsc());
		}

		List<Integer> result = new ArrayList<>(seats.size() + 1);
		for (Seat s : seats) {
			result.add(s.getPk().getPosition());
		}

		return result;
	}

	/**
	 * A positive table counts the seat rows that table actually has. Zero or a negative table
	 * instead reports the day's configured table size, and 0 when the day does not exist.
	 */
	public int getCountByTable(long dayId, int table) {
		Preconditions.checkArgument(dayId > 0);

		if (table > 0) {
			return seatRepository.findByDayAndTable(dayId, table, SeatRepository.OrderBy.positionAsc()).size();
		}

		Day day = dayRepository.findById(dayId);
		if (day != null) {
			return day.getTableSize();
		}

		return 0;
	}

	public int getEmptyCount(long dayId, int excludedTableNum, boolean excludeBooked) {
		Preconditions.checkArgument(dayId > 0);

		// Counts empty seats across the whole day outside the given table; a null result from the
		// repository counts as 0.
		List<Seat> emptySeats = seatRepository.findEmptyByDayExcludingTable(dayId, excludedTableNum,
				SeatRepository.OrderBy.positionAsc());

		return emptySeats != null ? emptySeats.size() : 0;
	}

	@Transactional
	public TableData addTable(long dayId, int tableNum) throws TableLimitExceededException {
		Preconditions.checkArgument(dayId > 0);

		// read table limit from dongle
		byte maxTables = -1;
		DongleHelper.lock();
		try {
			Dongle dongle = new Dongle();
			Object rockeyObj = dongle.newInstance();
			Method rockeyMethod = dongle.getMethod();

			short retVal;
			short[] handle = new short[1];
			int[] lp1 = new int[1];
			int[] lp2 = new int[2];
			short[] p1 = new short[1];
			short[] p2 = new short[1];
			short[] p3 = new short[1];
			short[] p4 = new short[1];
			byte buffer[] = new byte[1024];

			p1[0] = (short) 0xF610;
			p2[0] = (short) 0x3509;

			if (((retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 1, handle, lp1, lp2, p1, p2, p3, p4, buffer)) != 0)) {
				// without a known dongle id the missing dongle is ignored and no table limit applies
				if (DongleHelper.getDongleHid() != null) {
					//
					// No Dongle found exception...
					//
					throw new DongleNotFoundException(retVal);
				}
			} else {
				// dongle found; open it
				lp1[0] = DongleHelper.getDongleHid();
				retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 3, handle, lp1, lp2, p1, p2, p3, p4, buffer);
				if (retVal != 0) {
					// Did not find a dongle exception...
					throw new DongleOpenException(retVal);
				}

				// Read the table limit at offset 520
				p1[0] = (short) 520;
				p2[0] = (short) 1;
				retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 5, handle, lp1, lp2, p1, p2, p3, p4, buffer);
				if (retVal != 0) {
					// Did not read dongle exception...
					throw new DongleReadException(p1[0], retVal);
				}
				// Masking and casting back to byte turns raw values above 127 negative, so only
				// raw values 1 to 9 set a limit; 0, 10 or 200 all leave -1, meaning no limit.
				final byte result = (byte) (buffer[0] & 0xFF);
				maxTables = result > 0 && result < 10 ? result : -1;

				// Close opened Dongle
				retVal = (short) rockeyMethod.invoke(rockeyObj, (short) 4, handle, lp1, lp2, p1, p2, p3, p4, buffer);
				if (retVal != 0) {
					throw new DongleCloseException(retVal);
				}
			}
		} catch (Exception ex) {
			DongleHelper.getErrorHandler().handleException(ex);
		} finally {
			DongleHelper.unlock();
		}

		// With a limit of 4 and 4 active tables counted, the add is refused. The count call takes
		// no day, so it is not limited to dayId.
		if (maxTables > 0 && seatRepository.countActiveTables() >= maxTables) {
			throw new TableLimitExceededException();
		}

		// read day
		Day day = dayRepository.findById(dayId);
		// The limit check runs before the day is read, so an unknown day returns null only after
		// the key has been consulted.
		if (day == null) {
			return null;
		}

		logger.info("Adding table {} in day {}", tableNum, day);

		List<Integer> tables = seatRepository.findTablesByDay(dayId, SeatRepository.OrderBy.tableAsc());
		// A requested number that is zero, negative or already used is replaced by the first free
		// number counting from the day's first table. Example: first table 1, tables [1,2,4],
		// request 2: the scan covers 1 to 3 (1 + three tables) and picks 3. With [1,2,3] there is
		// no gap, so 4 is appended; with no tables, the first table number is used.
		if (tableNum <= 0 || tables.contains(tableNum)) {
			// select first available table number
			tableNum = day.getFirstTable();
			if (!tables.isEmpty()) {
				// check midway gaps
				boolean found = false;
				final int tableLimit = day.getFirstTable() + tables.size();
				for (; tableNum < tableLimit; tableNum++) {
					if (!tables.contains(tableNum)) {
						found = true;
						break;
					}
				}

				// if none found, just append
				if (!found) {
					tableNum = day.getFirstTable() + tables.size();
				}
			}
		}

		// add seats
		for (int s = 0; s < day.getTableSize(); s++) {
			seatRepository.save(new Seat(dayId, tableNum, s + 1));
		}

		// return table data
		final int size = seatRepository.findByDayAndTable(dayId, tableNum, SeatRepository.OrderBy.positionAsc()).size();

		// update day
		day.setNumTables(tables.size() + 1);
		dayRepository.save(day);

		return new TableData(tableNum, 0, size, 0L);
	}

	@Transactional
	public List<PerformanceTO> closeTable(long dayId, int tableNum) throws FewEmptySeatsException {
		Preconditions.checkArgument(dayId > 0);
		Preconditions.checkArgument(tableNum > 0);

		// read day
		Day day = dayRepository.findById(dayId);
		if (day == null || day.getTournament() == null) {
			return Collections.emptyList();
		}

		// close table
		Iterable<Performance> perfs = closeTableStart(day, tableNum);
		closeTableDone(day, tableNum, false);

		return toTransferObjectList(perfs, day, dayTimerService.get(day.getId()));
	}

	@Transactional
	public Iterable<Performance> closeTableStart(Day day, int tableNum) throws FewEmptySeatsException {
		Preconditions.checkNotNull(day);
		Preconditions.checkArgument(tableNum > 0);

		logger.info("Starting close procedure for table {} in day {}", tableNum, day);

		// shuffle tables
		List<Performance> perfs = performanceRepository.findByDayIdAndTable(day.getId(), tableNum);
		List<Performance> assignedPerfs = seatDrawer.shuffleAllExcludingTable(day, perfs, tableNum);

		// store shuffled tables
		List<Seat> assignedSeats = assignedPerfs.stream().map(Performance::getSeat).collect(Collectors.toList());
		seatRepository.save(assignedSeats);

		// save shuffled performances
		return performanceRepository.save(assignedPerfs);

		// closeTableDone will delete old seat and update day
	}

	@Transactional
	public List<Long> closeTableDone(final Day day, int tableNum, final boolean printTickets) {
		Preconditions.checkNotNull(day);
		Preconditions.checkArgument(tableNum > 0);

		logger.info("Ending close procedure for table {} in day {}", tableNum, day);

		final List<SeatDataTO> seatData = printTickets ? getByTable(day.getId(), tableNum) : null;

		List<Seat> toDelete = seatRepository.findByDayAndTable(day.getId(), tableNum, SeatRepository.OrderBy.positionAsc());
		final List<Long> perfIds = toDelete.stream().map(Seat::getPerformance).filter(Objects::nonNull).map(Performance::getId)
				.collect(Collectors.toList());

		seatRepository.delete(toDelete);

		// update day
		day.setNumTables(Math.max(day.getNumTables() - 1, 0));
		dayRepository.save(day);

		if (seatData != null) {
			printTableBreakUp(day, seatData);
		}

		return perfIds;
	}

	@Transactional
	public void closeTableRevert(Day day, int tableNum) {
		Preconditions.checkNotNull(day);
		Preconditions.checkArgument(tableNum > 0);

		logger.info("Canceling close procedure for table {} in day {}", tableNum, day);

		// free the seats assigned on other tables of the same day
		for (Performance p : performanceRepository.findByDayIdAndTable(day.getId(), tableNum)) {
			for (Seat s : seatRepository.findByPerformance(p.getId())) {
				if (s.getPk().getDay() == day.getId().longValue() && s.getPk().getTable() != tableNum) {
					s.setPerformance(null);
					seatRepository.save(s);
				}
			}
		}
	}

	/**
	 * Resizes every table of the day and stores the new tableSize only when all of them succeed. A
	 * table whose performances outnumber numSeats throws BusySeatDeleteException before changing
	 * anything, and that failure is only logged, so tables already resized keep their new size.
	 * Example: three tables with one busy gives two resized tables, a false result and the old
	 * tableSize. A day with no tables returns true and just stores the size.
	 */
	public boolean setCount(long dayId, int numSeats) {
		Preconditions.checkArgument(dayId > 0);

		// read day
		Day day = dayRepository.findById(dayId);
		if (day == null) {
			return false;
		}

		logger.info("Setting size of all tables to {} in day {}", numSeats, day);

		List<Integer> tableNums = seatRepository.findTablesByDay(dayId, SeatRepository.OrderBy.tableAsc());
		if (tableNums != null) {
			int updatedCount = 0;
			for (int tableNum : tableNums) {
				try {
					setNumSeatsForTable(dayId, tableNum, numSeats);
					updatedCount++;
				} catch (BusySeatDeleteException ex) {
					logger.info("Day {}: failed to resize table {} to {} seats", dayId, tableNum, numSeats);
				}
			}

			if (updatedCount == tableNums.size()) {
				day.setTableSize(numSeats);
				dayRepository.save(day);

				return true;
			}
		}

		return false;
	}

	/**
	 * A zero or negative tableNum changes nothing and reports the day's tableSize. Otherwise it
	 * returns the seat count actually left after resizing, and it returns 0 for an unknown day.
	 * The day's own tableSize is not updated here.
	 */
	public int setCountForTable(long dayId, int tableNum, int numSeats) throws BusySeatDeleteException {
		Preconditions.checkArgument(dayId > 0);

		// read day
		Day day = dayRepository.findById(dayId);
		if (day == null) {
			return 0;
		}

		logger.info("Setting table {} size to {} in day {}", tableNum, numSeats, day);

		if (tableNum <= 0) {
			return day.getTableSize();
		}

		// resize table
		setNumSeatsForTable(dayId, tableNum, numSeats);

		return seatRepository.findByDayAndTable(dayId, tableNum, SeatRepository.OrderBy.positionAsc()).size();
	}

	public Long getTableCountInActiveDays() {
		return seatRepository.countTablesByDayStatuses();
	}

	public Long getSeatCountInActiveDays() {
		return seatRepository.countSeatsByDayStatuses();
	}

	@Transactional
	public void setNumSeatsForTable(long dayId, int tableNum, int numSeats) throws BusySeatDeleteException {
		List<Seat> currSeats = seatRepository.findByDayAndTable(dayId, tableNum, SeatRepository.OrderBy.positionAsc());
		if (currSeats.size() < numSeats) {
			for (int pos = currSeats.size() + 1; pos <= numSeats; pos++) {
				seatRepository.save(new Seat(dayId, tableNum, pos));
			}
		} else if (currSeats.size() > numSeats) {
			// check number of performances
			List<Performance> perfs = performanceRepository.findByDayIdAndTable(dayId, tableNum);
			if (perfs.size() > numSeats) {
				throw new BusySeatDeleteException();
			}

			// assign performances to new seats
			int emptySeats = numSeats - perfs.size();
			int i = 0;
			// i stops just past the first numSeats - perfs empty seats, which may stay, together
			// with the occupied seats before them. Example: positions 1 to 5, performances at 2
			// and 5, numSeats 3: one empty seat may stay, so i stops at index 1, right after seat
			// 1.
			while (emptySeats > 0) {
				if (currSeats.get(i).getPerformance() == null) {
					emptySeats--;
				}

				i++;
			}
			// Each later performance moves into index i, the next kept slot. Continuing the
			// example, seat 2 is reassigned to itself and the performance at 5 moves to seat 3,
			// which leaves i at 3.
			for (int j = i; j < currSeats.size(); j++) {
				Performance p = currSeats.get(j).getPerformance();
				if (p != null) {
					Seat s = currSeats.get(i);
					s.setPerformance(p);
					p.setSeat(s);

					// persist both because there is no cascade between performance and seat
					seatRepository.save(s);
					performanceRepository.save(p);

					i++;
				}
			}

			// delete extra seats
			for (; i < currSeats.size(); i++) {
				seatRepository.delete(currSeats.get(i));
			}
		}
	}

	/**
	 * Prints one ticket per seated player of the closed table, with the seat's table and position
	 * and its other seat. It returns quietly when there is no print service, no club row (the
	 * first one stored is used) or no tournament. Locale and day label are resolved here because
	 * LocaleContextHolder is bound to the calling thread. The printing itself is handed to the
	 * task scheduler to run at once, off the caller's thread.
	 */
	private void printTableBreakUp(final Day day, final List<SeatDataTO> seatData) {
		if (printService == null) {
			return;
		}

		// read club
		final Iterator<Club> clubs = clubRepository.findAll().iterator();
		final Club club = clubs.hasNext() ? clubs.next() : null;
		if (club == null) {
			return;
		}

		// read tournament
		final Tournament tournament = day.getTournament();
		if (tournament == null) {
			return;
		}

		// format day name
		final Locale locale = LocaleContextHolder.getLocale();
		final String dayName = messageSource.getMessage("label.day", new Object[] { ServiceUtil.dayName(day) }, locale);

		taskScheduler.schedule(() -> {
			for (SeatDataTO sd : seatData) {
				PlayerTO p = sd.getPlayer();
				if (p != null) {
					printService.printTableBreakUp(club.getName(), club.getCode(), tournament.getName(), dayName, p.getFirstName(),
							p.getLastName(), club.getReEntryLabel(), club.getRebuyLabel(), sd.getOtherTable(),
							sd.getOtherPosition(), p.getClubCard(), sd.getTable(), sd.getPosition());
				}
			}
		}, DateTime.now().toDate());
	}

	/**
	 * Returns an empty list when performances, day or tournament is missing, and skips null
	 * entries. For each performance, the seated and eliminated performances of its registrations'
	 * players in this day are merged into a set, so a performance reached twice counts once. The
	 * first registration of each of these forms a list sorted newest first by time. Purchases are
	 * loaded per performance up to day.getMajor() and passed along with the shared day timer.
	 */
	List<PerformanceTO> toTransferObjectList(Iterable<Performance> performances, Day day, DayTimerTO dayTimer) {
		if (performances == null || day == null) {
			return Collections.emptyList();
		}

		Tournament t = day.getTournament();
		if (t == null) {
			return Collections.emptyList();
		}

		List<PerformanceTO> result = new ArrayList<>();
		for (Performance f : performances) {
			if (f != null) {
				// read the seated and eliminated performances of the registered players in this day
				final Set<Performance> dailyPerfs = f.getRegistrations() == null
						? Collections.emptySet()
						: f.getRegistrations()
							.stream()
							.filter(Objects::nonNull)
							.map(Registration::getPlayer)
							.filter(Objects::nonNull)
							.flatMap(p -> Stream.concat(performanceRepository.findSeatedByDayIdAndPlayerId(day.getId(), p.getId(),
									PerformanceRepository.OrderBy.timeDesc()).stream(),
									performanceRepository.findEliminatedInDayByPlayerId(day.getId(), p.getId(),
											PerformanceRepository.OrderBy.timeDesc()).stream()))
							.collect(Collectors.toSet());

				List<Registration> regs = dailyPerfs.stream().map(s -> s.getRegistrations().stream().findFirst().orElse(null))
						.filter(Objects::nonNull).sorted((a, b) -> b.getTime().compareTo(a.getTime())).collect(Collectors.toList());

				result.add(new PerformanceTO(f, day,
						purchaseRepository.findByPerfPlayersAndDayUntil(t.getId(), day.getId(), day.getMajor(), f.getId(),
								PurchaseRepository.OrderBy.timeDesc()),
						dayTimer, regs));
			}
		}

		return result;
	}
}
