package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "ITEM_DAY")
@Data
@XmlRootElement
@NoArgsConstructor
public class PurchasableDay {

	@EmbeddedId
	protected PurchasableDayPK pk;

	/**
	 * The ITEM and DAY columns are written only through pk, because both joins are read-only.
	 * Setting a relation never changes the stored key.
	 */
	@JsonIgnore
	@JoinColumn(name = "ITEM", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	@NotNull
	private Purchasable purchasable;
	@JsonIgnore
	@JoinColumn(name = "DAY", referencedColumnName = "ID", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	@NotNull
	private Day day;

	static final long serialVersionUID = 7525032962576796189L;

	/**
	 * Create a new PurchasableDay object
	 * 
	 * @param purchasable
	 * @param day
	 */
	public PurchasableDay(long purchasable, long day) {
		// Both relations stay null here, so only the key is set.
		this.pk = new PurchasableDayPK(purchasable, day);
	}

	/**
	 * Create a new PurchasableDay object, setting all relations
	 * 
	 * @param i
	 * @param d
	 */
	public PurchasableDay(Purchasable i, Day d) {
		this.pk = new PurchasableDayPK(i.getId(), d.getId());
		this.purchasable = i;
		this.day = d;
	}

	/**
	 * @param purchasable
	 *            the purchasable to set
	 */
	@JsonIgnore
	public void setPurchasable(Purchasable purchasable) {
		// This does not update pk, so the key keeps its previous item id.
		this.purchasable = purchasable;
	}

	/**
	 * @param day
	 *            the day to set
	 */
	@JsonIgnore
	public void setDay(Day day) {
		this.day = day;
	}

}
