/*
 * Embeddable composite key pairing a tournament id with a reward position. It is serializable as
 * JPA requires for embedded ids, with Lombok-generated equality.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;

import lombok.Data;

@Embeddable @Data
public class RewardPK implements Serializable {
	private static final long serialVersionUID = 8441780862217766851L;

	@Basic(optional=false)
	private long tournament;

	/**
	 * Positions start at 1, enforced only when bean validation runs.
	 */
	@Min(1) @Basic(optional=false)
	@Column(name = "REWARD_POS")
	private int position;

	public RewardPK() {
	}
	
	public RewardPK(long tournament, int position) {
		super();
		this.tournament = tournament;
		this.position = position;
	}
}
