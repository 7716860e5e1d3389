package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Team;
import it.ralnelio.cm.to.TeamTO;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for getting Team entity.
 * 
 */
public interface TeamRepository extends PagingAndSortingRepository<Team, String> {

	/**
	 * DISTINCT makes a team appear once even when several of its players, or several days, have
	 * registrations in the tournament.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT t FROM Registration r JOIN r.player p JOIN p.team t WHERE r.day.tournament.id = ?1")
	List<Team> findByTournament(long tournamentId);

	/**
	 * The caller must pass an upper-cased LIKE pattern with its own wildcards, such as "%ACE%";
	 * null lists all teams. Results are built as TeamTO by constructor expression, and the count
	 * query gives the total for the page.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT new it.ralnelio.cm.to.TeamTO(t) FROM Team t "
			+ "WHERE ?1 IS NULL OR UPPER(t.name) LIKE ?1 ORDER BY t.name ASC",
			countQuery = "SELECT COUNT(t.name) FROM Team t "
					+ "WHERE ?1 IS NULL OR UPPER(t.name) LIKE ?1")
	Page<TeamTO> search(String name, Pageable pagination);

	/**
	 * COALESCE returns 0 instead of null when the team has no ranked players in the tournament.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT COALESCE(SUM(r.points), 0) FROM PlayerRank r JOIN r.player p WHERE r.pk.tournament = ?1 AND p.team.name = ?2")
	Long pointsSum(long tournamentId, String team);
}
