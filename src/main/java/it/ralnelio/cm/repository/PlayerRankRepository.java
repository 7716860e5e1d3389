/*
 * Reads and updates per-league and per-tournament player rankings. It provides paged lookups, a
 * sum of a player's best points, a tournament count and a league-wide points reset. The reset
 * stamps last_update, which is what the upload query filters on.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.PlayerRank;
import it.ralnelio.cm.data.PlayerRankPK;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PlayerRankRepository extends PagingAndSortingRepository<PlayerRank, PlayerRankPK> {

	/**
	 * Matches the ranks of a tournament whose player belongs to the team with this exact name. The
	 * order comes from the Pageable.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT r FROM PlayerRank r WHERE r.pk.tournament = ?1 AND r.player.team.name = ?2")
	Page<PlayerRank> bestInTournamentByTeam(final long tournamentId, final String teamName, final Pageable pageable);

	/**
	 * The strict > on lastUpdate excludes ranks updated exactly at from.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT r FROM PlayerRank r WHERE r.pk.league = ?1 AND r.lastUpdate > ?2")
	Page<PlayerRank> findUploadableByLeagueFromDate(final long leagueId, final DateTime from, final Pageable pageable);

	/**
	 * Sums the player's best maxValues scores in the league. With scores 50, 40, 30 and 10 and
	 * maxValues 3, the sum is 120. COALESCE returns 0 when the player has no ranks.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT COALESCE(SUM(points), 0) FROM ("
			+ "   SELECT r.points FROM player_rank r"
			+ "    WHERE r.league = ?1 AND r.player = ?2"
			+ "    ORDER BY r.points DESC LIMIT ?3) AS subq", nativeQuery = true)
	Long topPointsSum(final long leagueId, final long playerId, final int maxValues);

	/**
	 * Counts league tournaments in which the player holds a rank for this same league.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT COUNT(DISTINCT t.id) FROM LeagueTournament lt JOIN lt.tournament1 t "
			+ "JOIN t.playerRanks pr WHERE lt.pk.league = ?1 AND pr.pk.league = ?1 AND pr.pk.player = ?2")
	Integer countTournaments(final long leagueId, final long playerId);

	/**
	 * Also sets last_update to the current time, so findUploadableByLeagueFromDate returns the
	 * reset ranks for any earlier from.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE player_rank SET points = 0, last_update = CURRENT_TIMESTAMP() WHERE league = ?1", nativeQuery = true)
	void resetPointsByLeague(final long leagueId);

	/**
	 * playerAsc orders by player id within the key, and pointsDesc puts the highest points first.
	 */
	public static class OrderBy {

		public static Sort playerAsc() {
			return new Sort(new Sort.Order(Sort.Direction.ASC, "pk.player"));
		}

		public static Sort pointsDesc() {
			return new Sort(new Sort.Order(Sort.Direction.DESC, "points"));
		}
	}
}
