/*
 * Builds one transfer object for a purchase, a registration or a bare purchasable offer. The
 * Purchase and Registration factories first call the Purchasable factory on the linked purchasable
 * to copy its type, limits, days and preconditions. They then overwrite the id, timestamps and
 * payment, and take amount, fee and points from the record, using the purchasable's value wherever
 * the record's is null. A bare Purchasable gives id 0 and a null payment.
 */
package it.ralnelio.cm.to;

import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableConstraint;
import it.ralnelio.cm.data.PurchasableDay;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement
public class PurchaseTO extends PurchasableTO {

	private static final long serialVersionUID = 2901439496663738190L;

	private Long purchasableId;
	private DateTime created;
	private DateTime lastUpdated;
	private Payment payment;
	private boolean active = false;

	/**
	 * Private, so instances come only from the static factories.
	 */
	private PurchaseTO() {
		super();
	}

	public static PurchaseTO of(Purchase p, boolean active) {
		Purchasable pp = p.getPurchasable();
		PurchaseTO pTO = PurchaseTO.of(pp, active);

		pTO.setId(p.getId());
		pTO.setCreated(p.getTime());
		pTO.setLastUpdated(p.getLastUpdate());
		pTO.setPayment(p.getPayment());
		// Example: a record with a null amount and a purchasable amount of 20 gives 20, while a
		// record amount of 15 gives 15.
		pTO.setAmount(p.getAmount() != null ? p.getAmount() : pp.getAmount());
		pTO.setFee(p.getFee() != null ? p.getFee() : pp.getFee());
		// The record's points are not an int, so they are narrowed with intValue before they
		// replace the purchasable's points.
		pTO.setPoints(p.getPoints() != null ? p.getPoints().intValue() : pp.getPoints());

		return pTO;
	}

	public static PurchaseTO of(Registration r, boolean active) {
		Purchasable p = r.getPurchasable();
		PurchaseTO pTO = PurchaseTO.of(p, active);

		pTO.setId(r.getId());
		pTO.setCreated(r.getTime());
		pTO.setLastUpdated(r.getLastUpdate());
		pTO.setPayment(r.getPayment());
		pTO.setAmount(r.getAmount() != null ? r.getAmount() : p.getAmount());
		pTO.setFee(r.getFee() != null ? r.getFee() : p.getFee());
		pTO.setPoints(r.getPoints() != null ? r.getPoints().intValue() : p.getPoints());

		return pTO;
	}

	public static PurchaseTO of(Purchasable p, boolean active) {
		PurchaseTO pTO = new PurchaseTO();

		// Id 0 and the null payment mark an offer rather than a stored record;
		// PurchaseTOComparator sorts payment-less entries after paid ones.
		pTO.setId(0L);
		pTO.setPurchasableId(p.getId());
		pTO.setActive(active);

		pTO.setType(p.getType().name());
		pTO.setTypeNum(p.getType().ordinal());

		pTO.setAmount(p.getAmount());
		pTO.setFee(p.getFee());
		pTO.setPoints(p.getPoints());

		pTO.setMax(p.getMax());
		pTO.setLowerLimit(p.getLowerLimit());
		pTO.setUpperLimit(p.getUpperLimit());
		// Derived from the purchasable's points just copied above, so 0 or negative points give
		// true and 5 points give false.
		pTO.setUseAverage(pTO.getPoints() <= 0);
		pTO.setAlert(p.isAlert());

		for (PurchasableDay pd : p.getDays()) {
			pTO.getDays().add(DayNameTO.of(pd.getDay()));
		}

		// Each constrainer is converted without its own days and preconditions, so nesting stops
		// after one level.
		for (PurchasableConstraint pc : p.getPreconditions()) {
			pTO.getPreconditions().add(
					PurchasableTO.ofWithoutDaysAndPreconditions(pc
							.getConstrainer()));
		}

		return pTO;
	}

	public Long getPurchasableId() {
		return purchasableId;
	}

	public DateTime getCreated() {
		return created;
	}

	public DateTime getLastUpdated() {
		return lastUpdated;
	}

	public Payment getPayment() {
		return payment;
	}

	public boolean isActive() {
		return active;
	}

	public void setPurchasableId(Long purchasableId) {
		this.purchasableId = purchasableId;
	}

	public void setCreated(DateTime created) {
		this.created = created;
	}

	public void setLastUpdated(DateTime lastUpdate) {
		this.lastUpdated = lastUpdate;
	}

	public void setPayment(Payment payment) {
		this.payment = payment;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
