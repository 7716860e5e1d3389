/*
 * Maps one LEVEL_TEMPLATE row, keyed by template name and level number, holding that level's ante,
 * blinds, minutes and break minutes as required integers of zero or more.
 */
package it.ralnelio.cm.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One level of a named blind structure, with the same values as a tournament {@link Level}.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(of = "pk")
@EqualsAndHashCode(of = "pk")
@Entity
@Table(name = "LEVEL_TEMPLATE")
@XmlRootElement
public class LevelTemplate {
	/**
	 * Equality, hashCode and toString use only this key, so two rows with the same name and number
	 * compare equal whatever their values.
	 */
	@EmbeddedId
	protected LevelTemplatePK pk;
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
}
