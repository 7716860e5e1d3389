package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Reward;
import it.ralnelio.cm.data.RewardPK;
import it.ralnelio.cm.to.RewardTO;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for rewards.
 */
public interface RewardRepository extends PagingAndSortingRepository<Reward, RewardPK> {

    /**
     * Find all rewards for paged tournament records.
     * 
     * @param tournamentId The parent tournament id.
     * @param pageRequest The page request.
     * @return The rewards for the tournament.
     */
    @Query(
        value= "SELECT new it.ralnelio.cm.to.RewardTO(r) FROM Reward r WHERE r.pk.tournament = ?1", 
        countQuery="SELECT COUNT(r.pk.position) FROM Reward r WHERE r.pk.tournament = ?1")
    @Transactional(readOnly = true) 
    Page<RewardTO> findPagedByTournament(long tournamentId, Pageable pageRequest);
    
    /**
     * Pre-configured sorting options.
     *
     */
    public static class OrderBy {
        
        /**
         * @return The ordering for position.
         */
        public static Sort positionAsc() {
            // The property path goes through the embedded key "pk", as in the queries above, where
            // the position is r.pk.position.
            return new Sort(new Sort.Order(Sort.Direction.ASC, "pk.position"));
        }
    }
}
