/*
 * Pairs a league id and a team name with the team's points. Equality and hashing combine league
 * and team only, so points can change without moving the rank in a hash set.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Defines a league's rank of a team.
 *
 */
@XmlRootElement
public class TeamRankDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long league;
    private String team;
    private int points;

    /**
     * Points start at 0 until set.
     */
    public TeamRankDTO(final long league, final String team) {
        this.league = league;
        this.team = team;
    }

    /**
     * League 0 and a null team until the setters fill them.
     */
    public TeamRankDTO() {
        this(0, null);
    }

    public long getLeague() {
        return this.league;
    }

    public void setLeague(final long league) {
        this.league = league;
    }

    public String getTeam() {
        return this.team;
    }

    public void setTeam(final String team) {
        this.team = team;
    }

    public int getPoints() {
        return this.points;
    }

    public void setPoints(final int points) {
        this.points = points;
    }

    /**
     * Two ranks are equal when league and team match; points are ignored.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TeamRankDTO that = (TeamRankDTO) o;

        if (this.league != that.league) {
            return false;
        }

        // Null teams match each other within the same league.
        return this.team != null ? this.team.equals(that.team) : that.team == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit league into 32 bits by XORing its high half into the low half, then
        // mixes in the team's hash; e.g. league 3 with a null team gives 31 * 3 + 0 = 93.
        int result = (int) (this.league ^ this.league >>> Integer.SIZE);
        result = 31 * result + (this.team != null ? this.team.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Team name followed by points, e.g. "Aces (10)".
        return String.format("%s (%d)", this.team, this.points);
    }
}
