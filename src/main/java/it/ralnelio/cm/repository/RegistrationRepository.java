/*
 * Spring Data JPA repository for Registration entities, which tie players to tournament days and
 * performances. Read-only queries list registrations by tournament, player or day, and find and
 * count those still lacking a performance, some paged as RegistrationTO objects. Two bulk updates
 * rewrite points and move registrations between players, and findByDay is inherited from
 * RegistrationRepositoryCustom.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.to.RegistrationTO;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface RegistrationRepository extends PagingAndSortingRepository<Registration, Long>, RegistrationRepositoryCustom {
	@Transactional(readOnly = true)
	@Query("SELECT r FROM Registration r WHERE r.id = ?1")
	Registration findById(long id);
	@Override
	@Transactional(readOnly = true)
	@Query("SELECT r FROM Registration r")
	List<Registration> findAll(Sort sort);

	/**
	 * The left join keeps registrations without a performance, and NULLS FIRST on endLevel puts
	 * them ahead of the rest. After them, deeper levels and later times rank higher.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT r FROM Registration r LEFT JOIN r.performance p WHERE r.day.tournament.id = ?1 AND "
			+ "    r.player.id = ?2 ORDER BY p.endLevel DESC NULLS FIRST, p.endLevelSeconds DESC, p.endTime DESC, p.points DESC")
	List<Registration> findByTournamentIdAndPlayerId(long tournamentId, long id);

	/**
	 * A constructor expression builds RegistrationTO rows directly, and the separate countQuery
	 * supplies the page total.
	 */
	@Transactional(readOnly = true)
	@Query(value   = "SELECT new it.ralnelio.cm.to.RegistrationTO(r) FROM Registration r WHERE r.day.id = ?1",
		   countQuery = "SELECT COUNT(r.id) FROM Registration r WHERE r.day.id = ?1")
	Page<RegistrationTO> findByDayId(long id, Pageable pageable);

	/**
	 * Covers registrations with no performance, on dayId itself or on any lower-major day of the
	 * tournament; major 2, for example, adds the major 1 days. countWithoutPerformance uses the
	 * same filter, and both must change together for the totals to agree.
	 */
	@Transactional(readOnly = true)
	@Query(value   = "SELECT new it.ralnelio.cm.to.RegistrationTO(r) FROM Registration r JOIN r.day d "
			+ "WHERE d.tournament.id = ?1 AND (d.id = ?2 OR d.major < ?3) AND r.performance IS NULL",
		   countQuery = "SELECT COUNT(r.id) FROM Registration r JOIN r.day d "
			+ "WHERE d.tournament.id = ?1 AND (d.id = ?2 OR d.major < ?3) AND r.performance IS NULL")
	Page<RegistrationTO> findWithoutPerformance(long tournamentId, long dayId, int major, Pageable pageable);

	@Transactional(readOnly = true)
	@Query("SELECT DISTINCT r FROM Registration r WHERE r.day.tournament.id = ?1 AND r.performance IS NULL")
	List<Registration> findWithoutPerformance(long tournamentId, Sort sort);

	@Transactional(readOnly = true)
	@Query("SELECT COALESCE(COUNT(r), 0) FROM Registration r JOIN r.day d WHERE d.tournament.id = ?1 AND (d.id = ?2 OR d.major < ?3) and r.performance IS NULL")
	Long countWithoutPerformance(long tournamentId, long dayId, int major);

	/**
	 * The inner joins to player and performance mean only registrations with a performance are
	 * counted. A tournament without a startDate always yields 0.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT COALESCE(COUNT(r), 0) FROM Registration r JOIN r.day d JOIN d.tournament t JOIN r.player p JOIN r.performance f WHERE t.id = ?1 AND t.startDate IS NOT NULL")
	Long countByTournamentId(long tournamentId);

	@Transactional(readOnly = true)
	@Query("SELECT COALESCE(COUNT(r), 0) FROM Registration r WHERE r.purchasable.id = ?1")
	Long countByPurchasable(long purchasableId);
	@Transactional(readOnly = true)
	@Query("SELECT COALESCE(COUNT(r), 0) FROM Registration r WHERE r.day.id IN ?1 AND r.purchasable.id = ?2")
	Long countByDayAndPurchasable(List<Long> dayIds, long purchasableId);

	/**
	 * Native update over registrations whose item column equals purchasableId. Each gets points
	 * plus the day's tl_points when its performance has timeliness set, and plain points
	 * otherwise. With points 10 and tl_points 5, that gives 15 and 10.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE registration r1 SET r1.points = ?2 + ("
			+ "    SELECT CASE WHEN f.timeliness = true THEN d.tl_points ELSE 0 END"
			+ "    FROM registration r"
			+ "    JOIN performance f ON f.id = r.performance"
			+ "    JOIN day d ON d.id = r.day"
			+ "    WHERE r.id = r1.id"
			+ ") WHERE r1.item = ?1", nativeQuery = true)
	void setPointsByPurchasableId(long purchasableId, int points);

	/**
	 * Reassigns every registration of from to to in one statement. Entities already loaded keep
	 * their old player until reloaded.
	 */
	@Modifying
	@Transactional
	@Query("UPDATE Registration r SET r.player = ?2 WHERE r.player = ?1")
	void moveTo(Player from, Player to);

	/* utility methods */
	public static class OrderBy {
		public static Sort timeAsc() {
			return new Sort(new Order(Sort.Direction.ASC, "time"));
		}
		public static Sort timeDesc() {
			return new Sort(new Order(Sort.Direction.DESC, "time"));
		}
	}
}
