/*
 * Builds a serializable snapshot of one player's performance, either from a performance record
 * with its day context or from a standings row. Both constructors copy scores, timing and seating,
 * combine the two prize fields, pick the first linked registration, then hand off to
 * setPurchasesAndCounts. That method turns the registration and purchases into PurchaseTO rows,
 * tallies add-on, rebuy and double-chance counts, splits money into paid and unpaid totals and
 * folds a single payment status. When a day and its tournament are known it also appends items
 * still available to buy, using canBeBuyedInDay to check day, precondition and level-timer limits.
 */
package it.ralnelio.cm.to;

import com.google.common.base.Objects;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Performance;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableDay;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.Purchase;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.StandingsRow;
import it.ralnelio.cm.data.Tournament;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement
public class PerformanceTO implements Serializable {
	
	private static final long serialVersionUID = 9213789825068984759L;

	private Long id;
	private DateTime time;
	private int seq;
	
	private int points;
	private int bounty;
	
	private int addOnCount;
	private int rebuyCount;
	private int doubleChanceCount;
	
	private boolean addOnEnabled;
	private boolean rebuyEnabled;
	private boolean doubleChanceEnabled;
	
	private int knockoutCount;
	private BigDecimal knockoutToken;
	
	private boolean timeliness;
	private boolean reEntry;
	/**
	 * Set only when the registration's item is of the re type; both constructors start it as
	 * false.
	 */
	private boolean returned;
	
	private DateTime endTime;
	private Integer endLevel;
	private int endLevelSeconds;
	
	/**
	 * Sum of the overall and day prize; never null after either data constructor.
	 */
	private BigDecimal prize;
	private BigDecimal bounties;
	
	private Integer seatTable;
	private Integer seatPosition;
	
	/**
	 * Total amount of every purchase row, rows for items only on offer included.
	 */
	private BigDecimal cashAmount;
	
	/**
	 * Money already settled (paid or paid_with_credits) versus still due; wildcard items go into
	 * neither total.
	 */
	private BigDecimal paid;
	private BigDecimal notPaid;
	/**
	 * Combined payment status of the registration and purchases; it starts as wildcard and only
	 * moves by the rules in setPurchasesAndCounts.
	 */
	private Payment payment;
	
	private RegistrationTO registration;
	
	/**
	 * Rows for the registration, each purchase and any items on offer, sorted by
	 * PurchaseTOComparator.
	 */
	private List<PurchaseTO> purchases;
	
	/**
	 * No-arg form for serializers: id starts at 0, every other field keeps its Java default, so
	 * purchases stays null until set.
	 */
	public PerformanceTO() {
		this.id = 0l;
	}
	
	/**
	 * registrations must be non-null, since isEmpty is called on it; a non-empty list is passed on
	 * as re-entry, so re items are offered instead of first buy-ins.
	 */
	public PerformanceTO(Performance performance, Day day, List<Purchase> purchases, DayTimerTO dayTimer, List<Registration> registrations) {
		this.id = performance.getId();
		this.time = performance.getTime();
		this.seq = performance.getSeq();
		this.points = performance.getPoints();
		this.bounty = performance.getBounty();
		this.knockoutCount = performance.getKnockoutCount();
		this.knockoutToken = performance.getKnockoutToken();
		this.timeliness = performance.isTimeliness();
		this.reEntry = performance.isReEntry();
		this.returned = false;
				
		this.endTime = performance.getEndTime();
		this.endLevel = performance.getEndLevel();
		this.endLevelSeconds = performance.getEndLevelSeconds();
		
		// Each prize part is skipped when null: 100 and null give 100, and both null give 0.
		this.prize = BigDecimal.ZERO;
		
		if (performance.getPrize() != null) {
			this.prize = this.prize.add(performance.getPrize());
		}
		
		if (performance.getDayPrize() != null) {
			this.prize = this.prize.add(performance.getDayPrize());
		}
		
		this.bounties = performance.getBounties();
		
		// Only the first linked registration is used, and an id of 0 or below is treated as no
		// registration.
		Registration registration = null;
		
		if (!performance.getRegistrations().isEmpty()) {
			registration = performance.getRegistrations().get(0);
		}
		
		// When no day is passed, the last source found wins: end day over seat day over
		// registration day. A passed day is never replaced.
		Day d = day;
		
		if ((registration != null) && (registration.getId() > 0)) {
			this.registration = new RegistrationTO(registration);

			if (day == null) {
				d = registration.getDay();
			}
		}
		
		if (performance.getSeat() != null) {
			this.seatTable = performance.getSeat().getPk().getTable();
			this.seatPosition = performance.getSeat().getPk().getPosition();
			
			if (day == null) {
				d = performance.getSeat().getDay();
			}
		}
		
		if ((performance.getEndDay() != null) && (day == null)) {
			d = performance.getEndDay();
		}
		
		setPurchasesAndCounts(registration, purchases, d, dayTimer, registrations, !registrations.isEmpty());
	}
	
	/**
	 * Points, knockouts, timing, seat and day come from the standings row rather than the
	 * performance. No timer is passed, so canBeBuyedInDay returns false for every item and no
	 * additions or buy-ins are appended.
	 */
	public PerformanceTO(StandingsRow rank, List<Purchase> purchases) {
		Performance performance = rank.getPerformance();
		
		this.id = performance.getId();
		this.time = performance.getTime();
		this.seq = performance.getSeq();
		this.points = rank.getPoints();
		this.bounty = performance.getBounty();
		this.knockoutCount = rank.getKnockoutCount();
		this.knockoutToken = rank.getKnockoutToken();
		this.timeliness = rank.isTimeliness();
		this.reEntry = rank.isReEntry();
		this.returned = false;
		
		this.endTime = rank.getEndTime();
		this.endLevel = rank.getEndLevel();
		this.endLevelSeconds = rank.getEndLevelSeconds();
		this.prize = BigDecimal.ZERO;
		
		if (performance.getPrize() != null) {
			this.prize = this.prize.add(performance.getPrize());
		}
		
		if (performance.getDayPrize() != null) {
			this.prize = this.prize.add(performance.getDayPrize());
		}
		
		this.bounties = performance.getBounties();
		
		this.seatTable = rank.getTable();
		this.seatPosition = rank.getPosition();
		
		Registration registration = null;
		
		if (!performance.getRegistrations().isEmpty()) {
			registration = performance.getRegistrations().get(0);
		}
		
		if ((registration != null) && (registration.getId() > 0)) {
			this.registration = new RegistrationTO(registration);
		}
		
		setPurchasesAndCounts(registration, purchases, rank.getDay(), null, null, rank.isReEntry());
	}

	/**
	 * Returns true only when all three checks pass: the item is allowed on this day (an empty day
	 * list means any day), every precondition's constrainer id is already a key in
	 * purchasedItemsCountById, and a timer with a current level exists. day must be non-null
	 * whenever the item lists days. With no timer or no current level the result is false.
	 */
	private static boolean canBeBuyedInDay(Purchasable purchasable, Day day, Map<Long, Integer> purchasedItemsCountById, DayTimerTO dayTimer) {
		List<PurchasableDay> days = purchasable.getDays();
		boolean isEnabledInDay = days.isEmpty() || days.stream().anyMatch(d -> d.getPk().getDay() == day.getId().longValue());
		
		if (isEnabledInDay) {
			boolean arePreconditionsMet = purchasable.getPreconditions().stream().allMatch(c -> purchasedItemsCountById.keySet().stream().anyMatch(id -> id.longValue() == c.getPk().getConstrainer()));
			  
			if (arePreconditionsMet) {
				if ((dayTimer != null) && (dayTimer.getCurrentLevel() != null)) {
					int currLevel = dayTimer.getCurrentLevel().getNumber();
					// A remaining time of zero or less counts as a break, where the next level's
					// lower limit already applies: lowerLimit 3 at level 2 gives 2 + 1 >= 3 during
					// a break, so it passes.
					boolean isPause = dayTimer.getRemainingTime() <= 0;
					
					boolean lowerOk = (purchasable.getLowerLimit() == null) || ((currLevel + (isPause ? 1 : 0)) >= purchasable.getLowerLimit().intValue());
					// A null upper limit means no cap. An alert item passes only on the level
					// right after its limit (upperLimit 5 passes at level 6 alone); otherwise the
					// level must not exceed the limit.
					boolean upperOk = (purchasable.getUpperLimit() == null) || (purchasable.isAlert() && (currLevel == (purchasable.getUpperLimit().intValue() + 1))) ||
							(!purchasable.isAlert() && (currLevel <= purchasable.getUpperLimit().intValue()));
					
					return lowerOk && upperOk;
				}
			}
		} 

		return false;
	}
	
	/**
	 * Resets every count, flag and total first, so the result depends only on the arguments.
	 * purchasedItemsCountById maps an item id to how often it is held; it feeds precondition
	 * checks, keeps held items from being offered again and supplies each row's count at the end.
	 */
	private void setPurchasesAndCounts(Registration registration, List<Purchase> purchases, Day day, DayTimerTO dayTimer, List<Registration> registrations, boolean isReEntry) {
		this.doubleChanceCount = 0;
		this.rebuyCount = 0;
		this.addOnCount = 0;
		
		this.doubleChanceEnabled = false;
		this.rebuyEnabled = false;
		this.addOnEnabled = false;
		
		BigDecimal decimal = BigDecimal.ZERO;
		
		this.notPaid = decimal;
		this.paid = decimal;
		this.cashAmount = decimal;
		this.payment = Payment.wildcard;
		
		Tournament tournament = day != null ? day.getTournament() : null;
		Map<Long, Integer> purchasedItemsCountById = new HashMap<Long, Integer>();
		
		this.purchases = new ArrayList<>();
		
		Purchasable p = null;
		
		// The registration's item is put in the map before its own availability check, so a
		// precondition on that same item counts as met.
		if ((registration != null) && (registration.getId() > 0)) {
			p = registration.getPurchasable();
			
			if (p != null) {
				purchasedItemsCountById.put(p.getId(), 1);
				this.purchases.add(PurchaseTO.of(registration, canBeBuyedInDay(p, day, purchasedItemsCountById, dayTimer)));
				
				if (PurchasableType.re == p.getType()) {
					this.returned = true;
				}
				
				// Registration amount and fee fall back to the item's values when null, and the
				// tournament knockout token is added. The day's buffet is added unless payment is
				// wildcard.
				BigDecimal amount = BigDecimal.ZERO.add(registration.getAmount() != null ? registration.getAmount() : p.getAmount())
						.add(registration.getFee() != null ? registration.getFee() : p.getFee())
						.add(tournament != null ? tournament.getKnockoutToken() : BigDecimal.ZERO);
				
				if (!Objects.equal(registration.getPayment(), Payment.wildcard) && (day != null)) {
					amount = amount.add(day.getBuffet());
				}
				
				// Sums jackpot1's value to pay over the registration jackpots, with a missing
				// jackpot1 counting as zero. Example: amount 50, fee 5, token 10, buffet 15 and
				// jackpot 2 give 82 to paid when payment is paid.
				BigDecimal jackpots = registration.getRegistrationJackpots().stream()
					.map(rj -> (rj.getJackpot1() != null) ? rj.getJackpot1().getValueToPay() : BigDecimal.ZERO)
					.reduce(BigDecimal.ZERO, BigDecimal::add);
				
				// paid and paid_with_credits go to paid, wildcard goes nowhere, and any other
				// status goes to notPaid.
				if (Objects.equal(registration.getPayment(), Payment.paid) || Objects.equal(registration.getPayment(), Payment.paid_with_credits)) {
					this.paid = this.paid.add(amount).add(jackpots);
				} else if (!Objects.equal(registration.getPayment(), Payment.wildcard)) {
					this.notPaid = this.notPaid.add(amount).add(jackpots);
				}
				
				this.payment = registration.getPayment();
			}
		} else if (registrations != null) {
			for (Registration r : registrations) {
				if (r != null) {
					p = r.getPurchasable();
					
					if (p != null) {
						purchasedItemsCountById.put(p.getId(), 1);
					}
				}
			}
		}
		
		if (purchases != null) {
			// Null purchases and purchases without an item are skipped and add no row, count or
			// money.
			for (Purchase u : purchases) {
				if (u != null) {
					p = u.getPurchasable();
					
					if(p!= null) {
						switch (p.getType()) {
						case ao:
							this.addOnCount++;
							break;
						case rb:
							this.rebuyCount++;
							break;
						case dc:
							this.doubleChanceCount++;
							break;
						default:
							break;
						}
						
						// The count rises before the availability check, so the check sees this
						// purchase as held; a second purchase of the same item makes its count 2.
						purchasedItemsCountById.put(p.getId(), 1 + purchasedItemsCountById.getOrDefault(p.getId(), 0));
						this.purchases.add(PurchaseTO.of(u, canBeBuyedInDay(p, day, purchasedItemsCountById, dayTimer)));
						
						// Amount and fee fall back to the item's values when null; no token,
						// buffet or jackpot is added here.
						BigDecimal amount = BigDecimal.ZERO.add(u.getAmount() != null ? u.getAmount() : p.getAmount())
								.add(u.getFee() != null ? u.getFee() : p.getFee());

						if (Objects.equal(u.getPayment(), Payment.paid) || Objects.equal(u.getPayment(), Payment.paid_with_credits)) {
							this.paid = this.paid.add(amount);
						} else if (!Objects.equal(u.getPayment(), Payment.wildcard)) {
							this.notPaid = this.notPaid.add(amount);
						}
						
						// Folds this purchase's status into the overall one: paid yields to
						// anything but paid, paid_with_credits only to not_paid, wildcard to
						// anything but wildcard. So paid, then paid_with_credits, then not_paid
						// ends at not_paid, and none of the three conditions can match after that.
						if ((Objects.equal(this.payment, Payment.paid) && !Objects.equal(u.getPayment(), Payment.paid)) 
								|| (Objects.equal(this.payment, Payment.paid_with_credits) && Objects.equal(u.getPayment(), Payment.not_paid))
								|| (Objects.equal(this.payment, Payment.wildcard) && !Objects.equal(u.getPayment(), Payment.wildcard))) {
							this.payment = u.getPayment();
						}
					}
				}
			}
		}

		// Offers are built only when both a day and its tournament are known.
		if ((day != null) && (tournament != null)) {
			if ((registration != null) && (registration.getId() > 0)) {
				List<Purchasable> additions = tournament.getAdditions();
				
				if (additions != null) {
					for (Purchasable n : additions) {
						if (n != null) {
							// With a registration, each addition not yet held and buyable now is
							// appended as a new row.
							if (!purchasedItemsCountById.containsKey(n.getId()) && canBeBuyedInDay(n, day, purchasedItemsCountById, dayTimer)) {
								this.purchases.add(PurchaseTO.of(n, true));
							}
						}
					}
					
					// The enabled flags are set only on this path, when the additions list exists,
					// and they look at every row, held or offered.
					this.addOnEnabled = this.purchases.stream().anyMatch(u -> Objects.equal(u.getType(), PurchasableType.ao.name()) && u.isActive());
					this.rebuyEnabled = this.purchases.stream().anyMatch(u -> Objects.equal(u.getType(), PurchasableType.rb.name()) && u.isActive());
					this.doubleChanceEnabled = this.purchases.stream().anyMatch(u -> Objects.equal(u.getType(), PurchasableType.dc.name()) && u.isActive());
				}
			} else {
				List<Purchasable> buyIns = tournament.getBuyIns();
				
				if (buyIns != null) {
					for (Purchasable pi : buyIns) {
						if (pi != null) {
							// Without a registration, a first entry offers bi items not already
							// held, while a re-entry offers every re item whatever is held; both
							// must pass canBeBuyedInDay.
							if (((!isReEntry && Objects.equal(pi.getType(), PurchasableType.bi) 
									&& !purchasedItemsCountById.containsKey(pi.getId())) 
									|| (isReEntry && Objects.equal(pi.getType(), PurchasableType.re))) 
									&& canBeBuyedInDay(pi, day, purchasedItemsCountById, dayTimer)) {
								this.purchases.add(PurchaseTO.of(pi, true));
							}
						}
					}
				}
			}
		}
		
		// Each row's count is read from the map, so a row for an item never held gets 0.
		this.purchases.forEach(u -> {
			this.cashAmount = this.cashAmount.add(u.getAmount());
			u.setCount(purchasedItemsCountById.getOrDefault(u.getPurchasableId(), 0));
		});
		
		// Rows end up in PurchaseTOComparator order, not insertion order.
		this.purchases.sort(new PurchaseTOComparator());
	}

	public Long getId() {
		return this.id;
	}

	public DateTime getTime() {
		return this.time;
	}
	
	public int getSeq() {
		return seq;
	}
	
	public int getPoints() {
		return points;
	}
	
	public int getBounty() {
		return bounty;
	}
	
	public int getAddOnCount() {
		return addOnCount;
	}
	
	public int getRebuyCount() {
		return rebuyCount;
	}
	
	public int getDoubleChanceCount() {
		return doubleChanceCount;
	}
	
	public boolean isAddOnEnabled() {
		return addOnEnabled;
	}
	
	public boolean isRebuyEnabled() {
		return rebuyEnabled;
	}
	
	public boolean isDoubleChanceEnabled() {
		return doubleChanceEnabled;
	}
	
	public int getKnockoutCount() {
		return knockoutCount;
	}
	
	public BigDecimal getKnockoutToken() {
		return knockoutToken;
	}
	
	public boolean isTimeliness() {
		return timeliness;
	}
	
	public boolean isReEntry() {
		return reEntry;
	}
	
	public boolean isReturned() {
		return returned;
	}
	
	public DateTime getEndTime() {
		return endTime;
	}
	
	public Integer getEndLevel() {
		return endLevel;
	}
	
	public int getEndLevelSeconds() {
		return endLevelSeconds;
	}
	
	public BigDecimal getPrize() {
		return prize;
	}
	
	public BigDecimal getBounties() {
		return bounties;
	}
	
	public Integer getSeatTable() {
		return seatTable;
	}
	
	public Integer getSeatPosition() {
		return seatPosition;
	}
	
	public BigDecimal getCashAmount() {
		return cashAmount;
	}
	
	public BigDecimal getPaid() {
		return paid;
	}
	
	public BigDecimal getNotPaid() {
		return notPaid;
	}
	
	public Payment getPayment() {
		return payment;
	}
	
	public RegistrationTO getRegistration() {
		return registration;
	}
	
	public List<PurchaseTO> getPurchases() {
		return purchases;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public void setTime(DateTime time) {
		this.time = time;
	}
	
	public void setSeq(int seq) {
		this.seq = seq;
	}
	
	public void setPoints(int points) {
		this.points = points;
	}
	
	public void setBounty(int bounty) {
		this.bounty = bounty;
	}
	
	public void setAddOnCount(int addOnCount) {
		this.addOnCount = addOnCount;
	}
	
	public void setRebuyCount(int rebuyCount) {
		this.rebuyCount = rebuyCount;
	}
	
	public void setDoubleChanceCount(int doubleChanceCount) {
		this.doubleChanceCount = doubleChanceCount;
	}
	
	public void setAddOnEnabled(boolean addOnEnabled) {
		this.addOnEnabled = addOnEnabled;
	}
	
	public void setRebuyEnabled(boolean rebuyEnabled) {
		this.rebuyEnabled = rebuyEnabled;
	}
	
	public void setDoubleChanceEnabled(boolean doubleChanceEnabled) {
		this.doubleChanceEnabled = doubleChanceEnabled;
	}
	
	public void setKnockoutCount(int knockoutCount) {
		this.knockoutCount = knockoutCount;
	}
	
	public void setKnockoutToken(BigDecimal knockoutToken) {
		this.knockoutToken = knockoutToken;
	}
	
	public void setTimeliness(boolean timeliness) {
		this.timeliness = timeliness;
	}
	
	public void setReEntry(boolean reEntry) {
		this.reEntry = reEntry;
	}
	
	public void setReturned(boolean returned) {
		this.returned = returned;
	}
	
	public void setEndTime(DateTime endTime) {
		this.endTime = endTime;
	}
	
	public void setEndLevel(Integer endLevel) {
		this.endLevel = endLevel;
	}
	
	public void setEndLevelSeconds(int endLevelSeconds) {
		this.endLevelSeconds = endLevelSeconds;
	}
	
	public void setPrize(BigDecimal prize) {
		this.prize = prize;
	}
	
	public void setBounties(BigDecimal bounties) {
		this.bounties = bounties;
	}
	
	public void setSeatTable(Integer seatTable) {
		this.seatTable = seatTable;
	}
	
	public void setSeatPosition(Integer seatPosition) {
		this.seatPosition = seatPosition;
	}
	
	public void setCashAmount(BigDecimal cashAmount) {
		this.cashAmount = cashAmount;
	}
	
	public void setPaid(BigDecimal paid) {
		this.paid = paid;
	}
	
	public void setNotPaid(BigDecimal notPaid) {
		this.notPaid = notPaid;
	}
	
	public void setPayment(Payment payment) {
		this.payment = payment;
	}
	
	public void setRegistration(RegistrationTO registration) {
		this.registration = registration;
	}
	
	public void setPurchases(List<PurchaseTO> purchases) {
		this.purchases = purchases;
	}
}
