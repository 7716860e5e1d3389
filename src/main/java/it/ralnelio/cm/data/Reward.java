/*
 * JPA entity, also bindable to XML, for one reward row of a tournament, identified by the
 * tournament's id plus a position. It carries a share bounded 0 to 1, a non-negative amount and a
 * fixed flag. Equality, hashing and toString use only the composite key.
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
import lombok.ToString;

/**
 * Specifies tournament prize structure, flat amount, and share of total
 * prize-round based.
 */
@XmlRootElement @Entity @Data
@EqualsAndHashCode(of = "pk") @ToString(of = "pk")
public class Reward {
	static final long serialVersionUID = -5003226002436628141L;

	@EmbeddedId
	protected RewardPK pk;
	
	/**
	 * Precision 5 with scale 4 stores shares such as 0.2500, so at most four decimal places are
	 * kept.
	 */
	@NotNull @Min(0) @Max(1) @Column(precision=5, scale = 4) @Basic(optional=false)
	private BigDecimal share;
	@NotNull @Min(0) @Column(name = "REWARD_VALUE", precision=10, scale = 2) @Basic(optional=false)
	private BigDecimal value;

	@NotNull
	@Basic(optional=false)
	private boolean fixed;

	//many-to-one association to Tournament
	@NotNull
	@JsonIgnore
    @JoinColumn(name="TOURNAMENT", referencedColumnName="ID", insertable=false, updatable=false)
	@ManyToOne(optional=false)
	private Tournament tournament1;

    public Reward(final Tournament tournament, final int position, 
    		final BigDecimal share, final BigDecimal value, final boolean fixed) {
        // The key copies tournament.getId() now, so the tournament needs its id before this runs.
        // The join column is neither insertable nor updatable, so the TOURNAMENT column is written
        // from this key.
        this.pk = new RewardPK(tournament.getId(), position);
		this.share = share;
		this.value = value;
		this.fixed = fixed;
		this.tournament1 = tournament;
    }
    
    public Reward(final Tournament tournament, final int position, final BigDecimal share, final BigDecimal value) {
    	this(tournament, position, share, value, false);
    }

    public Reward(final Tournament tournament, final int position) {
    	this(tournament, position, null, null, false);
    }
    
    public Reward() {
    }
}
