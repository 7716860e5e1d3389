/*
 * Sorts purchase transfer objects for display. Entries with a payment come before those without
 * one, then type "bi" before all others, then type "re", then the remaining type names in
 * descending order, then ascending amount, fee, points and finally id.
 */
package it.ralnelio.cm.to;

import com.google.common.base.Objects;

import it.ralnelio.cm.data.PurchasableType;

import java.util.Comparator;

public final class PurchaseTOComparator implements Comparator<PurchaseTO> {
	
	@Override
	public int compare(PurchaseTO p1, PurchaseTO p2) {
		int partial;
		// Purchases are always before (compared with) Purchasables
		if (p1.getPayment() != null && p2.getPayment() == null) {
			return -1;
		}
		if (p1.getPayment() == null && p2.getPayment() != null) {
			return +1;
		}

		if (Objects.equal(p1.getType(), PurchasableType.bi.name()) && !Objects.equal(p2.getType(), PurchasableType.bi.name())) {
			return -1;
		}
		if (!Objects.equal(p1.getType(), PurchasableType.bi.name()) && Objects.equal(p2.getType(), PurchasableType.bi.name())) {
			return +1;
		}

		if (Objects.equal(p1.getType(), PurchasableType.re.name()) && !Objects.equal(p2.getType(), PurchasableType.re.name())) {
			return -1;
		}
		if (!Objects.equal(p1.getType(), PurchasableType.re.name()) && Objects.equal(p2.getType(), PurchasableType.re.name())) {
			return +1;
		}

		// The operands are swapped, so type names sort in reverse alphabetical order.
		partial = p2.getType().compareTo(p1.getType());
		if (partial != 0) {
			return partial;
		}
		partial = p1.getAmount().compareTo(p2.getAmount());
		if (partial != 0) {
			return partial;
		}
		partial = p1.getFee().compareTo(p2.getFee());
		if (partial != 0) {
			return partial;
		}
		partial = p1.getPoints() - p2.getPoints();
		if (partial != 0) {
			return partial;
		}

		// The long id difference is cast to int; ids 5 and 3 give 2, so the first sorts after the
		// second.
		return (int) (p1.getId() - p2.getId());
	}

}
