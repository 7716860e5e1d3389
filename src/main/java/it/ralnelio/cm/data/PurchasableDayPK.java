/*
 * Composite key of an item id and a day id; Lombok's @Data derives equals and hashCode from both,
 * so keys with the same pair are equal.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
public class PurchasableDayPK implements Serializable {
	private static final long serialVersionUID = -6423254495155674004L;

	@Basic(optional = false)
	@Column(name = "ITEM")
	private long purchasable;
	@Basic(optional = false)
	private long day;

	/**
	 * Create a new PurchasableDayPK object
	 * 
	 * @param purchasable
	 * @param day
	 */
	public PurchasableDayPK(long purchasable, long day) {
		this.purchasable = purchasable;
		this.day = day;
	}
}
