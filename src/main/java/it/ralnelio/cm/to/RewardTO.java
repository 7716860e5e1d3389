/*
 * Gives one prize-position shape to three sources: a Reward, a DayReward and a RewardTemplate.
 * Each constructor copies the position and sets the other fields as its source allows. A DayReward
 * leaves share and fixed null, and a template starts with value zero and fixed false. toDayReward
 * turns the position and value back into a DayReward.
 */
package it.ralnelio.cm.to;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.DayReward;
import it.ralnelio.cm.data.DayRewardPK;
import it.ralnelio.cm.data.Reward;
import it.ralnelio.cm.data.RewardTemplate;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RewardTO implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fixed values
	private Long id = 0L;
	// Editable values
	private int position;
	private BigDecimal share;
	private BigDecimal value;
	/**
	 * A Boolean rather than a boolean, so it can be null when the source has no fixed flag.
	 */
	private Boolean fixed;

	public RewardTO() {
		super();
	}

	public RewardTO(Reward r) {
		this();
		this.position = r.getPk().getPosition();
		this.share = r.getShare();
		this.value = r.getValue();
		this.fixed = r.isFixed();
	}

	public RewardTO(DayReward dayReward) {
		this();
		this.position = dayReward.getPk().getPosition();
		this.share = null;
		this.value = dayReward.getValue();
		this.fixed = null;
	}
	
	public RewardTO(RewardTemplate rewardTemplate) {
		this();
		this.position = rewardTemplate.getPk().getPosition();
		this.share = rewardTemplate.getShare();
		this.value = BigDecimal.ZERO;
		this.fixed = false;
	}

	/**
	 * Marked with JsonIgnore so that Jackson leaves this method out of serialization.
	 */
	@JsonIgnore
	public DayReward toDayReward(Day day) {
		DayReward dayReward = new DayReward();
		
		// The key starts with day id 0 and is only tied to a real day when one is given; with a
		// null day, the DayReward has no day set.
		dayReward.setPk(new DayRewardPK(0L, this.position));
		if(day != null) {
			dayReward.getPk().setDay(day.getId());
			dayReward.setDay1(day);
		}
		dayReward.setValue(value);
		return dayReward;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public BigDecimal getShare() {
		return share;
	}

	public void setShare(BigDecimal share) {
		this.share = share;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public Boolean isFixed() {
		return fixed;
	}

	public void setFixed(Boolean fixed) {
		this.fixed = fixed;
	}
	
}
