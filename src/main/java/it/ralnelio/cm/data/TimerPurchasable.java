/*
 * JPA entity for table TIMER_ITEM holding one purchasable offer tied to a Timer: its type, base
 * amount, station fee, driver points, optional level range, alert flag and maximum count. Lombok
 * generates the getters and setters, and equality and hashing use only the generated id.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Because equality uses only id, two unsaved instances (both ids null) compare equal.
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
@Entity @Table(name = "TIMER_ITEM") @XmlRootElement
public class TimerPurchasable {

	@Id @GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	private Long id;

	/**
	 * The type is stored by constant name, so renaming a PurchasableType constant leaves stored
	 * rows unreadable.
	 */
	@NotNull
	@Basic(optional = false) @Enumerated(EnumType.STRING)
	private PurchasableType type;

	//Base price
	@NotNull  @Min(0)
	@Basic(optional = false) @Column(precision = 10, scale = 2)
	private BigDecimal amount;

	//Commission for the station
	@NotNull  @Min(0)
	@Basic(optional = false) @Column(precision = 10, scale = 2)
	private BigDecimal fee;

	//points for the driver, 0 if no points
	@Min(0)
	@Basic(optional = false)
	private int points;

	@Min(1)
	@Column(name = "START_LVL")
	private Integer lowerLimit;
	@Min(1)
	@Column(name = "END_LVL")
	private Integer upperLimit;

	@Basic(optional = false) @Column(name = "ALERT")
	private boolean alert;

	//a driver can buy [0..num] purchasables in the timer
	@NotNull  @Min(0)
	@Basic(optional = false)
	private int num;

	/**
	 * Excluded from JSON so serializing an item does not pull in its owning timer.
	 */
	@JsonIgnore
	@NotNull
	@JoinColumn(name = "TIMER", referencedColumnName = "ID") @ManyToOne
	private Timer timer;

	@JsonIgnore
	public boolean useAverage() {
		// With points at 0 this returns true.
		return points == 0;
	}
	public TimerPurchasable(Timer timer, PurchasableType type, BigDecimal amount, BigDecimal fee, int points, Integer lowerLimit,
			Integer upperLimit, boolean alert,int num) {
		this.type = type;
		this.amount = amount;
		this.fee = fee;
		this.points = points;
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		this.alert = alert;
		this.num = num;
		this.timer = timer;
	}

	public TimerPurchasable(Timer timer, PurchasableType type, BigDecimal amount, BigDecimal fee, int points) {
		// Sets no level limits, no alert and num 0.
		this(timer, type,amount,fee, points,null,null,false,0);
	}
	public TimerPurchasable() {
		//for JPA only
	}
	static final long serialVersionUID = -6232595680856350224L;
	@Override
	public String toString() {
		// Prints only the type, leaving timer and the amounts out.
		return "TimerPurchasable(type=" + this.getType() + ")";
	}
}
