/*
 * Records a player's points in one tournament of one league. Identity is the triple of league,
 * tournament and player ids, all 0 after the no-argument constructor. Points are excluded from
 * equals and hashCode, and toString shows only the player and the points.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains the ranking of a Player.
 *
 */
@XmlRootElement
public class PlayerRankDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long league;
    private long tournament;
    private long player;
    private int points;

    public PlayerRankDTO(final long league,
                         final long tournament,
                         final long player) {
        this.league = league;
        this.tournament = tournament;
        this.player = player;
    }
    public PlayerRankDTO() {
        this(0, 0, 0);
    }

    public long getLeague() {
        return this.league;
    }

    public void setLeague(final long league) {
        this.league = league;
    }

    public long getTournament() {
        return this.tournament;
    }

    public void setTournament(final long tournament) {
        this.tournament = tournament;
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

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PlayerRankDTO that = (PlayerRankDTO) o;

        if (this.league != that.league) {
            return false;
        }
        if (this.tournament != that.tournament) {
            return false;
        }

        return this.player == that.player;
    }

    @Override
    public int hashCode() {
        // Each id is folded as x ^ (x >>> 32) and chained with 31: league 1, tournament 2 and
        // player 3 give 31 * (31 * 1 + 2) + 3 = 31 * 33 + 3 = 1026.
        int result = (int) (this.league ^ this.league >>> Integer.SIZE);
        result = 31 * result + (int) (this.tournament ^ this.tournament >>> Integer.SIZE);
        result = 31 * result + (int) (this.player ^ this.player >>> Integer.SIZE);

        return result;
    }

    @Override
    public String toString() {
        // Leaves out league and tournament, so ranks from different tournaments can print the same
        // text.
        return String.format("%d (%d)", this.player, this.points);
    }
}
