/*
 * Persists a level that belongs to one tournament, stored with the other NewLevel kinds and told
 * apart by the TRNMT discriminator. It adds a length in minutes and a pause flag to the inherited
 * ante and blinds.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Basic;
import javax.persistence.DiscriminatorValue;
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
@DiscriminatorValue("TRNMT")
@XmlRootElement
@Data
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
public class TournamentLevel extends NewLevel {
	@Min(0)
	@NotNull
	@Basic(optional=false)
	private int minutes;
	
	@NotNull
	@Basic(optional=false)
	private boolean pause;

	@JsonIgnore
	@NotNull 
	@JoinColumn(name="TOURNAMENT", referencedColumnName = "ID")
	@ManyToOne(optional=false)
    private Tournament tournament; 
	
	/**
	 * Stores the values as given and does not call checkPause, so a pause level keeps its blinds
	 * until that method runs.
	 */
	public TournamentLevel(int number, int ante, int smallBlind, int bigBlind,
			Tournament tournament, int minutes, boolean pause) {
		super(number, ante, smallBlind, bigBlind);
		this.tournament = tournament;
		this.minutes = minutes;
		this.pause = pause;
	}

	public TournamentLevel() {
		this.minutes = 0;
		this.pause = false;
	}
	
	/**
	 * When the level is a pause, sets the inherited ante and both blinds to zero; otherwise leaves
	 * them unchanged.
	 */
	public void checkPause() {
		if (pause) {
			ante = 0;
			smallBlind = 0;
			bigBlind = 0;
		}
	}
}
