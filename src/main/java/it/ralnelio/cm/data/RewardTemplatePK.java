/*
 * Embeddable composite key pairing a template name with a position; Lombok supplies value-based
 * equals and hashCode, which JPA needs to compare composite keys.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class RewardTemplatePK implements Serializable {

	private static final long serialVersionUID = 3518927131790581968L;

	/** Description. */
	@Size(min = 1, max = 255)
	@Basic(optional = false)
	private String name;

	/**
	 * Stored in column REWARD_POS; validation rejects zero or negative values, so positions start
	 * at 1.
	 */
	@Min(1)
	@Basic(optional = false)
	@Column(name = "REWARD_POS")
	private int position;

}
