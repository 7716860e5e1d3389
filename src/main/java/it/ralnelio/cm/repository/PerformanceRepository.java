/*
 * Queries and bulk-updates Performance entities. A performance is reached either through its
 * registrations, whose day and tournament scope it, or through its seat, which is keyed by day,
 * table and position. "Active" means not hidden and with no end time. "Eliminated" means an end
 * time is set. The nested OrderBy builds the Sort objects these methods take. The bulk @Modifying
 * statements write directly to the tables, so entity instances already loaded keep their old field
 * values until reloaded.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Performance;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PerformanceRepository
		extends PagingAndSortingRepository<Performance, Long>, PerformanceRepositoryCustom {

	/**
	 * Returns null when no row matches, as Spring Data does for a single-entity return type.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT p FROM Performance p WHERE p.id = ?1")
	Performance findById(final long id);

	@Transactional(readOnly = true)
	@Query(value = "SELECT p FROM Performance p JOIN p.registrations r WHERE r.id = ?1")
	Performance findByRegistrationId(final long id);

	/**
	 * Finds the occupant of one seat through the seat's composite key (day, table, position).
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Seat s JOIN s.performance p WHERE s.pk.day = ?1 AND s.pk.table = ?2 AND s.pk.position = ?3")
	Performance findByDayIdAndTableAndPosition(final long dayId, final int table, final int position);

	/**
	 * Returns every performance seated at a table on a day, in seat position order, with null keys
	 * last.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT p FROM Seat s JOIN s.performance p WHERE s.pk.day = ?1 AND s.pk.table = ?2 "
			+ "ORDER BY s.pk.table ASC NULLS LAST, s.pk.position ASC NULLS LAST")
	List<Performance> findByDayIdAndTable(final long dayId, final int table);

	/**
	 * The LEFT JOIN keeps performances that have no seat, matching a day either through the
	 * registration or through the seat. Players whose club card is '0' are excluded.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Registration r JOIN r.performance p LEFT JOIN p.seat s "
			+ "WHERE (r.day.id = ?1 OR s.day.id = ?1) AND r.player.id = ?2 AND r.player.clubCard <> '0'")
	List<Performance> findByDayIdAndPlayerIdExcludingUnknown(final long dayId, final long playerId, final Sort sort);

	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Registration r JOIN r.performance p WHERE r.day.tournament.id = ?1 AND r.player.id = ?2")
	List<Performance> findByTournamentIdAndPlayerId(final long tournamentId, final long playerId, final Sort sort);

	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Registration r JOIN r.performance p WHERE r.day.tournament.id = ?1 AND p.reEntry = true")
	List<Performance> findReEntryByTournamentId(final long tournamentId, final Sort sort);

	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Registration r JOIN r.performance p WHERE r.day.id IN ?1 AND p.reEntry = true")
	List<Performance> findReEntryByDayIds(final List<Long> dayIds, final Sort sort);

	/**
	 * A performance with no seat row leaves s.performance NULL, so this keeps unseated,
	 * still-running performances of the player in the tournament.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Registration r JOIN r.day d JOIN r.performance p LEFT JOIN p.seat s "
			+ "WHERE d.tournament.id = ?1 AND s.performance IS NULL AND p.endTime IS NULL AND r.player.id = ?2")
	List<Performance> findNotSeatedByTournamentIdAndPlayerId(final long tournamentId, final long playerId);

	/**
	 * Requires a seat on the given day, unlike findByDayIdAndPlayerIdExcludingUnknown, which also
	 * accepts registrations.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT f FROM Performance f JOIN f.seat s JOIN f.registrations r WHERE s.day.id = ?1 AND r.player.id = ?2")
	List<Performance> findSeatedByDayIdAndPlayerId(final long dayId, final long playerId, final Sort sort);

	/**
	 * Matches on the day recorded as the end of play, not on the registration day.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT f FROM Performance f JOIN f.registrations r WHERE f.endDay.id = ?1 AND r.player.id = ?2")
	List<Performance> findEliminatedInDayByPlayerId(final long dayId, final long playerId, final Sort sort);

	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Registration r JOIN r.performance p WHERE p.hidden = false AND r.day.tournament.id = ?1 AND p.endTime IS NULL")
	List<Performance> findActiveByTournamentId(final long tournamentId, final Sort sort);

	/**
	 * Unlike findActiveByTournamentId, this only counts performances that hold a seat on the day.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Performance p JOIN p.seat s WHERE p.hidden = false AND p.endTime IS NULL AND s.pk.day = ?1")
	List<Performance> findActiveByDayId(final long dayId, final Sort sort);

	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p FROM Registration r JOIN r.performance p WHERE p.hidden = false AND r.day.id IN ?1 AND p.endTime IS NULL")
	List<Performance> findActiveByRegistrationDayIds(final Collection<Long> dayIds, final Sort sort);

	/**
	 * Lists prize winners in the tournament, most recent elimination first. Ties are broken by
	 * higher end level and then higher seconds within that level.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Registration r JOIN r.performance p "
			+ "WHERE p.hidden = false AND r.day.tournament.id = ?1 AND p.endTime IS NOT NULL AND p.prize > 0 "
			+ "ORDER BY p.endTime DESC, p.endLevel DESC, p.endLevelSeconds DESC")
	List<Performance> findRewardedByTournamentId(final long tournamentId);

	/**
	 * Same as findRewardedByTournamentId, but it tests dayPrize and is scoped to one registration
	 * day.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Registration r JOIN r.performance p "
			+ "WHERE p.hidden = false AND r.day.id = ?1 AND p.endTime IS NOT NULL AND p.dayPrize > 0 "
			+ "ORDER BY p.endTime DESC, p.endLevel DESC, p.endLevelSeconds DESC")
	List<Performance> findRewardedInDay(long dayId);

	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Registration r JOIN r.performance p "
			+ "WHERE p.hidden = false AND r.day.tournament.id = ?1 AND p.endTime IS NOT NULL "
			+ "ORDER BY p.endTime DESC, p.endLevel DESC, p.endLevelSeconds DESC")
	Page<Performance> findEliminatedByTournamentId(final long tournamentId, final Pageable pageable);

	/**
	 * The two flags switch filters off. showHidden true also returns hidden performances, and
	 * showEnded true also returns ended ones. With both false, only visible performances still in
	 * play come back.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT p FROM Registration r JOIN r.day d JOIN r.performance p "
			+ "WHERE d.tournament.id = ?1 AND (p.hidden = false OR ?2 = true) AND (p.endTime IS NULL OR ?3 = true)")
	Page<Performance> findByTournamentId(final long tournamentId, boolean showHidden, boolean showEnded,
			final Pageable pageable);

	/**
	 * Without DISTINCT, a performance with several registrations on the day is returned once per
	 * registration.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT f FROM Registration r JOIN r.performance f WHERE r.day.id = ?1")
	Page<Performance> findByRegistrationDayId(final long dayId, final Pageable pageable);

	/**
	 * Matches a day either through a registration or through the seat. The s IS NOT NULL test
	 * makes the seat branch apply only to seated performances.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT DISTINCT f FROM Registration r JOIN r.performance f LEFT JOIN f.seat s "
			+ "WHERE r.day.id = ?1 OR (s IS NOT NULL AND s.pk.day = ?1)")
	Page<Performance> findBySeatOrRegistrationDayId(final long dayId, final Pageable pageable);

	/**
	 * Selects performances eliminated in the day that either ended after from or have remoteId <=
	 * 0. A NULL remoteId fails the comparison, but resetRemoteData turns NULLs into 0 so that such
	 * rows match.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT f FROM Performance f WHERE f.endDay.id = ?1 AND (f.endTime > ?2 OR f.remoteId <= 0)")
	Page<Performance> findEliminatedAndUploadableByDayIdFrom(final long dayId, final DateTime from,
			final Pageable pageable);

	/**
	 * Returns every performance seated on the day, whether or not it has ended.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT f FROM Seat s JOIN s.performance f WHERE s.pk.day = ?1")
	Page<Performance> findActiveAndUploadableByDayId(final long dayId, final Pageable pageable);

	/**
	 * A native count over visible performances. With activeOnly false the end_time filter is off
	 * and ended performances are counted too.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT COALESCE(COUNT(DISTINCT p.id), 0) FROM performance p JOIN registration r ON r.performance = p.id "
			+ "JOIN day d ON d.id = r.day WHERE p.hidden = false AND d.tournament = ?1 AND (?2 = false OR p.end_time IS NULL)", nativeQuery = true)
	Long countByTournamentId(final long tournamentId, boolean activeOnly);

	/**
	 * Counts visible, unended, seated performances in days with any of the given statuses.
	 * DISTINCT keeps a performance from being counted twice.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT COUNT(DISTINCT p.id) FROM Performance p JOIN p.seat s JOIN s.day d WHERE p.hidden = false AND p.endTime IS NULL AND d.status IN ?1")
	Long countActiveByDayStatuses(final List<Day.Status> statuses);

	@Transactional(readOnly = true)
	@Query(value = "SELECT COUNT(DISTINCT p.id) FROM Performance p JOIN p.seat s WHERE p.hidden = false AND p.endTime IS NULL AND s.pk.day IN ?1")
	Long countActiveByDayIds(final Collection<Long> dayIds);

	/**
	 * Counts the player's distinct performances seated on the day. COALESCE makes an empty match
	 * return 0.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT COALESCE(COUNT(DISTINCT f.id), 0) FROM Seat s JOIN s.performance f JOIN f.registrations r WHERE s.pk.day = ?1 AND r.player.id = ?2")
	Long countSeatsByDayIdAndPlayerId(final long dayId, final long playerId);

	/**
	 * The JPQL bulk update goes past the persistence context, so a Performance already loaded
	 * keeps its old lastPoints value.
	 */
	@Modifying
	@Transactional
	@Query("UPDATE Performance f SET f.lastPoints = ?2 WHERE f.id = ?1")
	void setLastPoints(final long id, final int points);

	/**
	 * Deletes through a subquery on registrations. As a JPQL bulk delete it applies no entity
	 * cascades.
	 */
	@Modifying
	@Transactional
	@Query(value = "DELETE FROM Performance p1 WHERE p1.id IN ("
			+ "    SELECT DISTINCT p.id FROM Registration r JOIN r.performance p WHERE r.day.id = ?1 )")
	void deleteByDayId(final long dayId);

	@Modifying
	@Transactional
	@Query(value = "DELETE FROM Performance p1 WHERE p1.id IN ("
			+ "    SELECT DISTINCT p.id FROM Registration r JOIN r.performance p WHERE r.day.tournament.id = ?1 )")
	void deleteByTournamentId(final long tournamentId);

	/**
	 * Clears prizes on visible, ended, rewarded performances of the tournament. Afterwards
	 * findRewardedByTournamentId no longer returns them, since NULL > 0 is false.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE performance SET prize = NULL WHERE id IN ( "
			+ "    SELECT DISTINCT p.id "
			+ "    FROM performance p "
			+ "    JOIN registration r ON r.performance = p.id "
			+ "    JOIN day d ON d.id = r.day "
			+ "    WHERE p.hidden = false AND d.tournament = ?1 AND p.end_time IS NOT NULL AND p.prize > 0 )", nativeQuery = true)
	void removeAllPrizes(final long tournamentId);

	/**
	 * The inner query picks players other than club card '0' with more than one distinct
	 * performance in the tournament. The outer update flags all of those players' performances in
	 * that tournament, including the first one. A player with three performances gets all three
	 * flagged, while a player with one is untouched. The update never sets the flag back to false.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE performance SET reentry = TRUE WHERE id IN ( "
			+ "    SELECT f.id "
			+ "    FROM performance f "
			+ "    JOIN registration r ON r.performance = f.id "
			+ "    JOIN player p ON p.id = r.player "
			+ "    JOIN day d ON d.id = r.day "
			+ "    WHERE d.tournament = ?1 AND p.id IN ( "
			+ "        SELECT DISTINCT p.id "
			+ "        FROM performance f "
			+ "        JOIN registration r ON r.performance = f.id "
			+ "        JOIN player p ON p.id = r.player "
			+ "        JOIN day d ON d.id = r.day "
			+ "        WHERE d.tournament = ?1 AND p.club_card <> '0' "
			+ "        GROUP BY p.id "
			+ "        HAVING COUNT(DISTINCT f.id) > 1 "
			+ "    ) )", nativeQuery = true)
	void markMultipleRegistrationsAsReEntries(final long tournamentId);

	/**
	 * Applies to every ended performance in every tournament, with no tournament filter.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE performance SET points = 0 WHERE points > 0 AND end_time IS NOT NULL", nativeQuery = true)
	void resetPointsForEliminated();

	/**
	 * Sets NULL or positive remote ids to 0, which makes findEliminatedAndUploadableByDayIdFrom
	 * select those performances again.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE performance SET remote_id = 0 WHERE remote_id IS NULL OR remote_id > 0", nativeQuery = true)
	void resetRemoteData();

	/**
	 * The plain variants sort Performance-rooted queries. The "performance." variants are for
	 * queries whose root entity has a performance property.
	 */
	public static class OrderBy {

		public static Sort timeDesc() {
			return new Sort(new Sort.Order(Sort.Direction.DESC, "time"));
		}

		public static Sort performanceTimeDesc() {
			return new Sort(new Sort.Order(Sort.Direction.DESC, "performance.time"));
		}

		public static Sort pointsDesc() {
			// Performances still in play, whose endTime is null, come first. Eliminated ones
			// follow, latest end first, then by higher level and seconds. Ties fall to more points
			// and then the earlier start time.
			return new Sort(new Sort.Order(Sort.Direction.DESC, "endTime").nullsFirst(),
					new Sort.Order(Sort.Direction.DESC, "endLevel").nullsFirst(),
					new Sort.Order(Sort.Direction.DESC, "endLevelSeconds").nullsFirst(),
					new Sort.Order(Sort.Direction.DESC, "points"),
					new Sort.Order(Sort.Direction.ASC, "time"));
		}

		public static Sort performancePointsDesc() {
			return new Sort(new Sort.Order(Sort.Direction.DESC, "performance.endTime").nullsFirst(),
					new Sort.Order(Sort.Direction.DESC, "performance.endLevel").nullsFirst(),
					new Sort.Order(Sort.Direction.DESC, "performance.endLevelSeconds").nullsFirst(),
					new Sort.Order(Sort.Direction.DESC, "performance.points"),
					new Sort.Order(Sort.Direction.ASC, "performance.time"));
		}

		public static Sort performanceLastPointsAsc() {
			return new Sort(new Sort.Order(Sort.Direction.ASC, "performance.lastPoints"));
		}
	}
}
