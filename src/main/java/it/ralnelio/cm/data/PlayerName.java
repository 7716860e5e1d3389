package it.ralnelio.cm.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * First and last name of a player, as built by the playerNameMapping result mapping of Player.
 */
@Getter
@AllArgsConstructor
public class PlayerName {
	private String firstName;
	private String lastName;
}
