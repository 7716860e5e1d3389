/*
 * Builds a native SQL query that lists one day's registrations for one page, plus a count query
 * over the same rows, and returns both as a Spring Data page. Both queries fill the FIND_BY_DAY
 * template with the same join and filter fragments, so the total matches the rows being listed.
 * Only the list query gets ordering and offset/limit. Parameters ?1 and ?2 are always bound, and
 * ?3 only when a name pattern is given.
 */
package it.ralnelio.cm.repository;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Registration;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of custom registration repository
 *
 */
@Transactional
public class RegistrationRepositoryImpl implements RegistrationRepositoryCustom {
    
    /**
     * The first %s takes the select list and the second takes the join fragment. When ?2 is TRUE
     * only registrations with no performance pass. When it is FALSE the whole OR is true for every
     * row.
     */
    private static final String FIND_BY_DAY = "SELECT %s FROM registration r %s WHERE r.day = ?1 AND (?2 = FALSE OR r.performance IS NULL) ";
    private static final String SELECT_REGISTRATION = "r.*";
    private static final String SELECT_COUNT = "COUNT(r.id)";
    private static final String JOIN_PLAYER = "JOIN player y ON y.id = r.player";
    private static final String JOIN_TEAM = "LEFT JOIN team m ON m.name = y.team";
    /**
     * Uses the aliases y and m, so it needs both the player join and the team join. Columns are
     * upper-cased before LIKE, so the caller must pass ?3 upper-cased, with its own wildcards.
     */
    private static final String WHERE_NAME_LIKE = "AND (" +
                 "     UPPER(CONCAT(y.first_name, CONCAT(' ', y.last_name))) LIKE ?3 " +
                 "    OR UPPER(y.nickname) LIKE ?3 OR UPPER(y.tax_code) LIKE ?3 " +
                 "    OR UPPER(y.club_card) LIKE ?3 OR UPPER(y.network_card) LIKE ?3 " +
                 "    OR UPPER(m.name) LIKE ?3 " +
                 "  )";
    private static final String ORDER_BY = "ORDER BY %s";
    /**
     * Offset and size are put into the SQL text rather than bound as parameters. For example, page
     * 2 of size 20 gives "OFFSET 40 LIMIT 20".
     */
    private static final String OFFSET_AND_SIZE = "OFFSET %d LIMIT %d";
    private static final String DEFAULT_ORDER = "r.reg_time DESC";
    private static final String NAME_ASC_ORDER = "UPPER(y.last_name) ASC, UPPER(y.first_name) ASC, r.reg_time ASC";
    private static final String NAME_DESC_ORDER = "UPPER(y.last_name) DESC, UPPER(y.first_name) DESC, r.reg_time DESC";
    
    @PersistenceContext
    private EntityManager entityManager;
    
    @Override 
    @Transactional(readOnly = true) 
    public Page<Registration> findByDay(Long dayId, boolean waitingOnly, String normalizedPattern, Pageable pageRequest) {
        Preconditions.checkArgument(dayId > 0);
        Preconditions.checkNotNull(pageRequest);
        
        String orderField = DEFAULT_ORDER;
        String filterSql = "";
        // The player join is needed as soon as there is a pattern, because WHERE_NAME_LIKE reads
        // y.
        String fromSql = Strings.isNullOrEmpty(normalizedPattern)? "" : JOIN_PLAYER;
        
        Sort sort = pageRequest.getSort();
        Sort.Order order;
        // Only a sort on the "name" property is honoured. Any other sort keeps the newest-first
        // DEFAULT_ORDER.
        if (sort != null && (order = sort.getOrderFor("name")) != null) {
            // Prevents adding the player join twice when a pattern already added it.
            if (Strings.isNullOrEmpty(fromSql)) {
                fromSql = JOIN_PLAYER;
            }
            orderField = order.isAscending() ? NAME_ASC_ORDER : NAME_DESC_ORDER;
        }
        if (!Strings.isNullOrEmpty(normalizedPattern)) {
            filterSql = WHERE_NAME_LIKE;
            // The team join is a LEFT join, so players with no team can still match. It goes after
            // the player join because its ON clause reads y.team.
            fromSql += " " + JOIN_TEAM;
        }
        
        // Create registration list query
        Query regsQuery = entityManager.createNativeQuery(
                 String.format(FIND_BY_DAY, SELECT_REGISTRATION, fromSql)
               + filterSql + " "
               + String.format(ORDER_BY, orderField) + " "
               + String.format(OFFSET_AND_SIZE, pageRequest.getOffset(), pageRequest.getPageSize()), Registration.class)
                                 .setParameter(1, dayId)
                                 .setParameter(2, waitingOnly);
        // ?3 appears in the SQL only when the filter is present, so it is bound only then.
        if (!Strings.isNullOrEmpty(normalizedPattern)) {
            regsQuery.setParameter(3, normalizedPattern);
        }
        @SuppressWarnings("unchecked")
        List<Registration> regs = regsQuery.getResultList();

        // Create count query
        Query countQuery = entityManager.createNativeQuery(
                String.format(FIND_BY_DAY, SELECT_COUNT, fromSql)
              + filterSql)
                                 .setParameter(1, dayId)
                                 .setParameter(2, waitingOnly);
        if (!Strings.isNullOrEmpty(normalizedPattern)) {
            countQuery.setParameter(3, normalizedPattern);
        }
        // COUNT comes back from the native query as some numeric type that depends on the driver,
        // hence the cast to Number.
        Long count;
        try {
            count = ((Number)countQuery.getSingleResult()).longValue();
        } catch (NoResultException ex) {
            count = 0l;
        }
        
        return new PageImpl<>(regs, pageRequest, count);
    }
}
