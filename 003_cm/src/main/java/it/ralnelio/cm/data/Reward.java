/*
 * Maps one prize line of a tournament: the share and amount paid to a finishing position, keyed by
 * an embedded tournament-and-position key. Equality, hashing and toString use only that key, so
 * two rewards for the same tournament and position are equal whatever their amounts.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 
 * This class holds the share and the amount awarded in a tournament
 * to a given position.
 *
 */
@Data
@NoArgsConstructor
@Entity
@EqualsAndHashCode(of="pk")
@ToString(of="pk")
@XmlRootElement
public class Reward {

	@EmbeddedId
	protected RewardPK pk;
	/**
	 * A share between 0% (0) and 100% (1)
	 */
	@Min(0)
	@Max(1)
	@NotNull
	@Basic(optional=false)
	@Column(precision=5, scale=4)
	private BigDecimal share;
	/**
	 * The amount awarded. Must be >= 0
	 */
	@NotNull
	@Min(0)
	@Basic(optional=false)
	@Column(name="REWARD_VALUE", precision=10, scale=2)
	private BigDecimal value;
	/** 
	 * Says if this is a fixed prize
	 */
	@NotNull
	@Basic(optional=false)
	private boolean fixed;
	
	/**
	 * Read-only side of the TOURNAMENT column: inserts and updates write it through the tournament
	 * id inside pk, and the link is left out of JSON output.
	 */
	@JsonIgnore
	@NotNull
	@JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private Tournament tournament1;
	
	/**
	 * The key takes the tournament's id at construction, so the tournament should already have its
	 * id when this is called.
	 */
	public Reward(Tournament tournament, int position, BigDecimal share, BigDecimal value, boolean fixed) {
		this.pk = new RewardPK(tournament.getId(), position);
		this.share = share;
		this.value = value;
		this.fixed = fixed;
		this.tournament1 = tournament;
	}
	
	public Reward(Tournament tournament, int position, BigDecimal share, BigDecimal value) {
		this(tournament, position, share, value, false);
	}

	public Reward(Tournament tournament, int position) {
		this(tournament, position, null, null, false);
	}
	
}
