/*
 * Carries a snapshot of one timer's state as a plain bean: level, times, entry counts, chips,
 * prize pools, display text and flags, plus a layout, purchasables and levels. Each field is set
 * and read through a matching accessor with no checks. The three is-methods over the purchasable
 * list tell whether given purchasable types are present, and toString renders every field through
 * the getters.
 */
package it.ralnelio.cm.api.dto;

import it.ralnelio.cm.data.PurchasableType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marked as a JAXB root element so an instance can be marshalled as a whole XML document; JAXB
 * also needs a no-argument constructor, which the class keeps by declaring no constructor.
 */
@XmlRootElement
public class TimerDTO {
	private long id;
	private String name;
    private String description;
	private String eventName;
	private int currentLevel;
	private int remainingTime;
    private long elapsedTime;
	/**
	 * Boxed, unlike the other time fields, so it can hold null; toString then prints "null" for
	 * it.
	 */
	private Integer nextPauseTime;
	private int registerUntil;
	private int activeEntries;
	private int totalEntries;
	private int reEntry;
	private long totalChips;
	private int average;
	private String prizePoolType;
	private BigDecimal guaranteedPrizePool;
	private BigDecimal prizePool;
	private String message;
	private String ticker;
	private boolean buttonAnte;
	private boolean running;
	private LayoutDTO layout;
	/**
	 * Read by isAddOn, isDoubleChance and isRebuy, which stream it directly, so it must be set
	 * before any of them is called: a null list throws NullPointerException.
	 */
	private List<PurchasableDTO> purchasables;
	private List<LevelDTO> levels;

	/**
	 * Returns true when at least one purchasable's type string equals the name of
	 * PurchasableType.ao; an empty list gives false. Objects.equals lets a purchasable with a null
	 * type simply not match instead of throwing. The result is a boxed Boolean, but it is never
	 * null because anyMatch yields a primitive.
	 */
	public Boolean isAddOn()
	{
		return purchasables.stream().anyMatch(x-> Objects.equals(x.getType(), PurchasableType.ao.name()));
	}

	/**
	 * Same test as isAddOn, against the name of PurchasableType.dc; for example a list holding one
	 * purchasable whose type is "dc" gives true.
	 */
	public Boolean isDoubleChance()
	{
		return purchasables.stream().anyMatch(x-> Objects.equals(x.getType(), PurchasableType.dc.name()));
	}
	
	/**
	 * Same test, against the name of PurchasableType.rb; matching is case-sensitive string
	 * equality, so a type stored as "RB" would not count.
	 */
	public Boolean isRebuy()
	{
		return purchasables.stream().anyMatch(x-> Objects.equals(x.getType(), PurchasableType.rb.name()));
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getEventName() {
		return eventName;
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public int getRemainingTime() {
		return remainingTime;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public Integer getNextPauseTime() {
		return nextPauseTime;
	}

	public int getRegisterUntil() {
		return registerUntil;
	}

	public int getActiveEntries() {
		return activeEntries;
	}

	public int getTotalEntries() {
		return totalEntries;
	}

	public int getReEntry() {
		return reEntry;
	}

	public long getTotalChips() {
		return totalChips;
	}

	public int getAverage() {
		return average;
	}

	public String getPrizePoolType() {
		return prizePoolType;
	}

	public BigDecimal getGuaranteedPrizePool() {
		return guaranteedPrizePool;
	}

	public BigDecimal getPrizePool() {
		return prizePool;
	}

	public String getMessage() {
		return message;
	}

	public String getTicker() {
		return ticker;
	}

	public boolean isButtonAnte() {
		return buttonAnte;
	}

	public boolean isRunning() {
		return running;
	}

	public LayoutDTO getLayout() {
		return layout;
	}

	public List<PurchasableDTO> getPurchasables() {
		return purchasables;
	}

	public List<LevelDTO> getLevels() {
		return levels;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}

	public void setRemainingTime(int remainingTime) {
		this.remainingTime = remainingTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public void setNextPauseTime(Integer nextPauseTime) {
		this.nextPauseTime = nextPauseTime;
	}

	public void setRegisterUntil(int registerUntil) {
		this.registerUntil = registerUntil;
	}

	public void setActiveEntries(int activeEntries) {
		this.activeEntries = activeEntries;
	}

	public void setTotalEntries(int totalEntries) {
		this.totalEntries = totalEntries;
	}

	public void setReEntry(int reEntry) {
		this.reEntry = reEntry;
	}

	public void setTotalChips(long totalChips) {
		this.totalChips = totalChips;
	}

	public void setAverage(int average) {
		this.average = average;
	}

	public void setPrizePoolType(String prizePoolType) {
		this.prizePoolType = prizePoolType;
	}

	public void setGuaranteedPrizePool(BigDecimal guaranteedPrizePool) {
		this.guaranteedPrizePool = guaranteedPrizePool;
	}

	public void setPrizePool(BigDecimal prizePool) {
		this.prizePool = prizePool;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public void setButtonAnte(boolean buttonAnte) {
		this.buttonAnte = buttonAnte;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setLayout(LayoutDTO layout) {
		this.layout = layout;
	}

	public void setPurchasables(List<PurchasableDTO> purchasables) {
		this.purchasables = purchasables;
	}

	public void setLevels(List<LevelDTO> levels) {
		this.levels = levels;
	}

	@Override
	public String toString() {
		// Builds the text through the getters in field declaration order, so null references
		// appear as "null" and the layout, purchasables and levels are rendered by their own
		// toString methods.
		return "TimerDTO(id=" + this.getId() + ", name=" + this.getName() + ", description=" + this.getDescription()
				+ ", eventName=" + this.getEventName() + ", currentLevel=" + this.getCurrentLevel()
				+ ", remainingTime=" + this.getRemainingTime() + ", elapsedTime=" + this.getElapsedTime()
				+ ", nextPauseTime=" + this.getNextPauseTime() + ", registerUntil=" + this.getRegisterUntil()
				+ ", activeEntries=" + this.getActiveEntries() + ", totalEntries=" + this.getTotalEntries()
				+ ", reEntry=" + this.getReEntry() + ", totalChips=" + this.getTotalChips() + ", average="
				+ this.getAverage() + ", prizePoolType=" + this.getPrizePoolType() + ", guaranteedPrizePool="
				+ this.getGuaranteedPrizePool() + ", prizePool=" + this.getPrizePool() + ", message=" + this.getMessage()
				+ ", ticker=" + this.getTicker() + ", buttonAnte=" + this.isButtonAnte() + ", running="
				+ this.isRunning() + ", layout=" + this.getLayout() + ", purchasables=" + this.getPurchasables()
				+ ", levels=" + this.getLevels() + ")";
	}
	
}
