package it.ralnelio.cm.to;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.LevelTemplate;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One blind level of a tournament or of a level template, identified by its number.
 */
@XmlRootElement
@Getter
@Setter
@NoArgsConstructor
public class LevelTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int number;
	private int ante;
	private int smallBlind;
	private int bigBlind;
	private int minutes;
	private int breakMinutes;

	public LevelTO(Level l) {
		this.number = l.getPk().getNumber();
		this.ante = l.getAnte();
		this.smallBlind = l.getSmallBlind();
		this.bigBlind = l.getBigBlind();
		this.minutes = l.getMinutes();
		this.breakMinutes = l.getBreakMinutes();
	}

	public LevelTO(LevelTemplate l) {
		this.number = l.getPk().getNumber();
		this.ante = l.getAnte();
		this.smallBlind = l.getSmallBlind();
		this.bigBlind = l.getBigBlind();
		this.minutes = l.getMinutes();
		this.breakMinutes = l.getBreakMinutes();
	}

	/**
	 * A new level of the given tournament with this number and these values. The tournament link
	 * itself is set when the level is added to the tournament.
	 */
	@JsonIgnore
	public Level getEntity(Long tournamentId) {
		Level level = new Level(tournamentId, number);
		level.setAnte(ante);
		level.setSmallBlind(smallBlind);
		level.setBigBlind(bigBlind);
		level.setMinutes(minutes);
		level.setBreakMinutes(breakMinutes);
		return level;
	}
}
