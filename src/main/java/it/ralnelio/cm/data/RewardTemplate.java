/*
 * Persistent share of a named reward template that can also be bound to XML, keyed by name plus
 * position. Equality, hash code and toString use only that key, so two entries with equal keys
 * compare equal whatever their share.
 */
package it.ralnelio.cm.data;

import java.math.BigDecimal;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(of = "pk")
@EqualsAndHashCode(of = "pk")
@Entity
@Table(name = "REWARD_TEMPLATE")
@XmlRootElement
public class RewardTemplate {

	static final long serialVersionUID = 561999801561185584L;

	public RewardTemplate(String name, int position, BigDecimal share) {
		super();
		// The key is built here from name and position; validation then expects share between 0
		// and 1, stored with four decimal places, e.g. 0.2500.
		this.pk = new RewardTemplatePK(name, position);
		this.share = share;
	}

	/** Natural PK. */
	@EmbeddedId
	protected RewardTemplatePK pk;

	/** Share value. */
	@Max(1)
	@Min(0)
	@Column(precision = 5, scale = 4)
	@NotNull
	@Basic(optional = false)
	private BigDecimal share;

}
