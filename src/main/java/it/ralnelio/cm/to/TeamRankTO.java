/*
 * Carries a team's name, its player count and its points for ranking output. The two-argument
 * constructor copies the team name and points from a TeamRank and takes the player count from the
 * caller.
 */
package it.ralnelio.cm.to;

import it.ralnelio.cm.data.TeamRank;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TeamRankTO implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Long id;
	private String team;
	private int playersCount;
	private int points;
	
	public TeamRankTO() {
		this.id = 0L;
	}
	
	public TeamRankTO(TeamRank tr, int playersCount) {
		// The id is the TeamRank's hash code widened to long, not a stored key, so two ranks with
		// equal hashes get the same id.
		this.id = (long) tr.hashCode();
		this.team = tr.getPk().getTeam();
		this.playersCount = playersCount;
		this.points = tr.getPoints();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public int getPlayersCount() {
		return playersCount;
	}

	public void setPlayersCount(int playersCount) {
		this.playersCount = playersCount;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

}
