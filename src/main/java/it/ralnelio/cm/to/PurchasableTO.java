/*
 * Carries a purchasable item's price, points, level limits and alert flag for serialization, built
 * through static factories. The full factory also adds the item's allowed days and its
 * preconditions, flattened to one level that holds no days, preconditions or count. toPurchasable
 * rebuilds a bare Purchasable from the scalar fields only. keyString and mergeCount let callers
 * group items with the same type, whole amount, whole fee and points and add up their counts.
 */
package it.ralnelio.cm.to;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableConstraint;
import it.ralnelio.cm.data.PurchasableDay;
import it.ralnelio.cm.data.PurchasableType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PurchasableTO implements Serializable {

	private static final long serialVersionUID = 5719451231794041926L;
	
	private Long id;
	
	private String type;
	
	/**
	 * Ordinal of the type enum, left out of JSON.
	 */
	@JsonIgnore
	private int typeNum;
	
	private BigDecimal amount;
	private BigDecimal fee;
	
	private int points;
	
	private int max;
	
	private Integer lowerLimit;
	private Integer upperLimit;
	
	private boolean useAverage;
	
	private boolean alert;
	
	private List<DayNameTO> days;
	private List<PurchasableTO> preconditions;
	
	/**
	 * How many of this item are held; it stays 0 unless a factory, setter or mergeCount sets it.
	 */
	private int count;
	
	/**
	 * Both constructors start with empty mutable days and preconditions lists, which the full
	 * factory appends to.
	 */
	protected PurchasableTO() {
		this.id = 0l;
		
		this.days = new ArrayList<>();
		this.preconditions = new ArrayList<>();
	}
	
	protected PurchasableTO(Long id) {
		this.id = id;
		
		this.days = new ArrayList<>();
		this.preconditions = new ArrayList<>();
	}
	
	/**
	 * useAverage is derived as points <= 0, so 0 points gives true; factories built from a
	 * Purchasable overwrite it with the item's own value.
	 */
	public static PurchasableTO of(PurchasableType type, BigDecimal amount, BigDecimal fee, int points, int max, Integer lowerLimit, Integer upperLimit, boolean alert) {
		PurchasableTO to = new PurchasableTO();
		
		to.type = type.name();
		to.typeNum = type.ordinal();
		
		to.amount = amount;
		to.fee = fee;
		
		to.points = points;
		
		to.max = max;
		
		to.lowerLimit = lowerLimit;
		to.upperLimit = upperLimit;
		
		to.useAverage = (points <= 0);
		to.alert = alert;
		
		return to;
	}
	
	/**
	 * Short form with max 0, no level limits and no alert.
	 */
	public static PurchasableTO of(PurchasableType type, BigDecimal amount, BigDecimal fee, int points) {
		return PurchasableTO.of(type, amount, fee, points, 0, null, null, false);
	}

	public static PurchasableTO of(Purchasable p, int count) {
		PurchasableTO to = PurchasableTO.of(p.getType(), p.getAmount(), p.getFee(), p.getPoints(), p.getMax(), p.getLowerLimit(), p.getUpperLimit(), p.isAlert());
		
		to.id = p.getId();
		to.useAverage = p.useAverage();
		to.count = count;
		
		for (PurchasableDay pd : p.getDays()) {
			to.days.add(DayNameTO.of(pd.getDay()));
		}
		
		// Each constrainer becomes a flattened entry, so a chain of preconditions is followed only
		// one step.
		for (PurchasableConstraint pc : p.getPreconditions()) {
			to.preconditions.add(PurchasableTO.ofWithoutDaysAndPreconditions(pc.getConstrainer()));
		}
		
		return to;
	}
	
	protected static PurchasableTO ofWithoutDaysAndPreconditions(Purchasable p) {
		PurchasableTO to = PurchasableTO.of(p.getType(), p.getAmount(), p.getFee(), p.getPoints(), p.getMax(), p.getLowerLimit(), p.getUpperLimit(), p.isAlert());
		
		to.id = p.getId();
		to.useAverage = p.useAverage();
		to.count = 0;
		
		return to;
	}
	
	@JsonIgnore
	public Purchasable toPurchasable() {
		Purchasable add = new Purchasable();
		
		add.setId(this.id);
		add.setType(PurchasableType.valueOf(this.type));
		add.setAmount(this.amount);
		add.setFee(this.fee);
		add.setPoints(this.points);
		add.setMax(this.max);
		add.setLowerLimit(this.lowerLimit);
		add.setUpperLimit(this.upperLimit);
		add.setAlert(this.alert);
		
		return add;
	}
	
	@JsonIgnore
	public PurchasableTO mergeCount(PurchasableTO other) {
		// Adds the other item's count into this one and returns this for chaining; the other item
		// is left unchanged.
		this.count += other.count;
		return this;
	}

	@JsonIgnore
	public String keyString() {
		// Amount and fee are cut to whole numbers and null counts as 0, so type ao, amount 20.75,
		// fee 2 and 1000 points give ao_20_2_1000; items that differ only in cents share a key.
		return String.format("%s_%d_%d_%d", this.type, (this.amount != null) ? this.amount.intValue() : 0, (this.fee != null) ? this.fee.intValue() : 0, this.points);
	}
	
	public Long getId() {
		return this.id;
	}
	
	public String getType() {
		return type;
	}
	
	public int getTypeNum() {
		return typeNum;
	}
	
	public BigDecimal getAmount() {
		return amount;
	}
	
	public BigDecimal getFee() {
		return fee;
	}
	
	public int getPoints() {
		return points;
	}
	
	public int getMax() {
		return max;
	}
	
	public Integer getLowerLimit() {
		return lowerLimit;
	}
	
	public Integer getUpperLimit() {
		return upperLimit;
	}
	
	public boolean isUseAverage() {
		return useAverage;
	}
	
	public boolean isAlert() {
		return alert;
	}

	public List<DayNameTO> getDays() {
		return days;
	}
	
	public List<PurchasableTO> getPreconditions() {
		return preconditions;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	@JsonIgnore
	public void setTypeNum(int typeNum) {
		this.typeNum = typeNum;
	}
	
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	
	public void setFee(BigDecimal fee) {
		this.fee = fee;
	}
	
	public void setPoints(int points) {
		this.points = points;
	}
	
	public void setMax(int max) {
		this.max = max;
	}
	
	public void setLowerLimit(Integer lowerLimit) {
		this.lowerLimit = lowerLimit;
	}
	
	public void setUpperLimit(Integer upperLimit) {
		this.upperLimit = upperLimit;
	}
	
	public void setUseAverage(boolean useAverage) {
		this.useAverage = useAverage;
	}
	
	public void setAlert(boolean alert) {
		this.alert = alert;
	}

	public void setDays(List<DayNameTO> days) {
		this.days = days;
	}
	
	public void setPreconditions(List<PurchasableTO> preconditions) {
		this.preconditions = preconditions;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
}
