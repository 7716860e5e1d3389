/*
 * Declares the hand-written day update that Spring Data merges into DayRepository.
 */
package it.ralnelio.cm.repository;

import it.ralnelio.cm.data.Player;

import org.joda.time.DateTime;

public interface DayRepositoryCustom {
	public Integer touchByPlayer(DateTime updateTime, Player player);
}
