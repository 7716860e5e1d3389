/*
 * Spring Data JPA repository for tournaments that also serves as the TournamentReadService, mixing
 * lookups, paged listings and counts (all read-only) with a few bulk updates. The upload-related
 * queries and methods work together: rows with remoteId <= 0, no lastUpload, or lastUpdate after
 * lastUpload are listed as uploadable. The helpers resetRemoteData and touch push rows back into
 * that set. Every paged listing sorts by startDate descending, with undated tournaments first,
 * then by name.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.TournamentReadService;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface TournamentRepository extends PagingAndSortingRepository<Tournament, Long>, TournamentReadService {

  /**
   * Returns the id of the tournament that owns the given day, or null when no day has that id.
   */
  @Transactional(readOnly = true)
  @Query("SELECT t.id FROM Tournament t JOIN t.days d WHERE d.id = ?1")
  Long findRefByDayId(long dayId);

  @Transactional(readOnly = true)
  @Query("SELECT t FROM Tournament t WHERE t.id = ?1")
  Tournament findById(long id);

  /**
   * MIN over the tournament's days yields null when the tournament has no days.
   */
  @Transactional(readOnly = true)
  @Query("SELECT MIN(d.scheduledTime) FROM Day d WHERE d.tournament.id = ?1")
  LocalDate findFirstScheduledDate(long tournamentId);

  /**
   * A null leagueId disables the league filter. The LEFT JOIN keeps tournaments with no league in
   * that case, and DISTINCT collapses the duplicate rows a tournament gets from belonging to
   * several leagues.
   */
  @Transactional(readOnly = true)
  @Query("SELECT DISTINCT t FROM Tournament t LEFT JOIN t.leagueTournaments lt "
          + "WHERE t.type = ?1 AND (?2 IS NULL OR lt.pk.league = ?2) "
          + "    AND (t.remoteId <= 0 OR t.lastUpload IS NULL OR t.lastUpdate > t.lastUpload) "
          + "ORDER BY t.startDate DESC NULLS FIRST, t.name ASC")
  Page<Tournament> findUploadableSortedByStartDateDesc(Tournament.Type type, Long leagueId, Pageable limits);

  /**
   * Same filter as findUploadableSortedByStartDateDesc, further limited to rows whose lastUpdate
   * is strictly later than updatedAfter.
   */
  @Transactional(readOnly = true)
  @Query("SELECT DISTINCT t FROM Tournament t LEFT JOIN t.leagueTournaments lt "
          + "WHERE t.type = ?1 AND (?2 IS NULL OR lt.pk.league = ?2) "
          + "    AND (t.remoteId <= 0 OR t.lastUpload IS NULL OR t.lastUpdate > t.lastUpload) AND t.lastUpdate > ?3 "
          + "ORDER BY t.startDate DESC NULLS FIRST, t.name ASC")
  Page<Tournament> findUploadableSortedByStartDateDescFrom(Tournament.Type type, Long leagueId, DateTime updatedAfter, Pageable limits);

  /**
   * The start date bound is exclusive, so a tournament starting exactly on startDate is left out.
   */
  @Transactional(readOnly = true)
  @Query("SELECT t FROM Tournament t WHERE t.status IN ?1 AND t.startDate > ?2 ORDER BY t.startDate DESC NULLS FIRST, t.name ASC")
  Page<Tournament> findByStatusesSortedByStartDateDescFrom(List<Tournament.Status> statuses, LocalDate startDate, Pageable limits);

  /**
   * The join yields one row per matching day, so DISTINCT is needed for a tournament with several
   * days in the given statuses to appear once.
   */
  @Transactional(readOnly = true)
  @Query("SELECT DISTINCT t FROM Tournament t JOIN t.days d "
          + "WHERE t.type = ?1 AND d.status IN ?2 "
          + "ORDER BY t.startDate DESC NULLS FIRST, t.name ASC")
  Page<Tournament> findByDayStatusesSortedByStartDateDesc(Tournament.Type type, List<Day.Status> statuses, Pageable limits);

  /**
   * Null bounds leave that side open and both bounds are inclusive; with both null, undated
   * tournaments match too. A null status, a gameId of 0 or less, or a null name each switch their
   * filter off. The name is compared as given against the upper-cased name, so the caller must
   * pass it in upper case with its own wildcards, e.g. "%CUP%".
   */
  @Transactional(readOnly = true)
  @Query("SELECT t FROM Tournament t "
          + "WHERE t.type = ?1 "
          + "  AND (    "
          + "     (?2 IS NULL AND ?3 IS NULL) "
          + "    OR (?2 IS NOT NULL AND ?3 IS NULL AND t.startDate >= ?2) "
          + "    OR (?2 IS NULL AND ?3 IS NOT NULL AND t.startDate <= ?3) "
          + "    OR (?2 IS NOT NULL AND ?3 IS NOT NULL AND t.startDate >= ?2 AND t.startDate <= ?3) "
          + ") "
          + "AND (?4 IS NULL OR t.status = ?4) "
          + "  AND (?5 <= 0 OR t.game.id = ?5) "
          + "  AND (?6 IS NULL OR UPPER(t.name) LIKE ?6) "
          + "ORDER BY t.startDate DESC NULLS FIRST, t.name ASC")
  Page<Tournament> findAllSortedByStartDateDesc(Tournament.Type type, LocalDate startFrom, LocalDate startTo, Tournament.Status status, long gameId, String name, Pageable limits);

  /**
   * Same date range rules as the other findAllSortedByStartDateDesc, but status must be one of the
   * given list and there is no game or name filter.
   */
  @Transactional(readOnly = true)
  @Query("SELECT t FROM Tournament t "
          + "WHERE t.type = ?1 "
          + "  AND (    "
          + "     (?2 IS NULL AND ?3 IS NULL) "
          + "    OR (?2 IS NOT NULL AND ?3 IS NULL AND t.startDate >= ?2) "
          + "    OR (?2 IS NULL AND ?3 IS NOT NULL AND t.startDate <= ?3) "
          + "    OR (?2 IS NOT NULL AND ?3 IS NOT NULL AND t.startDate >= ?2 AND t.startDate <= ?3) "
          + ") "
          + "AND t.status IN ?4 "
          + "ORDER BY t.startDate DESC NULLS FIRST, t.name ASC")
  Page<Tournament> findAllSortedByStartDateDesc(Tournament.Type type, LocalDate startFrom, LocalDate startTo,
          List<Tournament.Status> statuses, Pageable limits);

  /**
   * Unlike findAllSortedByStartDateDesc, both bounds null matches only tournaments with no start
   * date. The subquery drops every tournament already linked to leagueId.
   */
  @Transactional(readOnly = true)
  @Query("SELECT DISTINCT t FROM Tournament t "
          + "WHERE t.type = ?1 "
          + "  AND ( "
          + "     (?3 IS NULL AND ?4 IS NULL AND t.startDate IS NULL) "
          + "    OR (?3 IS NOT NULL AND ?4 IS NULL AND t.startDate >= ?3) "
          + "    OR (?3 IS NULL AND ?4 IS NOT NULL AND t.startDate <= ?4) "
          + "    OR (?3 IS NOT NULL AND ?4 IS NOT NULL AND t.startDate >= ?3 AND t.startDate <= ?4) "
          + "  ) "
          + "AND t.id NOT IN ( "
          + "    SELECT tn.id "
          + "    FROM Tournament tn JOIN tn.leagueTournaments ltn "
          + "    WHERE ltn.pk.league = ?2 "
          + "  ) "
          + "ORDER BY t.startDate DESC NULLS FIRST, t.name ASC")
  Page<Tournament> findExcludingLeagueSortedByStartDateDesc(Tournament.Type type, long leagueId, LocalDate startFrom, LocalDate startTo, Pageable limits);

  /**
   * Counts the distinct days of the tournament the player is registered on. A non-null dayId
   * leaves out registrations on that day and those whose performance has a seat on that day. A
   * null dayId counts all.
   */
  @Transactional(readOnly = true)
  @Query("SELECT COALESCE(COUNT(DISTINCT d), 0) FROM Registration r JOIN r.day d LEFT JOIN r.performance p LEFT JOIN p.seat s "
          + "WHERE d.tournament.id = ?1 AND r.player.id = ?2 "
          + "    AND (?3 IS NULL OR (d.id <> ?3 AND (p IS NULL OR s IS NULL OR s.day.id <> ?3)))")
  Long countDaysByPlayerIdExcluding(long tournamentId, Long playerId, Long dayId);

  /**
   * Counts standings rows on the tournament's days that have no remote id yet (remoteId <= 0).
   */
  @Transactional(readOnly = true)
  @Query("SELECT COALESCE(COUNT(r.pk), 0) FROM StandingsRow r JOIN r.day d "
          + "WHERE d.tournament.id = ?1 AND r.remoteId <= 0")
  Long countUploadable(long tournamentId);

  /**
   * Returns the number of rows deleted, 0 when the id is unknown; as a JPQL bulk delete it skips
   * entity cascades.
   */
  @Transactional
  @Modifying
  @Query("DELETE FROM Tournament t WHERE t.id = ?1")
  int deleteById(long id);

  /**
   * Native SQL over the whole table: null and positive remote ids become 0, which makes every such
   * tournament match the remoteId <= 0 test. Negative values stay as they are.
   */
  @Transactional
  @Modifying
  @Query(value = "UPDATE tournament SET remote_id = 0 WHERE remote_id IS NULL OR remote_id > 0", nativeQuery = true)
  void resetRemoteData();

  @Transactional
  @Modifying
  @Query("UPDATE Tournament t SET t.posterUploaded = ?2 WHERE t.id = ?1")
  void setPosterUploaded(long id, boolean posterUploaded);

  /**
   * Sets lastUpdate to the database clock, so a tournament uploaded earlier again satisfies
   * lastUpdate > lastUpload.
   */
  @Transactional
  @Modifying
  @Query("UPDATE Tournament t SET t.lastUpdate = CURRENT_TIMESTAMP WHERE t.id = ?1")
  void touch(long id);

}
