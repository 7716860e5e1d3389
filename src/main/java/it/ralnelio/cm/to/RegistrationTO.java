package it.ralnelio.cm.to;

import com.google.common.collect.Lists;

import it.ralnelio.cm.data.Jackpot;
import it.ralnelio.cm.data.Payment;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.Registration;
import it.ralnelio.cm.data.RegistrationJackpot;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * Transfer copy of a registration for XML output; the buy-in is kept only as its id.
 */
@XmlRootElement
public class RegistrationTO implements Serializable
{
	/**
	 * Keep unchanged while the serialized form must stay compatible.
	 */
	private static final long serialVersionUID = 1507423302064608418L;
	private Long id;
	private Long buyInId;
	private DateTime created;
	private DateTime lastUpdated;
	private Payment payment;
	private BigDecimal amount;
	private BigDecimal fee;
	private int points;
	private BigDecimal prize;
	private BigDecimal bounties;
	private PlayerTO player;
	private boolean reEntry;
	private int dayMajor;
	private int dayMinor;
	private String dayName;
	private List<Jackpot> jackpots;

	/**
	 * No-argument constructor needed by JAXB; id starts at 0, not null, and every other field
	 * keeps its default.
	 */
	public RegistrationTO()
	{
		super();
		this.id = 0L;
	}

	/**
	 * Amount, fee and points fall back to the buy-in's values when the registration has none.
	 */
	public RegistrationTO(Registration registration)
	{
		// Both the registration and its purchasable must be non-null, or this constructor throws
		// here.
		final Purchasable buyIn = registration.getPurchasable();
		this.id = registration.getId();
		this.buyInId = buyIn.getId();
		this.created = registration.getTime();
		this.lastUpdated = registration.getLastUpdate();
		this.payment = registration.getPayment();
		// Amount and fee fall back independently, so a registration may carry its own fee but take
		// the buy-in's amount.
		this.amount = registration.getAmount() != null ? registration.getAmount() : buyIn.getAmount();
		this.fee = registration.getFee() != null ? registration.getFee() : buyIn.getFee();
		// The chosen value is unboxed into the int field, so if both points are null this throws
		// NullPointerException.
		this.points = registration.getPoints() != null ? registration.getPoints() : buyIn.getPoints();
		this.prize = registration.getPrize();
		this.bounties = registration.getBounties();
		// A missing player stays null rather than becoming an empty PlayerTO.
		this.player = registration.getPlayer() != null ? new PlayerTO(registration.getPlayer()) : null;
		// Without a performance the registration counts as not a re-entry.
		this.reEntry = registration.getPerformance() != null && registration.getPerformance().isReEntry(); 
		// The day must be non-null; its major, minor and name are flattened into separate fields.
		this.dayMajor = registration.getDay().getMajor();
		this.dayMinor = registration.getDay().getMinor();
		this.dayName = registration.getDay().getName();
		final List<RegistrationJackpot> list = registration.getRegistrationJackpots();
		// A null or empty source list gives an empty list, so jackpots is never null after this
		// constructor.
		if(list == null || list.isEmpty())
		{
			this.jackpots = new ArrayList<>();
		}
		else
		{
			this.jackpots = Lists.newArrayListWithExpectedSize(list.size());
			for(RegistrationJackpot rj : list)
			{
				// Keeps source order; every getJackpot1() must return non-null.
				this.jackpots.add(rj.getJackpot1().copyToMinimal());
			}
		}
	}
	/**
	 * @return the id
	 */
	public Long getId()
	{
		return id;
	}
	/**
	 * @return the buyInId
	 */
	public Long getBuyInId()
	{
		return buyInId;
	}
	/**
	 * @return the created
	 */
	public DateTime getCreated()
	{
		return created;
	}
	/**
	 * @return the lastUpdated
	 */
	public DateTime getLastUpdated()
	{
		return lastUpdated;
	}
	/**
	 * @return the payment
	 */
	public Payment getPayment()
	{
		return payment;
	}
	/**
	 * @return the amount
	 */
	public BigDecimal getAmount()
	{
		return amount;
	}
	/**
	 * @return the fee
	 */
	public BigDecimal getFee()
	{
		return fee;
	}
	/**
	 * @return the points
	 */
	public int getPoints()
	{
		return points;
	}
	/**
	 * @return the prize
	 */
	public BigDecimal getPrize()
	{
		return prize;
	}
	/**
	 * @return the bounties
	 */
	public BigDecimal getBounties()
	{
		return bounties;
	}
	/**
	 * @return the player
	 */
	public PlayerTO getPlayer()
	{
		return player;
	}
	/**
	 * @return the reEntry
	 */
	public boolean isReEntry()
	{
		return reEntry;
	}
	/**
	 * @return the dayMajor
	 */
	public int getDayMajor()
	{
		return dayMajor;
	}
	/**
	 * @return the dayMinor
	 */
	public int getDayMinor()
	{
		return dayMinor;
	}
	/**
	 * @return the dayName
	 */
	public String getDayName()
	{
		return dayName;
	}
	/**
	 * @return the jackpots
	 */
	public List<Jackpot> getJackpots()
	{
		return jackpots;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(Long id)
	{
		this.id = id;
	}
	/**
	 * @param buyInId the buyInId to set
	 */
	public void setBuyInId(Long buyInId)
	{
		this.buyInId = buyInId;
	}
	/**
	 * @param created the created to set
	 */
	public void setCreated(DateTime created)
	{
		this.created = created;
	}
	/**
	 * @param lastUpdated the lastUpdated to set
	 */
	public void setLastUpdated(DateTime lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}
	/**
	 * @param payment the payment to set
	 */
	public void setPayment(Payment payment)
	{
		this.payment = payment;
	}
	/**
	 * @param amount the amount to set
	 */
	public void setAmount(BigDecimal amount)
	{
		this.amount = amount;
	}
	/**
	 * @param fee the fee to set
	 */
	public void setFee(BigDecimal fee)
	{
		this.fee = fee;
	}
	/**
	 * @param points the points to set
	 */
	public void setPoints(int points)
	{
		this.points = points;
	}
	/**
	 * @param prize the prize to set
	 */
	public void setPrize(BigDecimal prize)
	{
		this.prize = prize;
	}
	/**
	 * @param bounties the bounties to set
	 */
	public void setBounties(BigDecimal bounties)
	{
		this.bounties = bounties;
	}
	/**
	 * @param player the player to set
	 */
	public void setPlayer(PlayerTO player)
	{
		this.player = player;
	}
	/**
	 * @param reEntry the reEntry to set
	 */
	public void setReEntry(boolean reEntry)
	{
		this.reEntry = reEntry;
	}
	/**
	 * @param dayMajor the dayMajor to set
	 */
	public void setDayMajor(int dayMajor)
	{
		this.dayMajor = dayMajor;
	}
	/**
	 * @param dayMinor the dayMinor to set
	 */
	public void setDayMinor(int dayMinor)
	{
		this.dayMinor = dayMinor;
	}
	/**
	 * @param dayName the dayName to set
	 */
	public void setDayName(String dayName)
	{
		this.dayName = dayName;
	}
	/**
	 * @param jackpots the jackpots to set
	 */
	public void setJackpots(List<Jackpot> jackpots)
	{
		this.jackpots = jackpots;
	}
}
