/*
 * Blind level belonging to a Timer, stored alongside other NewLevel rows under the discriminator
 * TIMER. It adds a duration in minutes and a pause flag; Timer.setRemainingTime reads both to work
 * out elapsed time and time to the next break. checkPause clears the inherited ante and blinds of
 * a pause level.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper=true)
@EqualsAndHashCode(callSuper=true)
@Getter
@Setter
@Entity
@DiscriminatorValue(value = "TIMER")
@XmlRootElement
public class TimerLevel extends NewLevel {
	@Min(0L)@NotNull @Basic(optional = false)
	private int minutes;
	@NotNull @Basic(optional = false)
	private boolean pause;
	@JsonIgnore
	@JoinColumn(name = "TIMER", referencedColumnName = "ID")
	@ManyToOne(optional = false)
	@NotNull
	private Timer timer;
	
	public TimerLevel(int number, int ante, int smallBlind, int bigBlind, Timer timer, int minutes, boolean pause) {
		super(number, ante, smallBlind, bigBlind);
		this.timer = timer;
		this.minutes = minutes;
		this.pause = pause;
	}
	
	public TimerLevel() {
		minutes = 0;
		pause = false;
	}
	
	/**
	 * Does nothing for a non-pause level; it does not reset minutes.
	 */
	public void checkPause() {
		if(pause) {
			ante = 0;
			smallBlind = 0;
			bigBlind = 0;
		}
	}

}
