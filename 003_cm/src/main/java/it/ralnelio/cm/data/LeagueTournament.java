/*
 * Joins one League to one Tournament as an entity keyed by the pair of their ids, and holds a
 * start time, a provision amount and a multiplier for that pairing. The two join columns are
 * read-only, so the ids stored in pk are the only foreign keys that get written. Each custom
 * setter therefore copies the id into pk first, then appends this row to the other side's
 * leagueTournaments list so both ends agree in memory.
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
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Table(name = "LEAGUE_TOURNAMENT")
@XmlRootElement
@Data
@NoArgsConstructor
@ToString(of = {"pk"})
@EqualsAndHashCode(of={"pk"})
public class LeagueTournament
{
	// This key drives equals, hashCode and toString. It is null after the no-argument constructor,
	// so it must be set before either setter is called.
	@EmbeddedId
	protected LeagueTournamentPK pk;

	// The mapping cannot write this reference, so the stored league column comes from pk.league.
	@JsonIgnore
	@NotNull
	@JoinColumn(name = "league", referencedColumnName = "id", insertable = false, updatable = false)
	@ManyToOne(optional = false,fetch = FetchType.LAZY)
	private League league1;

	@NotNull
	@JoinColumn(name = "tournament", referencedColumnName = "id", insertable = false, updatable = false)
	@ManyToOne(optional = false,fetch = FetchType.LAZY)
	private Tournament tournament1;

	@NotNull
	@Basic(optional = false)
	@Column(name = "START_TIME")
	private DateTime startTime;

	@Min(0)
	@Column(precision = 10, scale = 2)
	private BigDecimal provision;

	@Min(1)
	@NotNull
	@Basic(optional = false)
	@Column(name = "MULTIPLIER")
	private int multiplier;

	// The defaults are the current time, zero provision and a multiplier of 1, which is the lowest
	// value @Min allows.
	public LeagueTournament(long leagueId, long tournamentId) {
		pk = new LeagueTournamentPK(leagueId, tournamentId);
		startTime = DateTime.now();
		provision = BigDecimal.ZERO;
		multiplier = 1;
	}

	public void setLeague1( League league ) {
		pk.setLeague(league.getId());
		this.league1 = league;
		// Equality is by pk, so this check skips the add when the list already holds this row or
		// another row with the same pair of ids.
		if ( !league.getLeagueTournaments().contains(this) ) {
			league.getLeagueTournaments().add(this);
		}
	}

	public void setTournament1( Tournament tournament ) {
		pk.setTournament(tournament.getId());
		this.tournament1 = tournament;
		if ( !tournament.getLeagueTournaments().contains(this) ) {
			tournament.getLeagueTournaments().add(this);
		}
	}

}
