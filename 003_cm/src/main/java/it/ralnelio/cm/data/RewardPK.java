/*
 * Identifies a reward by tournament id and finishing position, and serves as the embedded id of
 * Reward. Lombok derives equals and hashCode from both fields, as a composite key needs; position
 * is bounded below by 1, so first place is position 1.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 
 * Composite key of a reward: the tournament and the awarded position.
 *
 */
@Embeddable
@EqualsAndHashCode
@ToString
public class RewardPK implements Serializable {

	private static final long serialVersionUID = 8441780862217766851L;

	@Basic(optional = false)
    private long tournament;
	
	@Min(1)
	@Basic(optional = false)
    @Column(name = "REWARD_POS")
    private int position;

	/**
	 * No-argument constructor needed by JPA to instantiate the key.
	 */
	public RewardPK() {}
	
	public RewardPK(long tournament, int position) {
		super();
		this.tournament = tournament;
		this.position = position;
	}

	public long getTournament() {
		return tournament;
	}

	public int getPosition() {
		return position;
	}

	public void setTournament(long tournament) {
		this.tournament = tournament;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
