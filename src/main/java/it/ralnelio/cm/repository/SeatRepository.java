package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Seat;
import it.ralnelio.cm.data.SeatPK;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for seat records.
 */
public interface SeatRepository extends PagingAndSortingRepository<Seat, SeatPK>, SeatRepositoryCustom {
    
    /**
     * @param datId The day id.
     * @param sort The sort of the seats.
     * @return The seats of this day only.
     */
    @Query("SELECT s FROM Seat s WHERE s.pk.day = ?1")
    @Transactional(readOnly = true) 
    List<Seat> findByDay(long datId, Sort sort);
    
    /**
     * @param datId The day id.
     * @param table The table to lookup.
     * @param sort The sort of the seats.
     * @return The seats of this day and table.
     */
    @Query("SELECT s FROM Seat s WHERE s.pk.day = ?1 AND s.pk.table = ?2")
    @Transactional(readOnly = true) 
    List<Seat> findByDayAndTable(long datId, int table, Sort sort);
    
    /**
     * @param datId The grouping day.
     * @param table The table of the day.
     * @param pos The position of that table.
     * @return The matching seat or {@code null} if no such seat exists.
     */
    @Query("SELECT s FROM Seat s WHERE s.pk.day = ?1 AND s.pk.table = ?2 AND s.pk.position = ?3")
    @Transactional(readOnly = true) 
    Seat findByDayAndTableAndPosition(long datId, int table, int pos);
    
    /**
     * Query for the seats managed by the given performance.
     * @param performanceId The performance id.
     * @return The seats allocated to the given performance.
     */
    @Query("SELECT s FROM Registration r JOIN r.performance f JOIN f.seat s WHERE f.id = ?1")
    @Transactional(readOnly = true) 
    List<Seat> findByPerformance(long performanceId);
    
    /**
     * Query for the seats managed by the given player in the given tournament EXCEPT the one at the given day, table and position.
     * @param tournamentId The tournament id.
     * @param playerId The player id.
     * @param excludedDayId The day to exclude.
     * @param excludedTable The table to exclude.
     * @param excludedPosition The position to exclude.
     * @return The seats allocated to the given player by other days and positions.
     */
    @Query(
        "SELECT DISTINCT s FROM Registration r JOIN r.performance f JOIN f.seat s JOIN s.day d "
      + "WHERE d.tournament.id = ?1 AND r.player.id = ?2 "
      + "   AND (s.day.id <> ?3 OR s.pk.table <> ?4 OR s.pk.position <> ?5)")
    @Transactional(readOnly = true) 
    List<Seat> findByPlayerExcludingDaySeat(long tournamentId, long playerId, long excludedDayId, int excludedTable, int excludedPosition);
    
    /**
     * Query for the seats managed by the given performance and day but exluding the seat of the given table and position.
     * @param performanceId The performance id.
     * @param dayId The day id.
     * @param excludedTable The table to exclude.
     * @param excludedPosition The position to exclude.
     * @return The seats allocated to the given performance and day, but not positioned at the excluded table and position.
     */
    @Query(
        "SELECT DISTINCT s FROM Seat s JOIN s.performance p "
      + "WHERE p.id = ?1 AND s.pk.day = ?2 "
      + "AND (s.pk.table <> ?3 OR s.pk.position <> ?4)")
    @Transactional(readOnly = true) 
    List<Seat> findByPerfAndDayExcludingTableAndPosition(long performanceId, long dayId, int excludedTable, int excludedPosition);
    
    /**
     * @param datId The day id.
     * @param excludedTable The table to exclude.
     * @param sort The sort of the seats.
     * @return The empty seats of this day only, excluding the given table.
     */
    @Query("SELECT s FROM Seat s WHERE s.pk.day = ?1 AND s.pk.table <> ?2 AND s.performance IS NULL")
    @Transactional(readOnly = true) 
    List<Seat> findEmptyByDayExcludingTable(long datId, int excludedTable, Sort sort);
    
    /**
     * @param datId The day id.
     * @param tables The tables to include.
     * @param sort The sort of the seats.
     * @return The empty seats of this day only including only the given tables.
     */
    @Query("SELECT s FROM Seat s WHERE s.pk.day = ?1 AND s.pk.table IN ?2 AND s.performance IS NULL")
    @Transactional(readOnly = true) 
    List<Seat> findEmptyByDayAndTables(long datId, Collection<Integer> tables, Sort sort);
    
    /**
     * @param datId The day id.
     * @param sort The sort of the seats.
     * @return All empty seats of the given day.
     */
    @Query("SELECT s FROM Seat s WHERE s.pk.day = ?1 AND s.performance IS NULL")
    @Transactional(readOnly = true) 
    List<Seat> findEmptyByDay(long datId, Sort sort);
    
    /**
     * @param datIds The day ids.
     * @param sort The sort of the seats.
     * @return All the empty seats of the given days.
     */
    @Query("SELECT s FROM Seat s WHERE s.pk.day IN ?1 AND s.performance IS NULL")
    @Transactional(readOnly = true) 
    List<Seat> findEmptyByDays(List<Long> datIds, Sort sort);
    
    /**
     * @param datId The day id.
     * @param excludeTables The tables to exclude.
     * @param sort The sort of the seats.
     * @return All empty seats of the given day, excluding the ones in the given tables.
     */
    @Query("SELECT s FROM Seat s WHERE s.pk.day = ?1 AND s.performance IS NULL AND s.pk.table NOT IN ?2")
    @Transactional(readOnly = true) 
    List<Seat> findEmptyByDayExcludingTables(long datId, Collection<Integer> excludeTables, Sort sort);
    
    /**
     * @param datIds The day ids.
     * @param tables The tables to narrow the search by.
     * @param sort The sort of the seats.
     * @return All empty seats of the given days, only including the ones of the given tables.
     */
    @Query("SELECT s FROM Seat s JOIN s.day d WHERE d.id IN ?1 AND s.performance IS NULL AND s.pk.table IN ?2")
    @Transactional(readOnly = true)
    List<Seat> findEmptyByDaysAndTables(List<Long> datIds, Collection<Integer> tables, Sort sort);
    
    /**
     * @param datIds The days id.
     * @param excludeTables The tables to exclude from the query.
     * @param sort The sort of the seats.
     * @return All empty seats of the given days, excluding the given tables.
     */
    @Query("SELECT s FROM Seat s JOIN s.day d WHERE d.id IN ?1 AND s.performance IS NULL AND s.pk.table NOT IN ?2")
    @Transactional(readOnly = true)
    List<Seat> findEmptyByDaysExcludingTables(List<Long> datIds, Collection<Integer> excludeTables, Sort sort);
    
    /**
     * @param datId The day id.
     * @param sort The sort of the tables.
     * @return The distinct tables of the given day.
     */
    @Query("SELECT DISTINCT s.pk.table FROM Seat s WHERE s.pk.day = ?1")
    @Transactional(readOnly = true) 
    List<Integer> findTablesByDay(long datId, Sort sort);
    
    /**
     * @param datId The day id.
     * @param from The lower bound time.
     * @param to The upper bound.
     * @return The tables assigned to the given day or intersecting the given bounds period.
     */
    @Query("SELECT DISTINCT s.pk.table FROM Seat s JOIN s.performance p WHERE s.pk.day = ?1 OR p.endDay.id = ?1 AND p.time > ?2 AND p.time < ?3")
    @Transactional(readOnly = true) 
    List<Integer> findTablesByDayBetween(long datId, DateTime from, DateTime to);

    /**
     * @param datId The day id.
     * @param maxSeats The maximum number of seats in one of the day's table.
     * @param sort The sort of the returned tables, nullable.
     * @return The tables of the given day with at most {@code maxSeats} seats occupied.
     */
    @Query("SELECT s.pk.table FROM Seat s WHERE s.pk.day = ?1 AND s.performance IS NOT NULL GROUP BY s.pk.table HAVING COUNT(s.pk.position) <= ?2")
    @Transactional(readOnly = true) 
    List<Integer> findUnbalancedTablesByDay(long datId, int maxSeats, Sort sort);
    
    /**
     * @param tournId The tournament id.
     * @param lastName The last name of the tournament player.
     * @param location The location of the tournament player.
     * @param street The street of the tournament player.
     * @return The tournament tables with players related to the given one.
     */
    @Query(
        nativeQuery = true,
        value = "SELECT DISTINCT s.seat_table FROM player p "
      + "JOIN registration r ON p.id = r.player "
      + "JOIN seat s ON r.performance = s.performance "
      + "JOIN day d ON s.day = d.id "
      + "WHERE d.tournament = ?1 AND ("
      + "   DIFFERENCE(UPPER(p.last_name), UPPER(?2)) = 4"
      + " OR ("
      + "     ?3 IS NOT NULL AND ?4 IS NOT NULL"
      + " AND DIFFERENCE(p.location, ?3) = 4"
      + " AND DIFFERENCE("
      + "       TRIM(REGEXP_REPLACE(REGEXP_REPLACE(p.street, '\\b[\\w'']{1,2}\\b', ''), '[^a-zA-Z'' ]', '')),"
      + "       TRIM(REGEXP_REPLACE(REGEXP_REPLACE(?4, '\\b[\\w'']{1,2}\\b', ''), '[^a-zA-Z'' ]', ''))"
      + "     ) = 4"
      + "   )"
      + " )")
    @Transactional(readOnly = true)
    List<Integer> findTournamentTablesWithPlayerRelatedTo(long tournId, String lastName, String location, String street);
    
    /**
     * @param dayId The day id.
     * @param lastName The last name of the tournament player.
     * @param location The location of the tournament player.
     * @param street The street of the tournament player.
     * @return The day tables with players related to the given one.
     */
    @Query(
        nativeQuery = true,
        value = "SELECT DISTINCT s.seat_table FROM player p "
      + "JOIN registration r ON p.id = r.player "
      + "JOIN seat s ON r.performance = s.performance "
      + "WHERE s.day = ?1 AND ("
      + "   DIFFERENCE(UPPER(p.last_name), UPPER(?2)) = 4"
      + " OR ("
      + "     ?3 IS NOT NULL AND ?4 IS NOT NULL"
      + " AND DIFFERENCE(p.location, ?3) = 4"
      + " AND DIFFERENCE("
      + "       TRIM(REGEXP_REPLACE(REGEXP_REPLACE(p.street, '\\b[\\w'']{1,2}\\b', ''), '[^a-zA-Z'' ]', '')),"
      + "       TRIM(REGEXP_REPLACE(REGEXP_REPLACE(?4, '\\b[\\w'']{1,2}\\b', ''), '[^a-zA-Z'' ]', ''))"
      + "     ) = 4"
      + "   )"
      + " )")
    @Transactional(readOnly = true)
    List<Integer> findDayTablesWithPlayerRelatedTo(long dayId, String lastName, String location, String street);
    
    /**
     * @return The count of active tables.
     */
    @Query(
        nativeQuery = true,
        value =
          "SELECT"
        + " COALESCE(COUNT(DISTINCT CONCAT(d.id, CONCAT('.', s.seat_table))), 0) "
        + "FROM tournament t "
        + "JOIN day d ON d.tournament = t.id "
        + "JOIN seat s ON s.day = d.id")
    @Transactional(readOnly = true)
    Long countActiveTables();
    
    /**
     * @param dayIds The ids of the days to query.
     * @return The count of active tables in the given days.
     */
    @Query(
          "SELECT"
        + " COALESCE(COUNT(DISTINCT CONCAT(d.id, CONCAT('.', s.pk.table))), 0) "
        + "FROM Seat s "
        + "JOIN s.day d "
        + "JOIN d.tournament t "
        + "WHERE d.id IN ?1")
    @Transactional(readOnly = true)
    Long countActiveTablesInDays(List<Long> dayIds);
    
    /**
     * Counts the active tables related to days.
     * @return The count of active tables based on the day status.
     */
    @Query(
        nativeQuery = true,
        value = 
          "SELECT COUNT(*) FROM ( "
        + "    SELECT DISTINCT s.day, s.seat_table "
        + "    FROM seat s "
        + "    JOIN day d ON s.day = d.id "
        + "    WHERE d.status = 'active' "
        + ")")
    @Transactional(readOnly = true)
    Long countTablesByDayStatuses();
    
    /**
     * Counts the active seats related to days.
     * @return The count of active seats based on the day status.
     */
    @Query(
        nativeQuery = true,
        value = 
          "SELECT COUNT(*) FROM ( "
        + "    SELECT DISTINCT s.day, s.seat_table, s.seat_pos "
        + "    FROM seat s "
        + "    JOIN day d ON s.day = d.id "
        + "    WHERE d.status = 'active' "
        + ")")
    @Transactional(readOnly = true)
    Long countSeatsByDayStatuses();
    
    /**
     * @param days The days to query.
     * @return The count of seats in the given days.
     */
    @Query("SELECT COUNT(s) FROM Seat s WHERE s.pk.day IN ?1")
    @Transactional(readOnly = true)
    Long countSeatsByDayIds(List<Long> days);

    // Ordering shortcuts
    public static class OrderBy {
        
        /**
         * Order by table: ascending.
         * 
         * @return A sort object for ordering by table.
         */
        public static Sort tableAsc() {
            // This sorts on the table part of the key only. Use it for findTablesByDay and
            // findUnbalancedTablesByDay: there the select list holds only the table, and under
            // DISTINCT or GROUP BY an ORDER BY column has to be in that list. Nulls would sort
            // after all numbered tables.
            return new Sort(new Sort.Order(Sort.Direction.ASC, "pk.table").nullsLast());
        }
        
        /**
         * Order by seat position: ascending.
         * 
         * @return A sort object for ordering by seat position.
         */
        public static Sort positionAsc() {
            // Seats are ordered table first, then position within the table, e.g. (1,1), (1,2),
            // (2,1). Within one day this order is total because day, table and position form the
            // key. For the multi-day finders, seats with the same table and position on different
            // days have no defined order between them. Do not pass this sort to queries that
            // select only the table.
            return new Sort(
                new Sort.Order(Sort.Direction.ASC, "pk.table").nullsLast(),
                new Sort.Order(Sort.Direction.ASC, "pk.position").nullsLast());
        }
    }
    
    /**
     * Deletes all seats of the given day.
     * @param dayId The id of the parent day.
     */
    @Modifying
    @Transactional
    @Query(nativeQuery = true, value = "DELETE FROM seat WHERE day = ?1")
    void removeSeatsByDay(long dayId);
        
    /**
     * Sets the new day of all seats.
     * @param oldDayId The id of the parent day.
     * @param newDayId id of the day to move seats.
     */
    @Query(nativeQuery = true,  value = "UPDATE seat SET day = ?2 WHERE day = ?1")
    @Modifying
    @Transactional
    void moveSeats(long oldDayId, long newDayId);
}
