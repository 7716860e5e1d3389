/*
 * Maps one row of LEAGUE_TOURNAMENT, linking a league to a tournament with a start time, a
 * provision and a multiplier. The row is identified by an embedded composite key of the two ids,
 * and equality, hashing and toString use only that key. Both associations are mapped read-only, so
 * the key columns are what gets written. The custom setters copy the related entity's id into the
 * key and add this entry to that entity's collection, keeping both sides in step.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * The persistent class for the LEAGUE_TOURNAMENT database table.
 *
 */
@Entity
@Table(name = "LEAGUE_TOURNAMENT")
@Data
@EqualsAndHashCode(of = { "pk" }, callSuper = false, doNotUseGetters = false)
@NoArgsConstructor
@ToString(of = { "pk" }, doNotUseGetters = false)
@XmlRootElement
@Getter
@Setter
public class LeagueTournament implements Cloneable {

    static final long serialVersionUID = 6863289631383476330L;

    @EmbeddedId
    protected LeagueTournamentPK pk;

    // Read-only join: the LEAGUE column is written through pk.league, so setLeague1 keeps the two
    // in agreement.
    @ManyToOne(optional = false,fetch = FetchType.LAZY)
    @JoinColumn(name = "LEAGUE",referencedColumnName = "ID",insertable= false,updatable=false)
    @JsonIgnore
    @NotNull
    private League league1;

    @ManyToOne(optional = false,fetch = FetchType.LAZY)
    @JoinColumn(name = "TOURNAMENT",referencedColumnName = "ID",insertable=false,updatable = false)
    @NotNull
    private Tournament tournament1;

    @Basic(optional = false)
    @NotNull
    @Column(name = "START_TIME")
    private DateTime startTime;

    @Column(precision = 10,scale = 2)
    @Min(0)
    private BigDecimal provision;

    @Basic(optional = false)
    @NotNull
    @Min(1)
    @Column(name = "MULTIPLIER")
    private int multiplier;

    // Defaults are the moment of creation as start time, zero provision and a multiplier of 1, the
    // lowest value its constraint allows.
    public LeagueTournament(final long league, final long tournament) {
        this.pk = new LeagueTournamentPK(league, tournament);
        this.startTime = DateTime.now();
        this.provision = BigDecimal.ZERO;
        this.multiplier = 1;
    }

    // Also registers this entry in the league's collection
    public void setLeague1(final League league) {
        // Needs pk to be set already, since the no-argument constructor leaves it null. The key is
        // updated before the contains check so that equality, which compares only the key, already
        // reflects the new league.
        this.pk.setLeague(league.getId());
        this.league1 = league;
        if (!league.getLeagueTournaments().contains(this)) {
            league.getLeagueTournaments().add(this);
        }
    }

    // Also registers this entry in the tournament's collection
    public void setTournament1(final Tournament tournament) {
        this.pk.setTournament(tournament.getId());
        this.tournament1 = tournament;
        if (!tournament.getLeagueTournaments().contains(this)) {
            tournament.getLeagueTournaments().add(this);
        }
    }
    
}
