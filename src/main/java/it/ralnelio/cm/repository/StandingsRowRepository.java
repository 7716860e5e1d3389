/*
 * Spring Data repository for StandingsRow entities keyed by StandingsRowPK, mixing inherited
 * paging and sorting with JPQL finders, native bulk updates on the performance_rank table and the
 * custom findByDay from StandingsRowRepositoryCustom. The three day finders share one filter: the
 * day id is required, and gender, payment, status and flag each drop out when passed as null. They
 * differ only in ORDER BY. OrderBy supplies ready-made Sort objects for the inherited
 * findAll(Sort).
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.StandingsRow;
import it.ralnelio.cm.data.StandingsRowPK;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for getting StandingsRow from performance rank.
 * 
 */
public interface StandingsRowRepository extends PagingAndSortingRepository<StandingsRow, StandingsRowPK>,
		StandingsRowRepositoryCustom {

	/**
	 * The payment filter accepts a row if its registration has that payment or if a Purchase for
	 * the same day and performance has it. Status 'playing' means no endTime and 'eliminated'
	 * means an endTime is set. Flag 'timeliness' or 'reentry' requires that boolean. Any other
	 * non-null status or flag string matches no row. Rows are sorted case-insensitively by last
	 * name, then first name, then by performance time.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT r FROM StandingsRow r JOIN r.day d JOIN r.performance f JOIN f.registrations g JOIN g.player y "
			+ "WHERE d.id = ?1 AND (?2 IS NULL OR y.gender = ?2) AND (?3 IS NULL OR g.payment = ?3 "
			+ "        OR f.id IN (SELECT u.performance.id FROM Purchase u WHERE u.day.id = ?1 AND u.payment = ?3)) "
			+ "    AND (?4 IS NULL OR (?4 = 'playing' AND r.endTime IS NULL) "
			+ "        OR (?4 = 'eliminated' AND r.endTime IS NOT NULL)) "
			+ "    AND (?5 IS NULL OR (?5 = 'timeliness' AND r.timeliness = TRUE) "
			+ "        OR (?5 = 'reentry' AND r.reEntry = TRUE)) "
			+ "ORDER BY UPPER(y.lastName) ASC, UPPER(y.firstName) ASC, f.time ASC")
	Page<StandingsRow> findByDaySortedByName(long day, Gender gender, Payment payment, String status, String flag,
			Pageable pagination);

	/**
	 * The filter is the same as in findByDaySortedByName. Rows still playing come first because
	 * their endTime is null, then later elimination times, then higher end level and seconds, then
	 * more points.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT r FROM StandingsRow r JOIN r.day d JOIN r.performance f JOIN f.registrations g JOIN g.player y "
			+ "WHERE d.id = ?1 AND (?2 IS NULL OR y.gender = ?2) AND (?3 IS NULL OR g.payment = ?3 "
			+ "        OR f.id IN (SELECT u.performance.id FROM Purchase u WHERE u.day.id = ?1 AND u.payment = ?3)) "
			+ "    AND (?4 IS NULL OR (?4 = 'playing' AND r.endTime IS NULL) "
			+ "        OR (?4 = 'eliminated' AND r.endTime IS NOT NULL)) "
			+ "    AND (?5 IS NULL OR (?5 = 'timeliness' AND r.timeliness = TRUE) "
			+ "        OR (?5 = 'reentry' AND r.reEntry = TRUE)) "
			+ "ORDER BY r.endTime DESC NULLS FIRST, r.endLevel DESC NULLS FIRST, "
			+ "    r.endLevelSeconds DESC NULLS FIRST, r.points DESC")
	Page<StandingsRow> findByDaySortedByPoints(long day, Gender gender, Payment payment, String status, String flag,
			Pageable pagination);

	/**
	 * The filter is the same as in the other day finders. Rows are sorted by table and position
	 * ascending, with unseated rows last. Ties are broken by the latest end time, level and
	 * seconds.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT r FROM StandingsRow r JOIN r.day d JOIN r.performance f JOIN f.registrations g JOIN g.player y "
			+ "WHERE d.id = ?1 AND (?2 IS NULL OR y.gender = ?2) AND (?3 IS NULL OR g.payment = ?3 "
			+ "        OR f.id IN (SELECT u.performance.id FROM Purchase u WHERE u.day.id = ?1 AND u.payment = ?3)) "
			+ "    AND (?4 IS NULL OR (?4 = 'playing' AND r.endTime IS NULL) "
			+ "        OR (?4 = 'eliminated' AND r.endTime IS NOT NULL)) "
			+ "    AND (?5 IS NULL OR (?5 = 'timeliness' AND r.timeliness = TRUE) "
			+ "        OR (?5 = 'reentry' AND r.reEntry = TRUE)) "
			+ "ORDER BY r.table ASC NULLS LAST, r.position ASC NULLS LAST, "
			+ "    r.endTime DESC, r.endLevel DESC, r.endLevelSeconds DESC")
	Page<StandingsRow> findByDaySortedBySeat(long day, Gender gender, Payment payment, String status, String flag,
			Pageable pagination);

	/**
	 * This returns rows only when the tournament has a positive remoteId. If the tournament
	 * changed after fromDate, every row of the day is returned. Otherwise only rows with remoteId
	 * <= 0 are returned.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT r FROM StandingsRow r JOIN r.day d JOIN d.tournament t "
			+ "WHERE d.id = ?1 AND t.remoteId > 0 AND (t.lastUpdate > ?2 OR r.remoteId <= 0)")
	Page<StandingsRow> findUploadableByDayFromDate(long day, DateTime fromDate, Pageable pagination);

	@Modifying
	@Transactional
	@Query(value = "UPDATE performance_rank SET points = 0 WHERE points > 0 AND end_time IS NOT NULL", nativeQuery = true)
	void resetPointsForEliminated();

	/**
	 * Resets remote id of standings rows that are missing it or were synchronized.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE performance_rank SET remote_id = 0 WHERE remote_id IS NULL OR remote_id > 0", nativeQuery = true)
	void resetRemoteData();

	/**
	 * The property paths are entity paths, not column names. For example, "pk.performance" sorts
	 * by the performance part of the composite key.
	 */
	class OrderBy {
		public static Sort performanceAsc() {
			return new Sort(new Sort.Order(Sort.Direction.ASC, "pk.performance"));
		}

		public static Sort dayAsc() {
			return new Sort(new Sort.Order(Sort.Direction.ASC, "day.id"));
		}
	}
}
