/*
 * Deletes, in one native statement, every seat whose day has status 'ended' and belongs to a
 * tournament that has also ended. It returns how many rows were deleted.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.DataUtil;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of custom seat repository.
 *
 */
public class SeatRepositoryImpl implements SeatRepositoryCustom {
    
    /**
     * The derived table joins day to seat, so only days that still hold seats are selected.
     * DISTINCT removes the duplicate day ids that this join produces.
     */
    private static final String DELETE_SEATS_IN_ENDED_DAY =
          "DELETE FROM seat WHERE day IN ("
        + "    SELECT DISTINCT d.id FROM tournament t "
        + "    JOIN ( "
        + "        SELECT id, tournament FROM day "
        + "        JOIN seat ON seat.day = day.id "
        + "        WHERE status = 'ended'"
        + "    ) d ON t.id = d.tournament "
        + "    WHERE t.status = 'ended')";
    
    @PersistenceContext
    private EntityManager entityManager;
    
    @Transactional
    @Override
    public Integer removeUnusableSeats() {
        
        // Hints cap the JDBC and query run time so a large delete cannot block for ever.
        Query query = entityManager.createNativeQuery(DELETE_SEATS_IN_ENDED_DAY)
                                   .setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
                                   .setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
                                   .setHint(DataUtil.JP_QUERY_TIMEOUT, 30000);
        // executeUpdate needs an active transaction, which the @Transactional annotation on this
        // method supplies.
        return query.executeUpdate();
    }
}
