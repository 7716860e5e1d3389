/*
 * Spring Data JPA repository for leagues. It provides lookups by id and tournament, a paged
 * listing by status, selection of leagues to upload, provision totals from native SQL, and small
 * bulk updates for the poster flag, remote id and update time.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.League;

import java.math.BigDecimal;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface LeagueRepository extends PagingAndSortingRepository<League, Long> {
	@Transactional(readOnly = true)
	@Query("SELECT l FROM League l WHERE l.id = ?1")
	public League findById(long id);
	
	/**
	 * DISTINCT collapses repeats when a league is linked to the tournament by more than one row.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT l FROM League l "
			+ "JOIN l.leagueTournaments lt "
			+ "JOIN lt.tournament1 t "
			+ "WHERE t.id = ?1 "
			+ "ORDER BY l.startDate DESC NULLS FIRST, l.name ASC")
	public List<League> findByTournamentId(long tournamentId);
	
	/**
	 * A null status returns leagues of every status.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT l FROM League l WHERE (?1 IS NULL OR l.status = ?1) "
			+ "ORDER BY l.startDate DESC NULLS FIRST, l.name ASC")
	public Page<League> findAll(League.Status status, Pageable pageRequest);
	
	/**
	 * Uses the same uploadable test as days: remoteId zero or negative, never uploaded, or updated
	 * after the last upload.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT l FROM League l "
			+ "WHERE (l.remoteId <= 0 OR l.lastUpload IS NULL OR l.lastUpdate > l.lastUpload)")
	public Page<League> findUploadable(Pageable pageRequest);
	
	/**
	 * Narrows the uploadable set to leagues updated strictly after the given time.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT l FROM League l "
			+ "WHERE (l.remoteId <= 0 OR l.lastUpload IS NULL OR l.lastUpdate > l.lastUpload) "
			+ "AND l.lastUpdate > ?1")
	public Page<League> findUploadable(DateTime date, Pageable pageRequest);
	
	/**
	 * Adds two one-row parts. The first sums, over non-ended leagues that have at least one
	 * tournament link, each league's link provisions plus its residual provision; links of 10 and
	 * 5.5 with a residual of 2 give 17.5. The second is the sum of provision_val expenses, rounded
	 * to three decimals, whose tournament is unlinked or linked to a non-ended league. The inner
	 * COALESCE turns an empty part into 0, so no data gives 0.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT SUM(COALESCE(pv.provision, 0))"
		+ " FROM ("
		+ "     SELECT SUM(lp.provision) AS provision"
		+ "     FROM ("
		+ "         SELECT SUM(COALESCE(lt.provision, 0)) + COALESCE(MAX(l.residual_provision), 0) AS provision"
		+ "         FROM league l"
		+ "         JOIN league_tournament lt ON lt.league = l.id"
		+ "         WHERE l.status <> 'ended'"
		+ "         GROUP BY l.id"
		+ "     ) AS lp"
		+ "     UNION ALL"
		+ "     SELECT ROUND(SUM(CASE WHEN e.type = 'provision_val' THEN e.amount ELSE 0 END), 3) AS provision"
		+ "     FROM t_expense e"
		+ "     LEFT JOIN league_tournament lt ON lt.tournament = e.tournament"
		+ "     LEFT JOIN league l ON lt.league = l.id"
		+ "     WHERE l.status <> 'ended' OR l.id IS NULL"
		+ " ) AS pv", nativeQuery = true)
	public BigDecimal totalProvisionForNotEnded();
	
	/**
	 * Sums the league's link provisions, adds its residual provision and rounds to three decimals;
	 * for example, 1.25 + 2.5 + 0.1234 gives 3.873. The LEFT JOIN keeps a league with no links,
	 * and an unknown id returns null.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT ROUND("
		+ "    COALESCE(SUM(lt.provision), 0) + COALESCE(MAX(l.residual_provision), 0) , 3) AS provision_amount"
		+ " FROM league l"
		+ " LEFT JOIN league_tournament lt ON lt.league = l.id"
		+ " WHERE l.id = ?1"
		+ " GROUP BY l.id", nativeQuery = true)
	public BigDecimal provisionAmount(long leagueId);
	
	/**
	 * This bulk update skips the persistence context, so League instances already loaded keep the
	 * old flag.
	 */
	@Modifying
	@Transactional
	@Query("UPDATE League l SET l.posterUploaded = ?2 "
			+ "WHERE l.id = ?1")
	public void setPosterUploaded(long id, boolean uploaded);
	
	/**
	 * Resets remote ids the same way as DayRepository.resetRemoteData, after which every league
	 * passes the remoteId <= 0 test in findUploadable.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE league SET remote_id = 0 "
			+ "WHERE remote_id IS NULL OR remote_id > 0",
			nativeQuery = true)
	public void resetRemoteData();
	
	/**
	 * Stamps lastUpdate with the database clock, which makes the league uploadable whenever that
	 * time is after its lastUpload.
	 */
	@Modifying
	@Transactional
	@Query("UPDATE League l SET l.lastUpdate = CURRENT_TIMESTAMP "
			+ "WHERE l.id = ?1")
	public void touch(long id);
	
	public static class OrderBy {
		/**
		 * Leagues without a start date come first, then the newest start, then name, the same
		 * order the JPQL list queries use.
		 */
		public static Sort startDateDesc() {
			return new Sort(
					new Order(Direction.DESC, "startDate").nullsFirst(),
					new Order(Direction.ASC, "name"));
		}
	}
}
