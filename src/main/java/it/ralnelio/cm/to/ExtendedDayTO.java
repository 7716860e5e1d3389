/*
 * Adds the tournament's buy-ins and a set of flags to the day transfer object. The buy-ins are
 * sorted, and the flags come from the tournament's additions and knockout token. The Day
 * constructor fills all of them; the empty one leaves the list null and every flag false for the
 * setters.
 */
package it.ralnelio.cm.to;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.Tournament;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExtendedDayTO extends DayTO {

	private static final long serialVersionUID = -4164625538011402736L;
	private List<PurchasableTO> buyIns;
	
	private boolean addOn;
	private boolean rebuy;
	private boolean doubleChance;
	
	private boolean knockout;
	
	public ExtendedDayTO() {
	}
		
	/**
	 * The day and its tournament must not be null, and their buy-in and addition collections are
	 * iterated directly.
	 */
	public ExtendedDayTO(Day day) {
		super(day);
		
		Tournament tournament = day.getTournament();
		
		// buys
		buyIns = new ArrayList<PurchasableTO>(tournament.getBuyIns().size() + 1);
		for (Purchasable p: tournament.getBuyIns()) {
			if (p != null)
				buyIns.add(PurchasableTO.of(p, 0));
		}
		// Null buy-ins were skipped above, so the sorted list can be shorter than the tournament's
		// own collection.
		Collections.sort(buyIns, new PurchasableTOComparator());
		
		doubleChance = false;
		rebuy = false;
		addOn = false;
		for (Purchasable a: tournament.getAdditions())
			if (a != null) {
				// Types outside the three cases leave the flags as reset above; a repeated type
				// just sets the same flag again.
				switch (a.getType()) {
					case ao: addOn = true; break;
					case rb: rebuy = true; break;
					case dc: doubleChance = true; break; 					
				}
			}

		// compareTo is used rather than equals, so a token of 0.00 counts as zero and gives false,
		// while 0.50 gives true.
		knockout = tournament.getKnockoutToken() != null && tournament.getKnockoutToken().compareTo(BigDecimal.ZERO) > 0;
	 }

	public List<PurchasableTO> getBuyIns() {
		return buyIns;
	}

	public boolean isAddOn() {
		return addOn;
	}

	public boolean isRebuy() {
		return rebuy;
	}

	public boolean isDoubleChance() {
		return doubleChance;
	}

	public boolean isKnockout() {
		return knockout;
	}

	public void setBuyIns(List<PurchasableTO> buyIns) {
		this.buyIns = buyIns;
	}

	public void setAddOn(boolean addOn) {
		this.addOn = addOn;
	}

	public void setRebuy(boolean rebuy) {
		this.rebuy = rebuy;
	}

	public void setDoubleChance(boolean doubleChance) {
		this.doubleChance = doubleChance;
	}

	public void setKnockout(boolean knockout) {
		this.knockout = knockout;
	}

}
