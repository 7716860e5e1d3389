/*
 * Embeddable composite key pairing a league id with a team name; Lombok-generated equals and
 * hashCode over both fields let JPA match equal pairs as one identity.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Embeddable
public class TeamRankPK implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -2293997487197863851L;
	@Setter @Getter @Basic(optional = false) private long league;
	/**
	 * Marked non-optional, so a key needs a team name.
	 */
	@Setter @Getter @Basic(optional = false) private String team;
	
	public TeamRankPK(long league, String team) {		
		super();
		this.league = league;
		this.team = team;
	}

}
