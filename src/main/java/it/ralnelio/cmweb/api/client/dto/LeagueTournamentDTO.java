/*
 * Links one tournament to one league with a points multiplier that starts at 1. The pair of league
 * and tournament ids forms the identity used by equals and hashCode, so the multiplier can change
 * without affecting equality. toString prints the pair as league-tournament.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Defines a league's tournament.
 *
 */
@XmlRootElement
public class LeagueTournamentDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long league;
    private long tournament;
    private int multiplier;

    public LeagueTournamentDTO(final long league,
                               final long tournament) {
        this.league = league;
        this.tournament = tournament;
        // Starts at 1, the neutral value for a multiplier.
        this.multiplier = 1;
    }

    public LeagueTournamentDTO() {
        this(0, 0);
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

    public int getMultiplier() {
        return this.multiplier;
    }

    public void setMultiplier(final int multiplier) {
        this.multiplier = multiplier;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LeagueTournamentDTO that = (LeagueTournamentDTO) o;

        if (this.league != that.league) {
            return false;
        }

        return this.tournament == that.tournament;
    }

    @Override
    public int hashCode() {
        int result = (int) (this.league ^ this.league >>> Integer.SIZE);
        // Uses the same folding as the other id pairs: league 3 and tournament 4 give 31 * 3 + 4 =
        // 97.
        result = 31 * result + (int) (this.tournament ^ this.tournament >>> Integer.SIZE);

        return result;
    }

    @Override
    public String toString() {
        // For example, league 3 and tournament 4 print as "3-4".
        return String.format("%d-%d", this.league, this.tournament);
    }
}
