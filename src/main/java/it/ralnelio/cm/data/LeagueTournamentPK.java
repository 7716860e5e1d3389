/*
 * Composite key holding the league and tournament ids. Two keys are equal when both ids match, and
 * LeagueTournament's equality and the duplicate checks in its setters rest on this.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The primary key class for the LEAGUE_TOURNAMENT database table.
 * 
 */
@Embeddable
@Data
@EqualsAndHashCode(of = { "league", "tournament" }, callSuper = false, doNotUseGetters = false)
@AllArgsConstructor
@NoArgsConstructor
public class LeagueTournamentPK implements Serializable {
	private static final long serialVersionUID = 8632955318025756142L;

	@Basic(optional = false)
    @Getter private long league;
	
    @Basic(optional = false)
    @Getter private long tournament;

}
