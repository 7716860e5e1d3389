/*
 * JPA entity for one blind level of a tournament, keyed by the tournament id and level number
 * together, holding the ante, both blinds, playing minutes and break minutes. Equality, hash code
 * and toString use only the key, so two levels with the same tournament and number are equal
 * whatever their amounts.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@SuppressWarnings("serial")
@Entity
@Data
@ToString(of = "pk")
@EqualsAndHashCode(of = "pk")
@NoArgsConstructor
@XmlRootElement
public class Level {
	@EmbeddedId
	protected LevelPK pk;
	@Basic(optional = false)
	@NotNull
	@Min(0)
	private int ante;
	@Basic(optional = false)
	@NotNull
	@Min(0)
	@Column(name = "SMALL_BLIND")
	private int smallBlind;
	@Basic(optional = false)
	@NotNull
	@Min(0)
	@Column(name = "BIG_BLIND")
	private int bigBlind;
	@Basic(optional = false)
	@NotNull
	@Min(0)
	private int minutes;
	@Basic(optional = false)
	@NotNull
	@Min(0)
	@Column(name = "BREAK_MINUTES")
	private int breakMinutes;
	/**
	 * Read-only view of the owning tournament: this field neither inserts nor updates the column,
	 * so the key's tournament id decides it; it is left out of JSON.
	 */
	@JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	@NotNull
	@JsonIgnore
	private Tournament tournament1;

	/**
	 * Needs a tournament that already has an id, since the key copies it.
	 */
	public Level(Tournament tournament, int number, int ante, int smallBlind, int bigBlind, int minutes, int breakMinutes) {
		pk = new LevelPK(tournament.getId(), number);
		this.ante = ante;
		this.smallBlind = smallBlind;
		this.bigBlind = bigBlind;
		this.minutes = minutes;
		this.breakMinutes = breakMinutes;
		this.tournament1 = tournament;

	}

	/**
	 * Sets only the key; the amounts stay zero and the tournament reference stays null.
	 */
	public Level(long tournament, int number) {
		pk = new LevelPK(tournament, number);
	}

}
