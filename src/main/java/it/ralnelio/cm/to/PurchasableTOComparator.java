/*
 * Orders purchasable transfer objects by type string, putting the bi type first and re second,
 * then the other types in reverse name order, with ties broken by ascending amount, fee, points
 * and id.
 */
package it.ralnelio.cm.to;

import com.google.common.base.Objects;

import it.ralnelio.cm.data.PurchasableType;

import java.util.Comparator;

public final class PurchasableTOComparator implements Comparator<PurchasableTO> {

	@Override
	public int compare(PurchasableTO a, PurchasableTO b) {
		// A bi type on exactly one side decides the order, and two bi values fall through to the
		// later checks.
		if (Objects.equal(a.getType(), PurchasableType.bi.name()) && !Objects.equal(b.getType(), PurchasableType.bi.name())) {
			return -1;
		}
		if (!Objects.equal(a.getType(), PurchasableType.bi.name()) && Objects.equal(b.getType(), PurchasableType.bi.name())) {
			return 1;
		}
		if (Objects.equal(a.getType(), PurchasableType.re.name()) && !Objects.equal(b.getType(), PurchasableType.re.name())) {
			return -1;
		}
		if (!Objects.equal(a.getType(), PurchasableType.re.name()) && Objects.equal(b.getType(), PurchasableType.re.name())) {
			return 1;
		}
		// The arguments are swapped here, so the other types sort in descending name order.
		int typeCmp = b.getType().compareTo(a.getType());
		if (typeCmp != 0) return typeCmp;
		int amountCmp = a.getAmount().compareTo(b.getAmount());
		if (amountCmp != 0) return amountCmp;
		int feeCmp = a.getFee().compareTo(b.getFee());
		if (feeCmp != 0) return feeCmp;
		int pointsCmp = a.getPoints() - b.getPoints();
		if (pointsCmp != 0) return pointsCmp;
		return (int) (a.getId() - b.getId());
	}

}
