package it.ralnelio.cm.repository;

/**
 * SeatRepository extends this interface, and the call is served by SeatRepositoryImpl, found
 * through the "Impl" suffix.
 */
public interface SeatRepositoryCustom {
    
    /**
     * Remove seats in ended days of ended tournaments.
     * @return The number of seats deleted.
     */
    Integer removeUnusableSeats();
}
