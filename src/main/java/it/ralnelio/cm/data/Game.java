/*
 * Stores one row per game kind with its team size and the tournaments that reference it; the
 * unique name column allows each enum value at most once.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality uses only the id, so two unsaved games with null ids compare equal; toString prints
 * just the name, never walking tournaments.
 */
@Entity
@XmlRootElement
@Getter @Setter @EqualsAndHashCode(of="id") @ToString(of="name") @NoArgsConstructor
public class Game {

	@XmlType(name = "GameName")
	public enum Name {
		holdem, stud7, omaha
	}

	/**
	 * Saved as the constant's text, so renaming a constant orphans existing rows.
	 */
	@NotNull
	@Basic(optional = false)
	@Column(unique=true)
	@Enumerated(EnumType.STRING)
	private Name name;

	@NotNull
	@Basic(optional = false)
	@Column(name = "TEAM_SIZE")
	private int teamSize;

	/**
	 * Tournament's game field owns the link; persisting or removing a game cascades to them, and
	 * JSON output omits the list.
	 */
	@OneToMany(cascade=CascadeType.ALL, mappedBy="game")
	@JsonIgnore
	private List<Tournament> tournaments;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	private Long id;

	public Game(Name name,int teamSize){
		this.name=name;
		this.teamSize=teamSize;
	}

}
