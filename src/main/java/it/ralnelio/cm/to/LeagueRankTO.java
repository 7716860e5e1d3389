package it.ralnelio.cm.to;

import it.ralnelio.cm.data.LeagueRank;
import it.ralnelio.cm.data.Player;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;

/**
 * One row of a league ranking: the player, the team of the rank, the tournaments played and the
 * points.
 */
@XmlRootElement
@Getter
public class LeagueRankTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clubCard;
	private String firstName;
	private String lastName;
	private String team;
	private long tournaments;
	private int points;

	/**
	 * A rank without a player leaves card and names null.
	 */
	public LeagueRankTO(LeagueRank r, long tournaments) {
		Player p = r.getPlayer();
		if (p != null) {
			this.clubCard = p.getClubCard();
			this.firstName = p.getFirstName();
			this.lastName = p.getLastName();
		}
		this.team = r.getTeam();
		this.tournaments = tournaments;
		this.points = r.getPoints();
	}
}
