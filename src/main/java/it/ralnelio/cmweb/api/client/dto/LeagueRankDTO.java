/*
 * Holds one player's points in one league, together with an optional team name, a captain flag and
 * a tournaments count that stays null until set. The pair of league and player ids is the
 * identity: equals and hashCode use only those two. The same player in two leagues therefore gives
 * two distinct ranks, and changing points, team or count does not alter equality.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Defines a league's rank of a player.
 *
 */
@XmlRootElement
public class LeagueRankDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long league;
    private long player;
    private int points;
    private String team;
    private boolean teamCaptain;
    private Integer tournaments;


    public LeagueRankDTO(final long league, final long player) {
        this.league = league;
        this.player = player;
    }

    public LeagueRankDTO() {
        // Both ids start at 0 until they are set.
        this(0, 0);
    }

    public long getLeague() {
        return this.league;
    }

    public void setLeague(final long league) {
        this.league = league;
    }

    public long getPlayer() {
        return this.player;
    }

    public void setPlayer(final long player) {
        this.player = player;
    }

    public int getPoints() {
        return this.points;
    }

    public void setPoints(final int points) {
        this.points = points;
    }

    public String getTeam() {
        return this.team;
    }

    public void setTeam(final String team) {
        this.team = team;
    }

    public boolean getTeamCaptain() {
        return this.teamCaptain;
    }

    public void setTeamCaptain(final boolean teamCaptain) {
        this.teamCaptain = teamCaptain;
    }

    /**
     * Number of tournaments played in the league.
     *
     * @return Integer number of tournaments
     */
    public Integer getTournaments() {
        return this.tournaments;
    }

    public void setTournaments(final Integer tournaments) {
        this.tournaments = tournaments;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LeagueRankDTO that = (LeagueRankDTO) o;

        if (this.league != that.league) {
            return false;
        }

        return this.player == that.player;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit id into an int as x ^ (x >>> 32), then combines them as 31 * league
        // part + player part; for league 1 and player 2 the result is 31 * 1 + 2 = 33.
        int result = (int) (this.league ^ this.league >>> Integer.SIZE);
        result = 31 * result + (int) (this.player ^ this.player >>> Integer.SIZE);

        return result;
    }

    @Override
    public String toString() {
        // Shows the player and points, so player 7 with 120 points prints "7 (120)"; the league is
        // not included.
        return String.format("%d (%d)", this.player, this.points);
    }
}
