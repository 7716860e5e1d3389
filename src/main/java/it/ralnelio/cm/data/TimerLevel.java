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
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 
 * I Blind Livello per uno Schema di Round di un Torneo di Blind
 * 
 *
 */
@Entity
@XmlRootElement
@NoArgsConstructor 
@Getter 
@Setter 
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
@DiscriminatorValue(value="TIMER")
public class TimerLevel extends NewLevel {

	static final long serialVersionUID = 8798021239199261201L;
	
	/*
	 * La durata del Round, in Minuti 
	 */
	@Min(0)
	@Basic(optional = false)
	@NotNull
	private int minutes;
	
	/*
	 * Indica se questo Livello e' di Pausa 
	 */
	@Basic(optional = false)
	@NotNull
	private boolean pause;
	/*
	 * Lo Schema Blind al quale e' associato questo Livello 
	 */
	@JsonIgnore
	@ManyToOne(optional = false)
	@JoinColumn(name = "TIMER", referencedColumnName = "ID")	
	@NotNull
	private Timer timer;	
	
	
	/**
	 * 
	 * Create a new Blind Level
	 * 
	 * @param number	The level number
	 * @param ante	The ante
	 * @param smallBlind	The small blind value
	 * @param bigBlind The big blind value
	 * @param timer The Blind Scheme
	 * @param minutes	The length, in minutes
	 * @param pause	Is it a pause ?
	 * 
	 */
	public TimerLevel(int number, int ante, int smallBlind, int bigBlind, Timer timer, int minutes, boolean pause) {
		// Values are stored as given: a pause level keeps its ante and blinds until checkPause is
		// called.
		super(number, ante, smallBlind, bigBlind);
		// No null check here; the NotNull and optional=false rules on timer apply only at
		// validation or persist time.
		this.timer = timer;
		this.minutes = minutes;
		this.pause = pause;
	}
	
	/**
	 * 
	 * Set the Anti, Small and Big to zero in case it's a pause level
	 * 
	 */
	public void checkPause() {
		// Only pause levels are changed; clearing pause later does not bring back the old ante and
		// blinds, since they are overwritten with zero.
		if (isPause()) {
			setAnte(0);
			setSmallBlind(0);
			setBigBlind(0);
		}
		
	}
	
	
}
