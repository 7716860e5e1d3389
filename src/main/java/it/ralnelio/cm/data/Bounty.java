/*
 * Persistent bounty amount for a tournament, identified by a composite key of tournament id and
 * number. The constructor fills that key from the given tournament. The many-to-one link reuses
 * the key's TOURNAMENT column as read-only, so only the key writes that column.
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
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Entity
@XmlRootElement
@NoArgsConstructor
@ToString(of = {"bounty"})
@EqualsAndHashCode(of = {"pk"})
public class Bounty {
	@EmbeddedId
	protected BountyPK pk;
	@NotNull
	@Basic(optional = false)
	@Min(0)
	@Column(precision = 10, scale = 2)
	private BigDecimal bounty;
	@JsonIgnore
	@NotNull
	@JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private Tournament tournament1;

	// A null tournament gives key tournament 0: for example, (null, 3, amount) yields key (0, 3).
	public Bounty(Tournament tournament, int number, BigDecimal bounty) {
		pk = new BountyPK(tournament != null ? tournament.getId() : 0, number);
		this.bounty = bounty;
		this.tournament1 = tournament;
	}
}
