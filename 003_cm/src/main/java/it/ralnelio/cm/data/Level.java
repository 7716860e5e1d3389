/*
 * Stores one numbered level of a tournament as an entity keyed by tournament id and level number:
 * its ante, small and big blind, playing minutes and break minutes. The tournament reference
 * cannot be written through the mapping, so the key's tournament id is what gets stored.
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
import lombok.ToString;

@Entity
@XmlRootElement
@Data
@ToString(of = {"pk"})
@EqualsAndHashCode(of={"pk"})
public class Level
{

	@EmbeddedId
	protected LevelPK pk;

	@Min(0)
	@NotNull
	@Basic(optional = false)
	private int ante;

	@Min(0)
	@NotNull
	@Basic(optional = false)
	@Column(name = "SMALL_BLIND")
	private int smallBlind;

	@Min(0)
	@NotNull
	@Basic(optional = false)
	@Column(name = "BIG_BLIND")
	private int bigBlind;

	@Min(0)
	@NotNull
	@Basic(optional = false)
	private int minutes;

	@Min (0)
	@NotNull
	@Basic (optional = false)
	@Column (name="BREAK_MINUTES")
	private int breakMinutes;

	@JsonIgnore
	@NotNull
	@JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private Tournament tournament1;

	public Level()
	{}

	// Copies tournament.getId() into the key when the level is built. A later change to that
	// tournament's id is not reflected here.
	public Level(	Tournament tournament
					, int number
					, int ante
					, int smallBlind
					, int bigBlind
					, int minutes
					, int breakMinutes  )
	{
		pk = new LevelPK(tournament.getId(), number);
		this.ante = ante;
		this.smallBlind = smallBlind;
		this.bigBlind = bigBlind;
		this.minutes = minutes;
		this.breakMinutes = breakMinutes;
		tournament1= tournament;
	}

	// Sets only the key. The numeric fields stay 0, and tournament1 stays null, which @NotNull
	// rejects if the entity is validated.
	public Level( long tournament, int number ){
		pk = new LevelPK(tournament, number);
	}
}
