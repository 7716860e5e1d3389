package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Registration;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Declares a paged lookup of a day's registrations that RegistrationRepository inherits, taking a
 * boolean flag and a search expression.
 */
public interface RegistrationRepositoryCustom {
	Page<Registration> findByDay(Long id, boolean includeNonReg, String exprAllTokens, Pageable unpaged);
}
