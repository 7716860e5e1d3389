package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Sponsor;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for sponsors.
 */
public interface SponsorRepository extends PagingAndSortingRepository<Sponsor, String> {

    /**
     * Finds the sponsor with the given name.
     *
     * @param name The name of the sponsor.
     * @return The sponsor matching the given name, or {@code null} if no such sponsor exists.
     */
    @Query("SELECT s FROM Sponsor s WHERE s.name = ?1")
    @Transactional(readOnly = true) 
    Sponsor findByName(String name);
}
