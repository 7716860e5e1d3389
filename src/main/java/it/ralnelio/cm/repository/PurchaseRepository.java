/*
 * Read-only JPQL queries over Purchase entities, filtered by tournament, day, performance and
 * purchasable; the list finders take a caller-supplied Sort. Several queries reach other
 * performances through shared players. A subquery collects the players registered on the given
 * performance and keeps purchases whose performance has a registration by one of them.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Purchase;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PurchaseRepository extends PagingAndSortingRepository<Purchase, Long> {
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Purchase p JOIN p.day d JOIN p.performance f WHERE d.tournament.id = ?1 AND f.id = ?2")
	List<Purchase> findByTournamentAndPerformance(long tournamentId, long performanceId, Sort sort);

	@Transactional(readOnly = true)
	@Query("SELECT p FROM Purchase p JOIN p.day d JOIN p.performance f WHERE d.tournament.id = ?1 AND d.id = ?2 AND f.id = ?3")
	List<Purchase> findByDayAndPerformance(long tournamentId, long dayId, long performanceId, Sort sort);

	/**
	 * Covers purchases on the listed days for any performance that shares a player with
	 * performanceId, not only for that performance itself.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT p FROM Purchase p JOIN p.day d JOIN p.performance f JOIN f.registrations r WHERE d.tournament.id = ?1 AND d.id IN ?2 AND r.player.id IN ("
			+ "    SELECT p1.id FROM Performance f1 JOIN f1.registrations r1 JOIN r1.player p1 WHERE f1.id = ?3)")
	List<Purchase> findByDayIdsAndPerfPlayers(long tournamentId, List<Long> dayIds, long performanceId, Sort sort);

	/**
	 * major selects the mode. At 1 or less, only purchases of performanceId count. Above 1, it
	 * takes purchases on dayId or on any lower-major day, for performances sharing a player with
	 * performanceId; with major 3 that means the major 1 and 2 days plus dayId.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT p FROM Purchase p JOIN p.day d JOIN p.performance f JOIN f.registrations r WHERE d.tournament.id = ?1 AND ("
			+ "    (?3 <= 1 AND f.id = ?4) OR (?3 > 1 AND (d.id = ?2 OR d.major < ?3) AND r.player.id IN ("
			+ "        SELECT p1.id FROM Performance f1 JOIN f1.registrations r1 JOIN r1.player p1 WHERE f1.id = ?4"
			+ "    ))"
			+ ") ")
	List<Purchase> findByPerfPlayersAndDayUntil(long tournamentId, long dayId, int major, long performanceId, Sort sort);

	@Transactional(readOnly = true)
	@Query("SELECT p FROM Purchase p WHERE p.day.id = ?1 AND p.purchasable.id = ?2 AND p.performance.id = ?3")
	List<Purchase> findByDayAndPurchasableAndPerformance(long dayId, long purchasableId, long performanceId, Sort sort);

	@Transactional(readOnly = true)
	@Query("SELECT COALESCE(COUNT(p), 0) FROM Purchase p WHERE p.day.id = ?1 AND p.purchasable.id = ?2 AND p.performance.id = ?3")
	Long countByDayAndPurchasableAndPerformance(long dayId, long purchasableId, long performanceId);

	/**
	 * Days are matched with IN, so a purchase on any listed day counts, and a repeated id does not
	 * double the count.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT COALESCE(COUNT(p), 0) FROM Purchase p WHERE p.day.id IN ?1 AND p.purchasable.id = ?2")
	Long countByDayAndPurchasable(List<Long> dayIds, long purchasableId);
	@Transactional(readOnly = true)
	@Query("SELECT COALESCE(COUNT(p), 0) FROM Purchase p WHERE p.purchasable.id = ?1")
	Long countByPurchasable(long purchasableId);

	public static class OrderBy {
		public static Sort timeDesc() {
			return new Sort(new Order(Sort.Direction.DESC, "time"));
		}
	}
}
