/*
 * Spring Data JPA repository for tournament days. It covers lookups by tournament, league, status
 * and major/minor pair, selection of days still to upload, and a reset of remote ids.
 * touchByPlayer comes from DayRepositoryCustom, which Spring Data binds to DayRepositoryImpl by
 * the Impl naming convention. The nested OrderBy factories build the Sort arguments that the list
 * queries take.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Tournament;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface DayRepository extends PagingAndSortingRepository<Day, Long>, DayRepositoryCustom {
	@Transactional(readOnly = true)
	@Query("SELECT d FROM Day d WHERE d.id = ?1")
	public Day findById(Long id);

	/**
	 * Expects at most one day per tournament for a given major and minor pair; it returns null
	 * when none matches.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT d FROM Day d WHERE d.tournament.id = ?1 AND d.major = ?2 AND d.minor = ?3")
	public Day findUnique(long tournId, int major, int minor);

	/**
	 * Reaches days through the league-tournament link, so every day of each tournament linked to
	 * the league is returned.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT d FROM Day d JOIN d.tournament t JOIN t.leagueTournaments lt WHERE lt.league1.id = ?1")
	public List<Day> findByLeagueId(long leagueId);

	@Transactional(readOnly = true)
	@Query("SELECT d FROM Day d WHERE d.tournament.id = ?1")
	public List<Day> findByTournamentId(long tournamentId, Sort sort);

	@Transactional(readOnly = true)
	@Query("SELECT d FROM Day d WHERE d.tournament.id = ?1 AND d.major = ?2")
	public List<Day> findByTournamentIdAndMajor(long tournamentId, int major, Sort sort);

	/**
	 * MAX over no rows is null, so a tournament without days returns null rather than zero.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT MAX(d.major) FROM Day d WHERE d.tournament.id = ?1")
	public Integer findLastMajorByTournamentId(long tournamentId);

	/**
	 * The order is fixed inside the query: days with no start time come first, then the newest
	 * start, then tournament name, then major descending and minor ascending.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT d FROM Day d JOIN d.tournament t "
			+ "WHERE t.type = ?1 AND d.status IN ?2 "
			+ "ORDER BY d.startTime DESC NULLS FIRST, t.name ASC, d.major DESC, d.minor ASC")
	public Page<Day> findByTypeAndStatuses(Tournament.Type type, Collection<Day.Status> statuses, Pageable pageRequest);

	/**
	 * A day is uploadable when its remoteId is zero or negative, it was never uploaded, or it
	 * changed after its last upload. For example, a day with remoteId 0 is picked even if
	 * lastUpload is set.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT d FROM Day d WHERE d.remoteId <= 0 OR d.lastUpload IS NULL OR d.lastUpdate > d.lastUpload")
	public Page<Day> findUploadable(Pageable pageRequest);

	/**
	 * Counts the day's standings rows whose remoteId is zero or negative; a day with no such rows
	 * returns 0.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT COALESCE(COUNT(r.pk), 0) FROM StandingsRow r JOIN r.day d WHERE d.id = ?1 AND r.remoteId <= 0")
	public Long countUploadable(long dayId);

	/**
	 * Sets remote_id to 0 where it is null or positive, so every day then passes the remoteId <= 0
	 * test in findUploadable. Negative ids are left unchanged.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE day SET remote_id = 0 "
			+ "WHERE remote_id IS NULL OR remote_id > 0",
			nativeQuery = true)
	public void resetRemoteData();
	
	/**
	 * Counts days whose status is any of the given ones.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT COUNT(d.id) FROM Day d WHERE d.status IN ?1")
	public Long countByStatuses(Collection<Day.Status> statuses);

	/**
	 * Sort factories on Day property names, for the queries that take a Sort.
	 */
	public static class OrderBy {
		public static Sort majorDescAndMinorDesc() {
			return new Sort(
					new Order(Direction.DESC, "major"),
					new Order(Direction.DESC, "minor"));
		}
		
		public static Sort majorAscAndMinorAsc() {
			return new Sort(
					new Order(Direction.ASC, "major"),
					new Order(Direction.ASC, "minor"));
		}
		
		public static Sort majorDescAndMinorAsc() {
			return new Sort(
					new Order(Direction.DESC, "major"),
					new Order(Direction.ASC, "minor"));
		}
		
		public static Sort minorAsc() {
			return new Sort(new Order(Direction.ASC, "minor"));
		}
		
		/**
		 * Puts days without a start time first, then the latest start. A descending id breaks ties
		 * between equal start times.
		 */
		public static Sort startTimeDesc() {
			return new Sort(
					new Order(Direction.DESC, "startTime").nullsFirst(),
					new Order(Direction.DESC, "id"));
		}
	}
}
