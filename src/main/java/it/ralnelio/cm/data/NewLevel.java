/*
 * Persists a blind level's number, ante, small blind and big blind as a JPA entity that can also
 * be bound to XML. Lombok supplies the accessors, and equality and hashing use only the level
 * number.
 */
package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Single-table inheritance: rows of this class and any subclass entity share LEVEL3 and are told
 * apart by a TYPE string of at most four characters.
 */
@Entity
@Table(name = "LEVEL3")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="TYPE", discriminatorType=DiscriminatorType.STRING, length = 4)
@XmlRootElement
@Data
@ToString(exclude = "id")
@EqualsAndHashCode(of = "number")
public class NewLevel {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	protected Long id = 0L;

	/**
	 * Because equality covers only this field, two levels with the same number are equal even if
	 * their ids or amounts differ, so a hash set keeps one level per number.
	 */
	@Min(0L) @NotNull
	@Basic(optional = false)
	protected int number;

	@Min(0L) @NotNull
	@Basic(optional = false)
	protected int ante;

	@Min(0L) @NotNull
	@Basic(optional = false)
	@Column(name = "SMALL_BLIND")
	protected int smallBlind;

	@Min(0L) @NotNull
	@Basic(optional = false)
	@Column(name = "BIG_BLIND")
	protected int bigBlind;

	public NewLevel(int number, int ante, int smallBlind, int bigBlind) {
		this.number = number;
		this.ante = ante;
		this.smallBlind = smallBlind;
		this.bigBlind = bigBlind;
	}

	public NewLevel() {
		this(0, 0, 0, 0);
	}

}
