/*
 * Assigns performances to empty seats at tables of one or more days, either by drawing a single
 * seat (getOne, getOneExcludingTable) or by reseating whole lists (shuffleAll,
 * shuffleAllExcludingTable). Candidate seats come from SeatRepository queries and are then
 * narrowed in memory. Tables holding a related player or a registration close in time are pushed
 * to the back of the preference order, and the final seat is drawn at random within the preferred
 * group. Each public method takes a per-day ReentrantLock from a static map before reading empty
 * seats, so concurrent draws for the same day run one after another. The reseating methods link
 * seat and performance both ways through setSeat.
 */
package it.ralnelio.cm.component;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.exception.FewEmptySeatsException;
import it.ralnelio.cm.exception.NoSeatAvailableException;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.repository.SeatRepository;
import it.ralnelio.cm.repository.SeatRepository.OrderBy;
import it.ralnelio.cm.util.ServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only at class level; the reseating methods change Seat and Performance objects in memory,
 * and nothing in this class calls a save method.
 */
@Component
@Transactional(readOnly = true)
public class SeatDrawer {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	/**
	 * Holds one lock per day id, created on first use by getLock and never removed; being static,
	 * it is shared by every SeatDrawer instance in this process.
	 */
	private static final Map<Long, Lock> dayLocks = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Half-width, in seconds, of the time window used by getClosestRegistrationsTables; for
	 * example, 30 gives a window from 30 s before to 30 s after the reference time.
	 */
	@Value("${seatService.closestRegistrationsSeconds}")
	private int closestRegistrationsSeconds;
	@Autowired
	private SeatRepository seatRepository;

	/**
	 * An explicitly requested free seat is returned at once. Otherwise the first non-empty group
	 * in this order is used: free seats at unbalanced tables; seats from the requested table, or
	 * else from any table outside the unbalanced, ambiguous and recent sets; seats at
	 * recent-registration tables; and finally seats at ambiguous tables. Throws
	 * NoSeatAvailableException when every group is empty.
	 */
	public Seat getOne(Day day, Player player, Integer requestTable, Integer requestPosition, int maxTableSize, int tableBalancingLimit) throws NoSeatAvailableException {
		Preconditions.checkNotNull(day);
		Preconditions.checkNotNull(player);
		// Serializes draws for this day; the finally block releases the lock even when
		// NoSeatAvailableException is thrown.
		Lock lock = getLock(day.getId());
		lock.lock();
		try {
			// try specific seat first
			if (requestTable != null && requestPosition != null) {
				Seat s = seatRepository.findByDayAndTableAndPosition(day.getId(), requestTable, requestPosition);
				// A requested seat that does not exist or is occupied is not an error; the method
				// falls through to the normal draw.
				if (s != null) {
					if (s.getPerformance() == null) {
						return s;
					} else {
						logger.info("Requested busy seat {}.{}-{} with perf {}", day.getId(), requestTable, requestPosition, s.getPerformance().getId());
					}
				}
			}

			// try to balance tables sizes 
			
			int tableSize = day.getTableSize(); // last position at a table
			// Positions 1 and the last position are held back while at least two levels remain
			// before registration closes. For example, current level 3 with registerUntil 5 gives
			// 5 <= 5, so border seats are removed; level 4 gives 6 > 5, so they stay.
			boolean removeBorders = day.getCurrentLevel()+2 <= day.getRegisterUntil();
			// target tables
			List<Integer> unbalancedTables = seatRepository.findUnbalancedTablesByDay(day.getId(), maxTableSize-tableBalancingLimit-1, OrderBy.tableAsc());
			// exclude tables in day containing a player with same last name/location/street
			Set<Integer> ambiguousTables = getAmbiguousTablesInDay(day.getId(), player);
			// exclude tables with recent reservations
			Set<Integer> excludedTables = getClosestRegistrationsTables(day.getId(), DateTime.now());
			// excluded tables
			List<Integer> tables = Lists.newArrayListWithExpectedSize(unbalancedTables.size()+ambiguousTables.size()+excludedTables.size());
			// The combined list may hold the same table more than once; it serves only as the
			// exclusion list for step 2.
			tables.addAll(unbalancedTables);
			tables.addAll(ambiguousTables);
			tables.addAll(excludedTables);
			
			List<Seat> seats = null;
			List<Seat> borderSeats = new ArrayList<>();

			// 1. look in the requested table
			if (requestTable != null) {
				seats = seatRepository.findEmptyByDayAndTables(day.getId(), Collections.singletonList(requestTable), OrderBy.positionAsc());
				// Border seats are moved into borderSeats rather than discarded, so they can serve
				// as a fallback when no inner seat remains.
				if (removeBorders) {
					Iterables.removeIf(seats, new IsBorder(borderSeats, tableSize));
				}
				// Border seats are used only when no inner seat is left; otherwise they are
				// dropped. Clearing borderSeats lets step 2 start with an empty fallback list.
				if (seats.isEmpty()) {
					seats.addAll(borderSeats);
					borderSeats.clear();
				}
			}
			
			// 2. look in any table
			if (seats == null || seats.isEmpty()) {
				// Runs when no table was requested or the requested table had no empty seat. It
				// skips the unbalanced, ambiguous and recent-registration tables, which form their
				// own groups below.
				seats = seatRepository.findEmptyByDayExcludingTables(day.getId(), tables, OrderBy.positionAsc());
				if (removeBorders) {
					Iterables.removeIf(seats, new IsBorder(borderSeats, tableSize));
				}
				if (seats.isEmpty()) {
					seats.addAll(borderSeats);
					borderSeats.clear();
				}
			}
			
			
			// search other seats
			List<Seat> unbalancedSeats = seatRepository.findEmptyByDayAndTables(day.getId(), unbalancedTables, OrderBy.positionAsc());
			// Each group is queried separately, so a table in several sets yields its seats in
			// each of those groups; none of these lists is border-filtered.
			List<Seat> ambiguousSeats = seatRepository.findEmptyByDayAndTables(day.getId(), ambiguousTables, OrderBy.positionAsc());
			List<Seat> excludedSeats = seatRepository.findEmptyByDayAndTables(day.getId(), excludedTables, OrderBy.positionAsc());
			List<Seat> targetSeats;
			
			// Unbalanced tables win even over a requested table; while any unbalanced table has a
			// free seat, a request takes effect only through the exact-seat check above.
			if (!unbalancedSeats.isEmpty()) {
				// prefer unbalanced tables
				targetSeats = unbalancedSeats;

			} else if (!seats.isEmpty()) {
				// then any other allowed seat
				targetSeats = seats;

			} else if (!excludedSeats.isEmpty()) {
				// still nothing?
				targetSeats = excludedSeats;
				
			} else if (!ambiguousSeats.isEmpty()) {
				// still nothing?
				targetSeats = ambiguousSeats;
				
			} else {
				throw new NoSeatAvailableException();
			}

			// The chosen group is non-empty here because each branch checked it before selecting
			// it.
			return ServiceUtil.randomSeat(targetSeats);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Draws a seat at a table other than excludedSeat's. Seats at excludedSeat's position are
	 * preferred. Failing that, the order is plain free seats, then seats at recent-registration
	 * tables, then seats at ambiguous tables, each time taken from the table with the most
	 * candidates. A null firstAssigned skips the recent-registration filter.
	 */
	public Seat getOneExcludingTable(Day day, Player player, Seat excludedSeat, DateTime firstAssigned) throws NoSeatAvailableException {
		Preconditions.checkNotNull(day);
		Preconditions.checkNotNull(player);
		Lock lock = getLock(day.getId());
		lock.lock();
		try {
			// Starts from every empty seat of the day and partitions them in memory with the
			// predicates below.
			List<Seat> seats = seatRepository.findEmptyByDay(day.getId(), OrderBy.positionAsc());
			// exclude tables in day containing a player with same last name/location/street 
			Set<Integer> ambiguousTables = getAmbiguousTablesInDay(day.getId(), player);
			// exclude tables with recent reservations
			Set<Integer> excludedTables = firstAssigned != null ? getClosestRegistrationsTables(day.getId(), firstAssigned) : new HashSet<>(); 
			List<Seat> ambiguousSeats = new ArrayList<>();
			List<Seat> excludedSeats = new ArrayList<>();
			List<Seat> samePositionSeats = new ArrayList<>();

			// Order matters: a seat at a table that is both ambiguous and recent ends up in
			// ambiguousSeats, because the first removal takes it out of seats before the second
			// filter runs.
			Iterables.removeIf(seats, new IsInTables(ambiguousTables, ambiguousSeats));
			Iterables.removeIf(seats, new IsInTables(excludedTables, excludedSeats));
			if (excludedSeat != null) {
				// Same-position seats are pulled out before the excluded table is removed. They
				// come only from seats not already moved to the ambiguous or recent lists.
				Iterables.removeIf(seats, new IsSamePosition(samePositionSeats, excludedSeat.getPk().getPosition()));
				// A null target list makes the predicate simply remove matches. It is applied to
				// all three candidate lists, so no fallback can return a seat at the excluded
				// table.
				final IsInTables inExcludedTable = new IsInTables(Collections.singleton(excludedSeat.getPk().getTable()), null);
				Iterables.removeIf(seats, inExcludedTable);
				Iterables.removeIf(excludedSeats, inExcludedTable);
				Iterables.removeIf(ambiguousSeats, inExcludedTable);
			}

			Seat seat = null;
			// Same-position seats skip the largest-table preference and are chosen uniformly at
			// random.
			if (!samePositionSeats.isEmpty()) {
				seat = ServiceUtil.randomSeat(samePositionSeats);
			} else {
				List<Seat> availableSeats = null;
				if (!seats.isEmpty()) {
					availableSeats = seats;
				} else if (!excludedSeats.isEmpty()) {
					availableSeats = excludedSeats;
				} else if (!ambiguousSeats.isEmpty()) {
					availableSeats = ambiguousSeats;
				}
				if (availableSeats != null) {
					// Favours the table with the most candidate seats; for example, tables with 4
					// and 2 candidates give a seat from the first.
					seat = extractForGreatestTable(availableSeats);
				}
			}
			// Reached when every candidate list is empty.
			if (seat == null) {
				throw new NoSeatAvailableException();
			}
			return seat;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reseats every performance over the empty seats of the given days. Performances are sorted in
	 * place by descending points, and the top ones are spread two per table by
	 * assignTwoSeatsPerTableToFirsts. Each remaining one goes to the table with the lowest running
	 * point total among tables whose empty-seat count is above the midpoint of the smallest and
	 * largest counts. Throws FewEmptySeatsException when there are fewer empty seats than
	 * performances; the sorted input list is returned.
	 */
	public List<Performance> shuffleAll(List<Day> days, List<Performance> performances) throws FewEmptySeatsException {
		Preconditions.checkArgument(!days.isEmpty());
		Day firstDay = days.get(0);
		Preconditions.checkArgument(firstDay.getMajor() > 0);
		// implementation notes:
		// 1. leaders distribution: two top seats per table
		// 2. followers: each goes to the table with the fewest points among those with enough empty seats

		List<Long> dayIds = days.stream().map(Day::getId).collect(Collectors.toList());

		// sort performances by descending points
		performances.sort((a, b) -> Integer.compare(b.getPoints(), a.getPoints()));

		// The lock of every day in days is taken, in ascending day id order.
		List<Lock> locks = dayIds.stream().distinct().sorted().map(this::getLock).collect(Collectors.toList());
		// Locks are taken in ascending day id order and released in reverse. Two calls over
		// overlapping day sets therefore take shared locks in the same order and cannot deadlock
		// each other, and distinct() keeps one lock per day.
		locks.forEach(Lock::lock);
		try {

			List<Seat> emptySeats = seatRepository.findEmptyByDays(dayIds, OrderBy.positionAsc());
			if (emptySeats.size() < performances.size()) {
				throw new FewEmptySeatsException();
			}
			// Seats are grouped by table number alone, so equal table numbers on different days
			// share one group.
			Map<Integer, List<Seat>> emptySeatsByTable = emptySeats.stream().collect(Collectors.groupingBy(s -> s.getPk().getTable()));
			// Every table with an empty seat starts at 0, so the later get calls on this map never
			// return null.
			Map<Integer, Integer> pointsByTable = new HashMap<>();
			for (int table : emptySeatsByTable.keySet()) {
				pointsByTable.put(table, 0);
			}

			// Because the list is sorted, the first performances are the highest scorers; the
			// returned count tells the loop below where to continue.
			int i = assignTwoSeatsPerTableToFirsts(performances, emptySeatsByTable, pointsByTable);
			
			for (; i < performances.size(); i++) {
				Performance f = performances.get(i);
				int minEmpty = emptySeatsByTable.values().stream().mapToInt(List::size).min().orElse(0);
				int maxEmpty = emptySeatsByTable.values().stream().mapToInt(List::size).max().orElse(0);
				// For example, if the smallest table has 2 empty seats and the largest 7, the
				// threshold is (7+2)/2 = 4 and only tables with 5 or more compete. When all counts
				// are equal the threshold is 0, so any table with a seat competes.
				int sizeThreshold = maxEmpty > minEmpty ? (maxEmpty + minEmpty) / 2 : 0;
				Optional<Integer> tableWithMinPointsAndEnoughEmptySeats = pointsByTable
					.entrySet().stream()
					.filter(e -> emptySeatsByTable.getOrDefault(e.getKey(), Collections.emptyList()).size() > sizeThreshold)
					.min(Comparator.comparingInt(Map.Entry::getValue))
					.map(Map.Entry::getKey);
				Seat s;
				// When no table passes the filter, a random table with any empty seat is used
				// instead.
				if (tableWithMinPointsAndEnoughEmptySeats.isPresent()) {
					s = filterOneSeatAtTable(emptySeatsByTable, tableWithMinPointsAndEnoughEmptySeats.get());
					logger.trace("seat {} choosen with threshold {}", s, sizeThreshold);
				} else {
					s = filterOneSeat(emptySeatsByTable);
					logger.trace("seat {} choosen randomly", s);
				}
				setSeat(f, s);
				// Totals only grow, so the table with the fewest points keeps attracting the next
				// performance; for example, totals 30 and 20 send the next one to the second table
				// if it passes the seat filter.
				pointsByTable.put(s.getPk().getTable(), pointsByTable.get(s.getPk().getTable()) + f.getPoints());
			}
			return performances;
		} finally {
			Lists.reverse(locks).forEach(Lock::unlock);
		}
	}

    /**
     * Shuffles players trying to balance tables
     */
    public List<Performance> shuffleAllExcludingTable(Day day, List<Performance> performances, int excludedTable) throws FewEmptySeatsException {
        Preconditions.checkNotNull(day);
        Preconditions.checkArgument(excludedTable > 0);

        // An empty input returns before any lock or query, so no exception is thrown even when
        // there are no empty seats.
        if (performances.isEmpty()) {
			return Collections.emptyList();
		}

        Lock lock = getLock(day.getId());
        lock.lock();
        try {
			List<Seat> selectedSeats = Lists.newArrayListWithExpectedSize(performances.size());
            List<Seat> emptySeats = seatRepository.findEmptyByDayExcludingTable(day.getId(), excludedTable, OrderBy.positionAsc());
            if (emptySeats.size() < performances.size()) {
                throw new FewEmptySeatsException();
            }

			logger.debug("Shuffling {} performance over {} seats", performances.size(), emptySeats.size());

            // Tables are ordered by descending empty-seat count, and the LinkedHashMap keeps that
            // order, so filterUnbalancedSeats drains the fullest tables first. The order is fixed
            // here and is not updated as seats are removed.
            Map<Integer, List<Seat>> emptySeatsByTable = emptySeats.stream().collect(Collectors.groupingBy(s -> s.getPk().getTable())).entrySet().stream()
            	.sorted(Map.Entry.<Integer, List<Seat>>comparingByValue(Comparator.comparingInt(List::size)).reversed())
            	.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));

            // try to balance tables by choosing seats first
            int averageSeatsPerTable = calcAverageSeatsPerTable(emptySeatsByTable, emptySeats.size());
			// Example: 3 tables with 6, 5 and 3 empty seats and 5 performances give a threshold of
			// 3 (the minimum). This call takes 3 seats from the first table and 2 from the second,
			// leaving 3, 3 and 3.
			selectedSeats.addAll(filterUnbalancedSeats(emptySeatsByTable, averageSeatsPerTable, performances.size()));
			logger.debug("Selected {} seats (above threshold {}): {}", selectedSeats.size(), averageSeatsPerTable, selectedSeats);
            // If seats are still missing, the threshold drops one step at a time and each call
            // takes one seat from the first table above it, so tables shrink evenly. For example,
            // with 3, 3, 3 left and 2 more needed, threshold 2 takes one seat from the first
            // table, then one from the second.
            for (int t = averageSeatsPerTable-1; t >= 0 && selectedSeats.size() < performances.size(); t--) {
				List<Seat> seats;
				while (!(seats = filterUnbalancedSeats(emptySeatsByTable, t, 1)).isEmpty() && selectedSeats.size() < performances.size()) {
					selectedSeats.addAll(seats);
					logger.debug("Additionally selected {} other seats (threshold {}): {}", seats.size(), t, seats);
				}
			}

            // shuffle successfully selected seats
			Collections.shuffle(selectedSeats, PlatformUtil.getRandom());
            // Keeps the selection at no more than one seat per performance.
            while (0 < selectedSeats.size() && selectedSeats.size() > performances.size()) {
                logger.debug("Removing last seat from selected");
                selectedSeats.remove(selectedSeats.size()-1);
            }

            // set selected seats to performances
            for (int i = 0; i < performances.size(); i++) {
                setSeat(performances.get(i), selectedSeats.get(i));
            }

            return performances;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets both sides of the association, so the seat is visible on the performance and the
     * performance on the seat without reloading.
     */
    private void setSeat(Performance p, Seat s) {
	    p.setSeat(s);
		s.setPerformance(p);
		// last seat info is now useless
		p.setLastTable(null);
		p.setLastPosition(null);
	}

	/**
	 * Assigns two seats per table to the first performances (leaders vs followers top seats).
	 * This happens only when there are more than twice as many performances as tables.
	 * @return the first index in the performance that was not processed
	 */
	private int assignTwoSeatsPerTableToFirsts(List<Performance> performances, Map<Integer, List<Seat>> emptySeatsByTable, Map<Integer, Integer> pointsByTable) {
		// two seats per table (first leaders, then followers)
		int numTables = emptySeatsByTable.keySet().size();
		// Example with 5 tables: 10 performances return 0, while 11 or more place the first 10,
		// two per table, provided every table has at least two empty seats.
		if (performances.size() <= numTables * 2) {
			// not enough performances
			return 0;
		}
		
		// One random seat per table for the leaders, then another for the next group. Both calls
		// remove the seats from emptySeatsByTable, so the later loop cannot reuse them.
		List<Seat> topSeats = filterOneSeatPerTable(emptySeatsByTable);
		Collections.shuffle(topSeats, PlatformUtil.getRandom());
		List<Seat> followerSeats = filterOneSeatPerTable(emptySeatsByTable);
		Collections.shuffle(followerSeats, PlatformUtil.getRandom());
		topSeats.addAll(followerSeats);
		int i=0;
		// Loops over the seats actually taken, which is fewer than twice the table count when some
		// table had fewer than two empty seats; the check above guarantees enough performances.
		for ( ; i<topSeats.size(); i++) {
			Performance f = performances.get(i);
			Seat s = topSeats.get(i);
			setSeat(f, s);
			pointsByTable.put(s.getPk().getTable(), pointsByTable.get(s.getPk().getTable()) + f.getPoints());
		}
		return i;
	}

    /**
     * Filters seats returning a list containing at most max of all seats with tables containing more than threshold seats
     */
	private List<Seat> filterUnbalancedSeats(Map<Integer, List<Seat>> seatsByTable, int threshold, int max) {
        List<Seat> seats = Lists.newArrayListWithExpectedSize(max);
        for (int t : seatsByTable.keySet()) {
            List<Seat> l = seatsByTable.get(t);
            // Seats are removed from the map's own lists, so repeated calls see the reduced
            // tables. The inner break stops at max, and the outer one stops scanning further
            // tables.
            while (l.size() > threshold) {
                if (seats.size() >= max) {
                	break;
				}
                seats.add(l.remove(ServiceUtil.randomIndex(l)));
            }
            if (seats.size() >= max) {
                break;
            }
        }
        return seats;
	}

    /**
     * Filters seats returning a list of one random seat per table. Chosen seats are removed from the map
     */
    private List<Seat> filterOneSeatPerTable(Map<Integer, List<Seat>> seatsByTable) {
        List<Seat> seats = Lists.newArrayList();
        for (int t : seatsByTable.keySet()) {
            List<Seat> l = seatsByTable.get(t);
            if (!l.isEmpty()) {
                // Empty tables are skipped, so the result can be shorter than the number of
                // tables.
                seats.add(l.remove(ServiceUtil.randomIndex(l)));
            }
        }
        Collections.shuffle(seats);
        return seats;
    }
    
    /**
     * Every table with a seat left has the same chance, whatever its size, and the seat within it
     * is random. Throws NoSeatAvailableException when every list is empty.
     */
    private Seat filterOneSeat(Map<Integer, List<Seat>> seatsByTable) {
		List<Integer> tables = seatsByTable.entrySet().stream()
				.filter(e -> !e.getValue().isEmpty())
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
		if (tables.isEmpty()) {
			throw new NoSeatAvailableException();
		}
		int table = tables.get(ServiceUtil.randomIndex(tables));
		List<Seat> l = seatsByTable.get(table);
		return l.remove(ServiceUtil.randomIndex(l));
	}

	/**
	 * Removes and returns a random seat at the given table, throwing when that table has none or
	 * is absent.
	 */
	private Seat filterOneSeatAtTable(Map<Integer, List<Seat>> seatsByTable, int table) {
		List<Seat> l = seatsByTable.getOrDefault(table, Collections.emptyList());
		if (l.isEmpty()) {
			throw new NoSeatAvailableException();
		}
		return l.remove(ServiceUtil.randomIndex(l));
	}
	
	/**
     * Calculates the average of seats per table; with at most 3 tables the size of the smallest table is used
	 * @return the average of seats per table, 0 if no table
	 */
    private int calcAverageSeatsPerTable(Map<Integer, List<Seat>> seatsByTable, int totalSeats) {
        // With 0, shuffleAllExcludingTable starts from threshold 0 and its lowering loop does not
        // run.
        if (seatsByTable == null || seatsByTable.isEmpty() || totalSeats <= 0) {
            return 0;
        }

        Set<Integer> tables = seatsByTable.keySet();
        if (tables.size() > 3) {
			// Integer division: 5 tables with 23 seats give 4.
			return totalSeats / tables.size();
        }

        // With 1 to 3 tables the smallest table's count is used; for example, sizes 6, 5 and 3
        // give 3.
        Integer min = null;
        for (int t : tables) {
            int s = seatsByTable.get(t).size();
            if (min == null || s < min) {
                min = s;
            }
        }
		return min;
    }

	private Seat extractForGreatestTable(List<Seat> availableSeats) {
		logger.debug("Extracting one seat from greatest table, {} available seats", availableSeats.size());
		Map<Integer, List<Seat>> seatsPerTable = new HashMap<>();
		for (Seat s : availableSeats) {
			seatsPerTable.putIfAbsent(s.getPk().getTable(), new ArrayList<>());
			seatsPerTable.get(s.getPk().getTable()).add(s);
		}
		// Ties between equally large tables follow HashMap iteration order. The orElse fallback
		// applies only to an empty input, which the caller never passes.
		List<Seat> seats = seatsPerTable.entrySet().stream()
			.max(Comparator.comparing(entry -> entry.getValue().size()))
			.map(Map.Entry::getValue)
			.orElse(availableSeats);
		return ServiceUtil.randomSeat(seats);
	}

	private Set<Integer> getAmbiguousTablesInDay(long dayId, Player player) {
		Set<Integer> tables = new HashSet<>(3);
		// The HashSet drops duplicate table numbers returned by the repository.
		tables.addAll(seatRepository.findDayTablesWithPlayerRelatedTo(dayId, player.getLastName(), player.getLocation(), player.getStreet()));
		return tables;
	}

	private Set<Integer> getClosestRegistrationsTables(long dayId, DateTime referenceTime) {
		// The window spans referenceTime minus to plus the configured seconds; for example, 60
		// seconds around 10:00:00 covers 09:59:00 to 10:01:00.
		DateTime t1 = referenceTime.minusSeconds(closestRegistrationsSeconds);
		DateTime t2 = referenceTime.plusSeconds(closestRegistrationsSeconds);
		return Sets.newHashSet(seatRepository.findTablesByDayBetween(dayId, t1, t2));
	}

	/**
	 * Used with Iterables.removeIf: matching seats are removed, and each match is also copied into
	 * filteredList when one is given, so the removal doubles as a move into another list.
	 */
	private static class IsInTables implements Predicate<Seat> {
		private final Collection<Integer> tablesToFilter;
		private final List<Seat> filteredList;

		private IsInTables(Collection<Integer> tablesToFilter, List<Seat> filteredList) {
			this.tablesToFilter = tablesToFilter;
			this.filteredList = filteredList;
		}

		@Override
		public boolean apply(Seat input) {
			if (input != null && input.getPk() != null && tablesToFilter.contains(input.getPk().getTable())) {
				if (filteredList != null)
					filteredList.add(input);
				return true;
			}
			return false;
		}

		/**
		 * Delegates to apply so both predicate entry points agree.
		 */
		@Override
		public boolean test(Seat seat) {
			return apply(seat);
		}
	}

	/**
	 * Matches position 1 and lastPos, which getOne sets from the day's table size, and collects
	 * the matches as border fallbacks.
	 */
	private static class IsBorder implements Predicate<Seat> {
		private final List<Seat> filteredList;
		private final int lastPos;

		private IsBorder(List<Seat> filteredList, int lastPos) {
			this.filteredList = filteredList;
			this.lastPos = lastPos;
		}


		@Override
		public boolean apply(Seat input) {
			if (input != null && input.getPk() != null && (input.getPk().getPosition() == 1 || input.getPk().getPosition() == lastPos)) {
				if (filteredList != null)
					filteredList.add(input);
				return true;
			}
			return false;
		}

		@Override
		public boolean test(Seat seat) {
			return apply(seat);
		}
	}

	/**
	 * Matches seats at a single position; getOneExcludingTable uses it to move those seats into
	 * samePositionSeats.
	 */
	private static class IsSamePosition implements Predicate<Seat> {
		private final List<Seat> filteredList;
        private final int pos;

		private IsSamePosition(List<Seat> filteredList, int pos) {
			this.filteredList = filteredList;
			this.pos = pos;
		}

		@Override
		public boolean apply(Seat input) {
			if (input != null && input.getPk() != null && input.getPk().getPosition() == pos) {
				if (filteredList != null)
					filteredList.add(input);
				return true;
			}
			return false;
		}

		@Override
		public boolean test(Seat seat) {
			return apply(seat);
		}
	}

	/**
	 * The synchronized block makes check-and-create one step, so threads asking for the same new
	 * day id get the same lock instance. The map's own synchronization covers only single calls,
	 * not the get-then-put pair.
	 */
	private Lock getLock(long dayId) {
		Lock lock;
		synchronized (dayLocks) {
			lock = dayLocks.get(dayId);
			if (lock == null) {
				dayLocks.put(dayId, new ReentrantLock());
				lock = dayLocks.get(dayId);
			}
		}
		return lock;
	}
}
