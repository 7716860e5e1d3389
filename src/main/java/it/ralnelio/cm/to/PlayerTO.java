package it.ralnelio.cm.to;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.data.Team;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The player fields shown beside a registration, a seat or a team. The team is its name only.
 */
@XmlRootElement
@Getter
@Setter
@NoArgsConstructor
public class PlayerTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String clubCard;
	private String firstName;
	private String lastName;
	private String picture;
	private String team;

	public PlayerTO(Player p) {
		this.id = p.getId();
		this.clubCard = p.getClubCard();
		this.firstName = p.getFirstName();
		this.lastName = p.getLastName();
		this.picture = p.getPicture();
		this.team = p.getTeam() != null ? p.getTeam().getName() : null;
	}

	/**
	 * A detached player holding only these fields; the team is a new one with this name.
	 */
	@JsonIgnore
	public Player toPlayer() {
		Player p = new Player(id, null, clubCard, null, firstName, lastName);
		p.setPicture(picture);
		if (team != null) {
			p.setTeam(new Team(team));
		}
		return p;
	}
}
