/*
 * Declares the hand-written paged finder behind StandingsRowRepository. It takes typed enums
 * instead of strings, adds a free-text filter, and is implemented by StandingsRowRepositoryImpl.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Gender;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.StandingsRow;
import it.ralnelio.cm.to.GameStatus;
import it.ralnelio.cm.to.PerformanceFlag;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface StandingsRowRepositoryCustom {

	Page<StandingsRow> findByDay(Long dayID, Gender gender, Payment payment, GameStatus status,
			PerformanceFlag flag, String filter, Pageable pagination);
}
