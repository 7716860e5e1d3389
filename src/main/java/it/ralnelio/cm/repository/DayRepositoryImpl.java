/*
 * Implements touchByPlayer with a native update that stamps last_update on every day where the
 * player has a registration. It runs in a write transaction and uses the timeout hints from
 * DataUtil.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.DataUtil;
import it.ralnelio.cm.data.Player;

import java.sql.Timestamp;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public class DayRepositoryImpl implements DayRepositoryCustom {
	/**
	 * ?1 is the new timestamp and ?2 the player id; the subquery collects the days through the
	 * registration table.
	 */
	private static final String TOUCH_DAY_BY_PLAYER =
			"UPDATE day SET last_update = ?1 WHERE id IN ("
			+ "SELECT DISTINCT d.id FROM day d "
			+ "JOIN registration r ON r.day = d.id "
			+ "WHERE r.player = ?2)";
	
	@PersistenceContext private EntityManager entityManager;
	
	@Override
	@Modifying
	@Transactional
	public Integer touchByPlayer(DateTime updateTime, Player player) {
		Query query = entityManager.createNativeQuery(TOUCH_DAY_BY_PLAYER);
		// The Joda DateTime becomes a JDBC Timestamp via its epoch milliseconds; player must not
		// be null, because getId is called on it.
		query.setParameter(1, new Timestamp(updateTime.getMillis()))
			.setParameter(2, player.getId());
		query.setHint(DataUtil.EL_JDBC_TIMEOUT, DataUtil.JDBC_TIMEOUT_SECS)
			.setHint(DataUtil.EL_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS)
			.setHint(DataUtil.JP_QUERY_TIMEOUT, DataUtil.QUERY_TIMEOUT_SECS * 1000);
		// Returns the number of day rows updated, which is 0 when the player has no registrations.
		return query.executeUpdate();
	}
}
