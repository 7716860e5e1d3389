/*
 * Spring Data JPA repository for clubs that pairs entity lookups with native maintenance
 * statements. Those statements clear upload timestamps, change rows in the schema_version table,
 * write a database backup and probe the connection. The modifying methods carry a write
 * transaction, and findById and checkDatabase run read-only.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Club;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.domain.Sort.Order;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ClubRepository extends PagingAndSortingRepository<Club, Long> {
	@Override
	@Query("SELECT c FROM Club c")
	public List<Club> findAll(Sort sort);
	
	@Transactional(readOnly = true)
	@Query("SELECT c FROM Club c WHERE c.id = ?1")
	public Club findById(long id);
	
	/**
	 * This bulk JPQL update bypasses the persistence context, so Club instances already loaded
	 * keep the old format until they are read again.
	 */
	@Modifying
	@Transactional
	@Query("UPDATE Club c SET c.networkCardFormat = ?2 WHERE c.id = ?1")
	public void updateNetworkCard(long clubId, String ncFormat);
	
	/**
	 * There is no WHERE clause, so last_upload is cleared on every club row.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE club SET "
			+ "last_upload = NULL",
			nativeQuery = true)
	public void resetRemoteData();
	
	/**
	 * The subquery picks the version of the successful row with the latest installed_on, and every
	 * schema_version row with that version is set to success FALSE. If no row is successful, the
	 * subquery is empty and nothing is updated.
	 */
	@Modifying
	@Transactional
	@Query(value = "UPDATE \"schema_version\" "
			+ "SET \"success\" = FALSE "
			+ "WHERE \"version\" = ("
			+ "    SELECT \"version\" FROM \"schema_version\" "
			+ "    WHERE \"success\" = TRUE "
			+ "ORDER BY \"installed_on\" DESC LIMIT 1)",
			nativeQuery = true)
	public void logUpload();
	
	/**
	 * The path is bound as a parameter to the native BACKUP TO statement.
	 */
	@Modifying
	@Transactional
	@Query(value = "BACKUP TO ?1",
			nativeQuery = true)
	public void backupDatabaseTo(String path);
	
	/**
	 * Returns 1 when the database answers; a broken connection surfaces as an exception instead.
	 */
	@Transactional(readOnly = true)
	@Query(value = "SELECT 1::INT", nativeQuery = true)
	public Integer checkDatabase();
	
	/**
	 * Sort factories on entity property names, for methods that accept a Sort.
	 */
	public static class OrderBy {
		public static Sort nameAsc() {
			return new Sort(new Order(Direction.ASC, "name"));
		}
	}
}
