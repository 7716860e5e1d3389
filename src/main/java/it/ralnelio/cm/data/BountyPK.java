/*
 * Embeddable composite key for a bounty, made of the owning tournament's id plus a per-tournament
 * number of at least 1. It is Serializable, as JPA requires of composite identifiers.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Embeddable
@NoArgsConstructor
@ToString(of = { "tournament", "number" })
@AllArgsConstructor
public class BountyPK implements Serializable {
	private static final long serialVersionUID = -6665340539596438238L;
	@Basic(optional = false)
	private long tournament;
	@Basic(optional = false)
	@Min(1)
	private int number;
}
