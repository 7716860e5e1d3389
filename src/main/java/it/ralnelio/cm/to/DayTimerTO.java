/*
 * Builds a serializable snapshot of a tournament day's clock and standings for display. The
 * constructor copies the day's timing fields, finds the current and next level in the tournament's
 * level list, reads entry, chip and prize-pool totals from the stats repository, counts each
 * purchasable over the day and its descendant days, and finally adjusts antes for short-handed
 * play. Elapsed time is built in two steps: first from the levels and breaks before the current
 * level, then from the part of the current level and its break already run. getAverage and
 * getElapsedTimeInLevel derive values from constructor-filled fields, and their setters discard
 * input so the values stay derived.
 */
package it.ralnelio.cm.to;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.Level;
import it.ralnelio.cm.data.Purchasable;
import it.ralnelio.cm.data.PurchasableType;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.data.TournamentStats;
import it.ralnelio.cm.repository.PurchaseRepository;
import it.ralnelio.cm.repository.RegistrationRepository;
import it.ralnelio.cm.repository.TournamentStatsRepository;
import it.ralnelio.cm.util.ServiceUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DayTimerTO implements Serializable {
	
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The average stack is floored to a multiple of this, so 1037 becomes 1037/25*25 = 1025.
	 */
	private static final int AVG_ROUND_VALUE = 25;

	private Long id = 0L; // tournament day id
	private Long tournamentId = 0L;
	private String tournamentName;
	private String name;
	
	private int major = 0;
	private int minor = 0;
	
	private int remainingTime = 0;
	private int remainingPauseTime = 0;
	private boolean running = false;
	private Integer nextPauseTime = 0;
	private String message;
	
	private String ticker;
 
	private int currentTimelinessPoints = 0; // set only while the current level is within the timeliness limit
	
	private LevelTO currentLevel;
	private LevelTO nextLevel;

	private int totalEntries = 0; // computed
	private int reEntry = 0; // computed
	private int activeEntries = 0; // computed
	
	private boolean addOn = false; // computed
	private int numAddOn = 0; // computed
	
	private boolean rebuy = false; // computed
	private int numRebuy = 0; // computed
	
	private boolean doubleChance = false; // computed
	private int numDoubleChance = 0; // computed 
	
	private long totalChips = 0L; // computed
	
	private BigDecimal prizePool = BigDecimal.ZERO;
	
	/**
	 * Has no default, so it stays null when the constructor returns early, unlike prizePool, which
	 * starts at zero.
	 */
	private BigDecimal satellite; 
	
	private int registerUntil = 0;
	private int levelMinutes = 0;
	private int tableSize = 0;

	private int waitingCount = 0;
	// seconds elapsed since the start of the day
	private long elapsedTime = 0L;
	
	/**
	 * Stays null unless the constructor reaches the purchasable step, which stores only
	 * purchasables with a nonzero count, in sorted order.
	 */
	private List<PurchasableTO> purchasables = null;
	
	public DayTimerTO() {}
	
	/**
	 * Returns with the field defaults when the day or its tournament is null. The ante step must
	 * run last, because it reads activeEntries from the stats and changes the LevelTO objects
	 * built from the level scan.
	 */
	public DayTimerTO(Day day, TournamentStatsRepository statsRepository, RegistrationRepository registrationRepository,
				PurchaseRepository purchaseRepository) {
		
		this();
		if (day == null) {
			return;
		}
		

		Tournament t = day.getTournament();
		if (t == null) {
			return;
		}
		
		this.id = day.getId();
		this.tournamentId = t.getId();
		this.tournamentName = t.getName();
		this.major = day.getMajor();
		this.minor = day.getMinor();
		this.name = day.getName();
		// Negative remaining times are clamped to zero, so the elapsed-time subtraction below can
		// never exceed the full level or break length.
		this.remainingTime = Math.max(day.getRemainingTime(), 0);
		this.remainingPauseTime = Math.max(day.getRemainingPauseTime(), 0);
		this.running = day.isRunning();
		this.nextPauseTime = day.getNextPauseTime();
		this.message = day.getMessage();
		this.ticker = day.getTicker();
		this.registerUntil = day.getRegisterUntil();
		this.levelMinutes = day.getLevelMinutes();
		this.tableSize = day.getTableSize();

		this.satellite = t.getSatellite();
		 
		// Each flag turns true if any non-null addition has the matching type; other types leave
		// all three false.
		this.doubleChance = false;
		this.rebuy = false;
		this.addOn = false;

		for (Purchasable addition : t.getAdditions()) {
			if (addition != null) {
				switch (addition.getType()) {
				case ao:
					this.addOn = true;
					break;
				case rb:
					this.rebuy = true;
					break;
				case dc:
					this.doubleChance = true;
					break;
				default:
					break;
				}
			}
		}	

		int playedMinutes = 0; // minutes of the levels and breaks before the current level

		Level currLevel = null;
		Level nextLevel = null;
		// Every level numbered below the current one adds its minutes from the day plus its break
		// minutes. The loop stops at the current level, so later levels are never counted. The
		// next level is the following list element, whatever its number. Example: current level 3,
		// level 1 of 20 minutes with no break, level 2 of 20 minutes with a 5-minute break gives
		// 45 minutes, so elapsedTime is 2700 seconds. If no level matches, currLevel stays null
		// and every lower-numbered level is summed.
		for (int i = 0; i < t.getLevels().size(); i++) {
			Level l = t.getLevels().get(i);
			if (l != null) {
				if (l.getPk().getNumber() < day.getCurrentLevel()) {
					playedMinutes += day.calcMinutes(l) + l.getBreakMinutes();
				}
				if (l.getPk().getNumber() == day.getCurrentLevel()) {
					currLevel = l;
					// The last level in the list has no next level, so nextLevel stays null.
					if (i < t.getLevels().size() - 1) {
						nextLevel = t.getLevels().get(i + 1);
					}
					break;
				}
			}
		}

		this.elapsedTime = playedMinutes * 60L;

		if (currLevel != null) {

			this.currentLevel = new LevelTO(currLevel);
			if (day.getTimelinessPoints() > 0) {
				// A negative limit is treated like no limit. With a limit of 4, levels 1 to 4 get
				// the points.
				int limit = day.getTimelinessLimit() > 0 ? day.getTimelinessLimit() : 0;
				// without a limit the points apply only to the first level
				if ((limit > 0 && currLevel.getPk().getNumber() <= limit) ||
					(limit == 0 && currLevel.getPk().getNumber() <= 1)) {
					this.currentTimelinessPoints = day.getTimelinessPoints();
				}
			}
		}
		if (nextLevel != null) {
			this.nextLevel = new LevelTO(nextLevel);
		}

		int major = day.getMajor();
		boolean hasSources = ServiceUtil.hasSources(day);
		// the day and its descendant days
		List<Long> dayIds = ServiceUtil.idsOfDaySubtree(day, t.getDays());

		// tournaments no longer scheduled or active are calculated, the others are read from the views
		TournamentStats tnmtStats = !Objects.equals(t.getStatus(), Tournament.Status.scheduled) && !Objects.equals(t.getStatus(), Tournament.Status.active) ?
				statsRepository.calcByDay(t.getId().longValue(), day.getId().longValue(), major, hasSources) :
				statsRepository.viewFindByDay(t.getId().longValue(), day.getId().longValue(), major, hasSources);
		 
		// A null result leaves every count at zero and the prize pool at ZERO.
		if (tnmtStats != null) {
			this.totalEntries = tnmtStats.getPerfCount();
			this.reEntry = tnmtStats.getReEntryCount();
			// Capped by the player count. Example: 50 entries, 12 ended and 35 players gives
			// min(35, 38) = 35.
			this.activeEntries = Math.min(tnmtStats.getPlayerCount(), tnmtStats.getPerfCount() - tnmtStats.getEndedPerfCount());
 
			this.numAddOn = tnmtStats.getNumAddOn();

			this.numRebuy = tnmtStats.getNumRebuy();

			this.numDoubleChance = tnmtStats.getNumDoubleChance();
			
			this.totalChips = tnmtStats.getPoints();

			this.waitingCount = tnmtStats.getWaitingCount();

			// The same status rule picks calculation or view. The prize pool is queried for the
			// whole tournament rather than for this day.
			TournamentStats poolStats = (!Objects.equals(t.getStatus(), Tournament.Status.scheduled) && !Objects.equals(t.getStatus(), Tournament.Status.active) ?
					statsRepository.calcForPrizePoolById(t.getId().longValue()) :
					statsRepository.viewForPrizePoolById(t.getId().longValue())
					);
			this.prizePool = poolStats.getPrizePool();
		}
		 
		if (currLevel != null) {
			// Adds the part of the current level already played, using the day's minutes for the
			// level. Example: a 20-minute level with 300 seconds left adds 1200 - 300 = 900
			// seconds.
			this.elapsedTime += Math.max(day.calcMinutes(currLevel) * 60 - this.remainingTime, 0);

			// Break time counts only once the level clock has run out and pause time remains.
			// Example: a 10-minute break with 240 seconds left adds 360 seconds.
			if (this.remainingTime <= 0 && this.remainingPauseTime > 0) {
				this.elapsedTime += Math.max(currLevel.getBreakMinutes() * 60 - this.remainingPauseTime, 0);
			}
		}

		Map<String, PurchasableTO> map = t.getPurchasables().stream()
				.map(purchasable -> {
					int count;
					// Types bi and re are counted from registrations; every other type is counted
					// from purchases. Both counts cover all ids in dayIds.
					if (Objects.equals(purchasable.getType(), PurchasableType.bi) || Objects.equals(purchasable.getType(), PurchasableType.re)) {
						count = registrationRepository.countByDayAndPurchasable(dayIds, purchasable.getId()).intValue();
					} else {
						count = purchaseRepository.countByDayAndPurchasable(dayIds, purchasable.getId()).intValue();
					}
					return PurchasableTO.of(purchasable, count);
				})
				.filter(purchasable -> purchasable.getCount() > 0)
				.collect(Collectors.toMap(PurchasableTO::keyString, Function.identity(), PurchasableTO::mergeCount));
 
		this.purchasables = map.values().stream().sorted(new PurchasableTOComparator()).collect(Collectors.toList());

		// after registration closes, the ante is adjusted for short-handed play
		if (this.currentLevel != null && day.getRegisterUntil() < this.currentLevel.getNumber()) {
			// This applies only after registration has closed. With two or fewer active entries,
			// both antes become 0. With a button ante and three to six active entries, each ante
			// becomes that level's small blind; for example, 5 entries and a small blind of 200
			// give an ante of 200.
			if (this.activeEntries <= 2) {
				this.currentLevel.setAnte(0);
				if (this.nextLevel != null) {
					this.nextLevel.setAnte(0);
				}
			} else if (t.isButtonAnte() && this.activeEntries <= 6) {
				this.currentLevel.setAnte(this.currentLevel.getSmallBlind());
				if (this.nextLevel != null) {
					this.nextLevel.setAnte(this.nextLevel.getSmallBlind());
				}
			}
		}
	}

	/**
	 * Divides total chips by active entries with integer division, then floors to AVG_ROUND_VALUE.
	 * Example: 100000 chips and 7 entries give 14285, which floors to 14275. With zero or fewer
	 * entries it returns 0. Heads-up returns the unrounded quotient.
	 */
	public int getAverage() {
		if (this.activeEntries <= 0) {
			return 0;
		}
		int avg = (int) (this.totalChips / this.activeEntries);
		
		// heads-up average is not rounded
		if (this.activeEntries == 2) {
			return avg;
		}
		return (avg)/AVG_ROUND_VALUE*AVG_ROUND_VALUE;
	}

	// derived value, the setter ignores it
	public void setAverage(int average) {
		
	}

	/**
	 * Returns seconds, computed from the LevelTO minutes rather than the day's per-level minutes
	 * used by the constructor. Example: 15 minutes with 100 seconds left gives 800. Returns 0 when
	 * there is no current level.
	 */
	public int getElapsedTimeInLevel() {
		if (this.currentLevel != null) {
			return Math.max(this.currentLevel.getMinutes() * 60 - this.remainingTime, 0);
		}
		return 0;
	}

	// derived value, the setter ignores it
	public void setElapsedTimeInLevel(int elapsedTimeInLevel) {
		
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getTournamentId() {
		return tournamentId;
	}

	public void setTournamentId(Long tournamentId) {
		this.tournamentId = tournamentId;
	}

	public String getTournamentName() {
		return tournamentName;
	}

	public void setTournamentName(String tournamentName) {
		this.tournamentName = tournamentName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getRemainingTime() {
		return remainingTime;
	}

	/**
	 * Unlike the constructor, this setter stores negative values as given.
	 */
	public void setRemainingTime(int remainingTime) {
		this.remainingTime = remainingTime;
	}

	public int getRemainingPauseTime() {
		return remainingPauseTime;
	}

	public void setRemainingPauseTime(int remainingPauseTime) {
		this.remainingPauseTime = remainingPauseTime;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public Integer getNextPauseTime() {
		return nextPauseTime;
	}

	public void setNextPauseTime(Integer nextPauseTime) {
		this.nextPauseTime = nextPauseTime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public int getCurrentTimelinessPoints() {
		return currentTimelinessPoints;
	}

	public void setCurrentTimelinessPoints(int currentTimelinessPoints) {
		this.currentTimelinessPoints = currentTimelinessPoints;
	}

	public LevelTO getCurrentLevel() {
		return currentLevel;
	}

	public void setCurrentLevel(LevelTO currentLevel) {
		this.currentLevel = currentLevel;
	}

	public LevelTO getNextLevel() {
		return nextLevel;
	}

	public void setNextLevel(LevelTO nextLevel) {
		this.nextLevel = nextLevel;
	}

	public int getTotalEntries() {
		return this.totalEntries;
	}

	public void setTotalEntries(int totalEntries) {
		this.totalEntries = totalEntries;
	}

	public int getReEntry() {
		return reEntry;
	}

	public void setReEntry(int reEntry) {
		this.reEntry = reEntry;
	}

	public int getActiveEntries() {
		return this.activeEntries;
	}

	public void setActiveEntries(int activeEntries) {
		this.activeEntries = activeEntries;
	}

	public boolean isAddOn() {
		return this.addOn;
	}

	public void setAddOn(boolean addOn) {
		this.addOn = addOn;
	}

	public int getNumAddOn() {
		return this.numAddOn;
	}

	public void setNumAddOn(int numAddOn) {
		this.numAddOn = numAddOn;
	}

	public boolean isRebuy() {
		return this.rebuy;
	}

	public void setRebuy(boolean rebuy) {
		this.rebuy = rebuy;
	}

	public int getNumRebuy() {
		return this.numRebuy;
	}

	public void setNumRebuy(int numRebuy) {
		this.numRebuy = numRebuy;
	}

	public boolean isDoubleChance() {
		return doubleChance;
	}

	public void setDoubleChance(boolean doubleChance) {
		this.doubleChance = doubleChance;
	}

	public int getNumDoubleChance() {
		return numDoubleChance;
	}

	public void setNumDoubleChance(int numDoubleChance) {
		this.numDoubleChance = numDoubleChance;
	}

	public long getTotalChips() {
		return this.totalChips;
	}

	public void setTotalChips(long totalChips) {
		this.totalChips = totalChips;
	}

	public BigDecimal getPrizePool() {
		return this.prizePool;
	}

	public void setPrizePool(BigDecimal prizePool) {
		this.prizePool = prizePool;
	}

	public BigDecimal getSatellite() {
		return satellite;
	}

	public void setSatellite(BigDecimal satellite) {
		this.satellite = satellite;
	}

	public int getRegisterUntil() {
		return registerUntil;
	}

	public void setRegisterUntil(int registerUntil) {
		this.registerUntil = registerUntil;
	}

	public int getLevelMinutes() {
		return levelMinutes;
	}

	public void setLevelMinutes(int levelMinutes) {
		this.levelMinutes = levelMinutes;
	}

	public int getTableSize() {
		return tableSize;
	}

	public void setTableSize(int tableSize) {
		this.tableSize = tableSize;
	}

	public int getWaitingCount() {
		return waitingCount;
	}

	public void setWaitingCount(int waitingCount) {
		this.waitingCount = waitingCount;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public List<PurchasableTO> getPurchasables() {
		return purchasables;
	}

	public void setPurchasables(List<PurchasableTO> purchasables) {
		this.purchasables = purchasables;
	}
}
