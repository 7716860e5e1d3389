/*
 * Spring Data JPA repository for Player entities. Finders, text searches and counters run JPQL or
 * native queries in read-only transactions, while the setters are bulk updates in write
 * transactions. Many finders and every LIKE-based search skip players whose clubCard is '0'.
 * Upload state links the methods: remoteId, networkCard, lastUpdate and lastUpload decide what the
 * uploadable finders return, and updateNetworkCard, touch and resetRemoteData change those fields.
 * Further operations are inherited from PlayerRepositoryCustom.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.PlayerName;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PlayerRepository extends PagingAndSortingRepository<Player, Long>, PlayerRepositoryCustom {
	/*
	 * FINDERS
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.clubCard <> '0' AND p.id = ?1")
	Player findById(long id);
	/**
	 * Unlike findById and findByNetworkCard, this finder has no clubCard filter. As a
	 * single-result query it returns null when nothing matches and fails if several players share
	 * the remoteId.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.remoteId = ?1")
	Player findByRemoteId(long remoteId);
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.clubCard <> '0' AND p.networkCard = ?1")
	Player findByNetworkCard(String networkCard);
	/**
	 * Matches clubCard exactly, so called with '0' it can return a player that the clubCard filter
	 * hides elsewhere.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.clubCard = ?1")
	Player findByClubCard(String clubCard);
	/**
	 * Ids with no row are simply absent, so the list can be shorter than playerIds, and no ORDER
	 * BY fixes its order.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p FROM Player p WHERE p.id IN ?1")
	List<Player> findAllById(Collection<Long> playerIds);
	/**
	 * Stored names are uppercased but the arguments are not, so callers must pass uppercase text:
	 * 'Rossi' never matches and 'ROSSI' does. Results come oldest startDate first, with ties going
	 * to the oldest lastUpdate.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p FROM Player p WHERE UPPER(p.firstName) = ?1 AND UPPER(p.lastName) = ?2 ORDER BY p.startDate ASC, p.lastUpdate ASC")
	List<Player> findByNameOrderedByCardAndUpdateTime(String firstName, String lastName);

	/**
	 * Lists players other than playerId that carry exactly this nickname.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.nickname = ?1 AND NOT p.id = ?2")
	List<Player> findByNickname(String nickname, Long playerId);
	/**
	 * Ordering comes entirely from the Sort argument, for example OrderBy.pointsDescAndNameAsc().
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p FROM Player p WHERE p.team.name = ?1")
	List<Player> findByTeam(String name, Sort sort);

	/**
	 * Ranks a tournament's players through their non-hidden performances. Rows with no endTime
	 * come first, then later endTime, higher endLevel, endLevelSeconds and points, and lower time
	 * breaks the last ties.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT y FROM Player y JOIN y.registrations r JOIN r.performance p WHERE r.day.tournament.id = ?1 AND NOT p.hidden "
			+ "ORDER BY p.endTime DESC NULLS FIRST, "
			+ "p.endLevel DESC NULLS FIRST, "
			+ "    p.endLevelSeconds DESC NULLS FIRST, "
			+ "    p.points DESC, "
			+ "    p.time ASC")
	Page<Player> findAllByTournamentIdSortedByPoints(long tournamentId, Pageable pageable);


	/**
	 * Selects registered players whose remoteId is zero or negative, which every player has right
	 * after resetRemoteData.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p FROM Player p JOIN p.registrations r WHERE r.day.id = ?1 AND p.remoteId <= 0")
	Page<Player> findAllUploadableByDayId(long dayId, Pageable pageable);

	/**
	 * Applies the same remoteId rule, reaching players through every tournament linked to the
	 * league by leagueTournaments. DISTINCT collapses a player met on many days.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p FROM Player p JOIN p.registrations r JOIN r.day d JOIN d.tournament t JOIN t.leagueTournaments l WHERE l.pk.league = ?1 AND p.remoteId <= 0")
	Page<Player> findAllUploadableByLeagueId(long leagueId, Pageable pageable);

	/**
	 * Overrides the inherited findAll(Pageable), so plain paging never returns players whose
	 * clubCard is '0'.
	 */
	@Transactional(readOnly = true)
	@Override
	@Query("SELECT p FROM Player p WHERE p.clubCard <> '0'")
	Page<Player> findAll(Pageable pageable);

	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.clubCard <> '0' AND p.networkCard IS NULL")
	Page<Player> findAllWithoutNetworkCard(Pageable pageable);

	/**
	 * Under SQL null rules a null networkCard fails NOT LIKE as well as LIKE, so those players are
	 * not returned here; findAllWithoutNetworkCard covers them. With prefix 'AB', 'AB123' is
	 * skipped and 'XY123' is returned.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.clubCard <> '0' AND p.networkCard NOT LIKE CONCAT(?1, '%')")
	Page<Player> findAllWithWrongNetworkCardPrefix(String prefix, Pageable pageable);
	
	List<Player> getDuplicates(long id, String firstName, String lastName,
			String nickname, String taxCode, String networkCard);

	List<PlayerName> getNamesOfImportedDuplicates();
	/*
	 * SEARCHES
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.networkCard IS NOT NULL AND "
			+ "    (p.remoteId <= 0 OR p.lastUpload IS NULL OR p.lastUpdate > p.lastUpload)")
	Page<Player> findUploadable(Pageable pageable);

	/**
	 * A player is uploadable when it has a networkCard and also has no positive remoteId, was
	 * never uploaded, or changed after its last upload. The since argument further keeps only rows
	 * updated strictly after that instant.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.networkCard IS NOT NULL AND "
			+ "    (p.remoteId <= 0 OR p.lastUpload IS NULL OR p.lastUpdate > p.lastUpload) AND p.lastUpdate > ?1")
	Page<Player> findUploadable(DateTime since, Pageable pageable);
	/**
	 * The caller passes a ready uppercase LIKE pattern with its own wildcards. It is tested
	 * against 'lastName firstName', nickname, taxCode, clubCard and networkCard; for Rossi Mario,
	 * '%ROSSI M%' matches 'ROSSI MARIO'.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.clubCard <> '0' AND ("
			+ "    UPPER(CONCAT(p.lastName, CONCAT(' ', p.firstName))) LIKE ?1 "
			+ "    OR UPPER(p.nickname) LIKE ?1 OR UPPER(p.taxCode) LIKE ?1"
			+ "    OR UPPER(p.clubCard) LIKE ?1 OR UPPER(p.networkCard) LIKE ?1)")
	Page<Player> search(String exprAllTokens, Pageable unpaged);
	
	/**
	 * Applies the same text match, limited to players registered in the tournament. Grouping by
	 * player counts their registrations, and a maxRegistrations of zero or less removes the cap.
	 * With 2, a player with one registration is kept and one with two is dropped.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p FROM Player p JOIN p.registrations r WHERE p.clubCard <> '0' AND r.day.tournament.id = ?1 AND ("
			+ "    UPPER(CONCAT(p.lastName, CONCAT(' ', p.firstName))) LIKE ?2 "
			+ "    OR UPPER(p.nickname) LIKE ?2 OR UPPER(p.taxCode) LIKE ?2"
			+ "    OR UPPER(p.clubCard) LIKE ?2 OR UPPER(p.networkCard) LIKE ?2) "
			+ "GROUP BY p.id HAVING ?3 <= 0 OR count(r.id) < ?3")
	Page<Player> searchRegistered(long tournamentId, String exprAllTokens, int maxRegistrations, Pageable pageable);

	/**
	 * The left join lets unseated performances through, and s.pk IS NULL keeps only those.
	 * Performances that already have an endTime are left out.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p FROM Player p JOIN p.registrations r JOIN r.performance perf LEFT JOIN perf.seat s WHERE p.clubCard <> '0' AND r.day.tournament.id = ?1 AND s.pk IS NULL AND perf.endTime IS NULL")
	Page<Player> findRegisteredWithoutSeat(long tournamentId, Pageable pageable);

	/**
	 * Returns ids only, and UNION lists a player found by both parts once. Part one takes players
	 * registered on other days of the tournament but not on dayId, with no seat or a seat on
	 * another day, and keeps those on at most reEntryCount distinct days. Under reEntryType
	 * eliminated it also requires every performance to have an endTime. Part two takes players on
	 * dayId whose registrations there number at most returnCount and whose performances have all
	 * ended. With reEntryCount 2, two other days qualify and three do not.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p.id FROM Player p JOIN p.registrations r JOIN r.performance f LEFT JOIN f.seat s JOIN r.day d WHERE p.clubCard <> '0' AND d.tournament.id = ?1 AND d.id <> ?2 "
			+ "    AND ("
			+ "        UPPER(CONCAT(p.lastName, CONCAT(' ', p.firstName))) LIKE ?3 "
			+ "        OR UPPER(p.nickname) LIKE ?3 OR UPPER(p.taxCode) LIKE ?3"
			+ "        OR UPPER(p.clubCard) LIKE ?3 OR UPPER(p.networkCard) LIKE ?3"
			+ "    ) AND "
			+ "        p.id NOT IN (SELECT r3.player.id FROM Registration r3 WHERE r3.day.id = ?2) "
			+ "    AND (s IS NULL OR s.day.id <> ?2) "
			+ "GROUP BY p.id HAVING COUNT(DISTINCT d.id) <= d.tournament.reEntryCount "
			+ "    AND ("
			+ "        d.tournament.reEntryType IS NULL "
			+ "        OR d.tournament.reEntryType <> it.ralnelio.cm.data.Tournament.ReEntryType.eliminated "
			+ "        OR SUM(CASE WHEN f.endTime IS NULL THEN 1 ELSE 0 END) <= 0"
			+ "    ) "
			+ "UNION "
			+ "SELECT p2.id FROM Player p2 JOIN p2.registrations r2 JOIN r2.performance f2 WHERE p2.clubCard <> '0' AND r2.day.id = ?2 AND ("
			+ "    UPPER(CONCAT(p2.lastName, CONCAT(' ', p2.firstName))) LIKE ?3 "
			+ "    OR UPPER(p2.nickname) LIKE ?3 OR UPPER(p2.taxCode) LIKE ?3"
			+ "    OR UPPER(p2.clubCard) LIKE ?3 OR UPPER(p2.networkCard) LIKE ?3 "
			+ ") GROUP BY p2.id HAVING COUNT(r2.id) <= r2.day.returnCount AND "
			+ "     SUM(CASE WHEN f2.endTime IS NULL THEN 1 ELSE 0 END) <= 0" )
	List<Long> searchPlayerIdsForReEntry(long tournamentId, long dayId, String exprAllTokens, Pageable pageable);

	/**
	 * Keeps text matches with no registration on any day of the tournament; the subquery spans all
	 * its days.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.clubCard <> '0' AND ("
			+ "    UPPER(CONCAT(p.lastName, CONCAT(' ', p.firstName))) LIKE ?2 "
			+ "    OR UPPER(p.nickname) LIKE ?2 OR UPPER(p.taxCode) LIKE ?2"
			+ "    OR UPPER(p.clubCard) LIKE ?2 OR UPPER(p.networkCard) LIKE ?2) AND p.id NOT IN ("
			+ "    SELECT r.player.id FROM Registration r WHERE r.day.tournament.id = ?1)")
	Page<Player> searchUnregistered(long tournamentId, String exprAllTokens, Pageable pageable);
	/**
	 * Behaves as searchUnregistered, but also requires a networkCard.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.clubCard <> '0' AND ("
			+ "    UPPER(CONCAT(p.lastName, CONCAT(' ', p.firstName))) LIKE ?2 "
			+ "    OR UPPER(p.nickname) LIKE ?2 OR UPPER(p.taxCode) LIKE ?2"
			+ "    OR UPPER(p.clubCard) LIKE ?2 OR UPPER(p.networkCard) LIKE ?2) AND p.id NOT IN ("
			+ "    SELECT r.player.id FROM Registration r WHERE r.day.tournament.id = ?1) AND p.networkCard IS NOT NULL")
	Page<Player> searchUnregisteredWithNetworkCard(long tournamentId, String exprAllTokens, Pageable pageable);
	/**
	 * A player matches through any performance seated on the day or ending on it. The left join
	 * keeps unseated performances that end on the day, and s.pk.day is compared with the id
	 * directly.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p FROM Player p JOIN p.registrations r JOIN r.performance perf LEFT JOIN perf.seat s WHERE p.clubCard <> '0' AND (s.pk.day = ?1 OR perf.endDay.id = ?1) AND ("
			+ "    UPPER(CONCAT(p.lastName, CONCAT(' ', p.firstName))) LIKE ?2 "
			+ "    OR UPPER(p.nickname) LIKE ?2 OR UPPER(p.taxCode) LIKE ?2"
			+ "    OR UPPER(p.clubCard) LIKE ?2 OR UPPER(p.networkCard) LIKE ?2)")
	Page<Player> searchByDay(long dayId, String exprAllTokens, Pageable pageable);
	/**
	 * Includes players with no team at all as well as members of other teams.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Player p WHERE p.clubCard <> '0' AND (p.team IS NULL OR p.team.name <> ?1) AND ("
			+ "    UPPER(CONCAT(p.lastName, CONCAT(' ', p.firstName))) LIKE ?2 "
			+ "    OR UPPER(p.nickname) LIKE ?2 OR UPPER(p.taxCode) LIKE ?2"
			+ "    OR UPPER(p.clubCard) LIKE ?2 OR UPPER(p.networkCard) LIKE ?2)")
	Page<Player> searchNotInTeam(String teamName, String exprAllTokens, Pageable pageable);


	/*
	 * COUNTERS
	 */
	@Transactional(readOnly = true)
    @Query("SELECT SUM(CASE WHEN p.credits > 0 THEN p.credits ELSE 0 END) FROM Player p")
	BigDecimal getPositiveCredits();
	/**
	 * Sums only negative balances, so the result is zero or below. As with getPositiveCredits, SUM
	 * over an empty table yields null.
	 */
	@Transactional(readOnly = true)
    @Query("SELECT SUM(CASE WHEN p.credits < 0 THEN p.credits ELSE 0 END) FROM Player p")
	BigDecimal getNegativeCredits();
	
	/**
	 * DISTINCT counts each player once, and players without a team never match.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT COUNT(DISTINCT p) FROM Player p WHERE p.team.name = ?1")
	Long countByTeamName(String name);
	
	/**
	 * Native SQL, where the inner query yields one row per uppercased first and last name pair
	 * among players that are flagged imported or have 12 or more consecutive digits anywhere in
	 * club_card. 'Mario Rossi' and 'MARIO ROSSI' therefore count as one.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT COUNT(*) FROM ("
			+ "    SELECT UPPER(p.first_name) AS first_name, UPPER(p.last_name) AS last_name"
			+ "    FROM player p"
			+ "    WHERE p.imported OR REGEXP_LIKE(p.club_card, '[0-9]{12,14}')"
			+ "    GROUP BY UPPER(p.first_name), UPPER(p.last_name)"
			+ ")", nativeQuery = true)
	Long countNamesOfImportedDuplicates();


	/*
	 * SETTERS
	 */
	@Modifying
	@Transactional
	@Query("UPDATE Player p SET "
			+ "p.teamCaptain = CASE WHEN p.id = ?2 THEN true ELSE false END, "
			+ "p.lastUpdate = CURRENT_TIMESTAMP WHERE p.team.name = ?1")
	Integer setTeamCaptain(String teamName, long playerId);
	
	/**
	 * Refreshing lastUpdate makes the player pass the lastUpdate > lastUpload test again. As a
	 * bulk update it skips entities already loaded, which keep their old networkCard until
	 * reloaded.
	 */
	@Modifying
	@Transactional
	@Query("UPDATE Player p SET p.networkCard = ?2, p.lastUpdate = CURRENT_TIMESTAMP WHERE p.id = ?1")
	void updateNetworkCard(long id, String networkCard);
	
	/**
	 * Native update that sets remote_id to 0 and clears network_card for every player with a null
	 * or positive remote_id. Afterwards every player passes the remoteId <= 0 tests, but
	 * findUploadable skips them until a networkCard is set again.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE player SET remote_id = 0, network_card = NULL WHERE remote_id IS NULL OR remote_id > 0", nativeQuery = true)
	void resetRemoteData();

	/**
	 * Bumping only lastUpdate is enough to make a player that has a networkCard uploadable again.
	 */
	@Modifying
	@Transactional
	@Query("UPDATE Player p SET p.lastUpdate = CURRENT_TIMESTAMP WHERE p.id = ?1")
	void touch(long id);

	/*
	 * Utility classes
	 */
	public static class OrderBy {
		/**
		 * Sorts case-insensitively by lastName, then by firstName.
		 */
		public static Sort nameAsc() {
			return new Sort(
					new Order(Sort.Direction.ASC, "lastName").ignoreCase(),
					new Order(Sort.Direction.ASC, "firstName").ignoreCase(),
					// Most recently updated player comes first
					new Order(Sort.Direction.DESC, "lastUpdate")
			);
		}

		/**
		 * Highest statusPoints come first, names break ties as in nameAsc, and startDate settles
		 * equal names.
		 */
		public static Sort pointsDescAndNameAsc() {
			return new Sort(
					new Order(Sort.Direction.DESC, "statusPoints"),
					new Order(Sort.Direction.ASC, "lastName").ignoreCase(),
					new Order(Sort.Direction.ASC, "firstName").ignoreCase(),
					// Last registered player comes first
					new Order(Sort.Direction.DESC, "startDate")
			);
		}

		/**
		 * The unique key gives a fixed order, so consecutive pages neither overlap nor skip rows.
		 */
		public static Sort idAsc() {
			return new Sort(new Order(Sort.Direction.ASC, "id"));
		}
	}
}
