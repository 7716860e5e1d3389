/*
 * Persistent record of one tournament clock: its level position, remaining and elapsed seconds,
 * entry and chip counts, prize pool and display texts, plus the purchasables and levels it owns.
 * Constructors start every counter at zero with empty child lists, and update copies the editable
 * fields from another instance while leaving id, layout and both lists alone. setRemainingTime
 * derives elapsedTime and nextPauseTime from currentLevel and the levels list, so the levels must
 * be loaded in play order and currentLevel set before it is called. The add methods keep both
 * sides of each owned relation pointing at each other.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@SuppressWarnings({"unchecked","rawtypes"}) 
@Entity
@EqualsAndHashCode(of = {"id"})
@ToString(of = {"name"})
public @Getter @Setter @XmlRootElement class Timer {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	private Long id;

	@NotNull
	@Size(min = 3, max = 255)
	@Basic(optional = false)
	private String name;

	@Size(max = 512)
	private String description;
	
	@NotNull
        @Size(min = 3, max = 64)
        @Basic(optional = false)
        @Column(name = "EVENT_NAME")
	private String eventName;

	@Column(name = "CURRENT_LEVEL")
	private int currentLevel;

	@NotNull
	@Min(0)
	@Basic(optional = false)
	@Column(name = "REMAINING_TIME")
	private int remainingTime;
	
	@NotNull
        @Min(0)
        @Basic(optional = false)
        @Column(name = "ELAPSED_TIME")
        private int elapsedTime;

        // Seconds until the next pause level starts, set only by setRemainingTime; null once
        // currentLevel is past the last level.
        @Column(name = "NEXT_PAUSE_TIME")
	private Integer nextPauseTime;
        
        @Min(1)
        @Basic(optional = false)
        @Column(name = "REGISTER_UNTIL")
	private int registerUntil;
	
	@NotNull
        @Min(0)
        @Basic(optional = false)
        @Column(name = "ACTIVE_ENTRIES")
	private int activeEntries;
	
	@NotNull
        @Min(0)
        @Basic(optional = false)
        @Column(name = "TOTAL_ENTRIES")
	private int totalEntries;
	
	@NotNull
        @Min(0)
        @Basic(optional = false)
        @Column(name = "REENTRY")
	private int reEntry;
	
	@NotNull
        @Min(0)
        @Basic(optional = false)
        @Column(name = "TOTAL_CHIPS")
	private int totalChips;
	
	@NotNull
        @Min(0)
        @Basic(optional = false)
	private int average;
	
	@NotNull
        @Basic(optional = false)
        @Enumerated(EnumType.STRING)
        @Column(name = "PRIZE_POOL_TYPE")
	private PrizePoolType prizePoolType;
	
	@NotNull
        @Min(0)
	@Basic(optional = false)
	@Column(name = "PRIZE_POOL_GTD", precision = 10, scale = 2)
        private BigDecimal guaranteedPrizePool;
	
	@NotNull
        @Min(0)
	@Basic(optional = false)
	@Column(name = "PRIZE_POOL", precision = 10, scale = 2)
        private BigDecimal prizePool;
        
        @Size(max = 255)
        private String message;
	
	@Size(max = 255)
        private String ticker;
	
	@NotNull
        @Basic(optional = false)
	@Column(name = "BUTTON_ANTE")
	private boolean buttonAnte;
	
	@NotNull
        @Basic(optional = false)
        private boolean running;
	
	@NotNull
        @JsonIgnore
	@JoinColumn(name = "VIEWER_LAYOUT", referencedColumnName = "ID")
        @ManyToOne(optional = false)
        private ViewerLayout viewerLayout;
	
	@OrderBy("amount DESC, fee DESC, points DESC")
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "timer")
	private List<TimerPurchasable> purchasables;
	
	// setRemainingTime treats the list index as the level position, so index order must match play
	// order (see sortLevels).
	@JsonIgnore
	@OrderBy("number ASC, pause ASC")
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "timer")
	private List<TimerLevel> levels;

	public Timer(Long id, String name, String eventName, ViewerLayout viewerLayout) {
		this.id = id;
		this.name = name;
		this.eventName = eventName;
		this.remainingTime = 0;
		this.registerUntil = 1;
		this.activeEntries = 0; //0 by default
		this.totalEntries = 0; //0 by default
		this.reEntry = 0; //0 by default
		this.totalChips = 0; //0 by default
		this.average = 0;
		this.prizePoolType = PrizePoolType.auto;
		this.guaranteedPrizePool = BigDecimal.ZERO;
		this.prizePool = BigDecimal.ZERO;
		this.buttonAnte = false;
		this.running = false;
		this.viewerLayout = viewerLayout;
		this.purchasables = new ArrayList<>();
		this.levels = new ArrayList<>();
	}

	// Delegates with empty name and event name and no layout.
	public Timer(Long id) {
		this(id, "", "", null);
	}

	// Uses id 0 rather than null.
	public Timer() {
		this(0L, "", "", null);
	}
	
	// remainingTime is assigned directly, not through its setter, so elapsedTime and nextPauseTime
	// keep their old values until setRemainingTime runs again.
	public void update(Timer t) {
		this.name = t.name;
		this.description = t.description;
		this.eventName = t.eventName;
		this.currentLevel = t.currentLevel;
		this.remainingTime = t.remainingTime;
		this.registerUntil = t.registerUntil;
		this.activeEntries = t.activeEntries;
		this.totalEntries = t.totalEntries;
		this.reEntry = t.reEntry;
		this.totalChips = t.totalChips;
		this.average = t.average;
		this.prizePoolType = t.prizePoolType;
		// The guaranteed amount is kept only for the guaranteed type; for example, a source of
		// type fixed with 5000 stored here still yields zero.
		this.guaranteedPrizePool = Objects.equals(t.prizePoolType, PrizePoolType.guaranteed) ? t.guaranteedPrizePool : BigDecimal.ZERO;
		this.prizePool = t.prizePool;
		this.buttonAnte = t.buttonAnte;
		this.message = t.message;
		this.ticker = t.ticker;
		this.running = t.running;
	}
	
	// Appends without a duplicate check, then points the purchasable back at this timer unless it
	// already refers to an equal one, that is, one with the same id.
	public void addPurchasable(TimerPurchasable purchasable) {
		this.purchasables.add(purchasable);
		if(purchasable.getTimer() == null || !purchasable.getTimer().equals(this)) {
			purchasable.setTimer(this);
		}
	}
	
	// Removal uses each item's equals; once removed, orphanRemoval lets the persistence layer
	// delete it.
	public void removePurchasable(List<TimerPurchasable> purchasables) {
		for (TimerPurchasable p : purchasables)
			this.purchasables.remove(p);
	}
	
	public void addLevel(TimerLevel level) {
		this.levels.add(level);
		if(level.getTimer() == null || !level.getTimer().equals(this)) {
			level.setTimer(this);
		}
	}
	
	public void removeLevels(List<TimerLevel> levels) {
		for (TimerLevel l : levels)
			this.levels.remove(l);
	}
	
	// Orders by level number; for equal numbers Boolean.compare places the non-pause level before
	// the pause.
	public void sortLevels() {
		this.levels.sort((l1, l2) -> {
			if(l1.getNumber() < l2.getNumber()) {
				return -1;
			} else if(l1.getNumber() > l2.getNumber()) {
				return 1;
			} else {
				return Boolean.compare(l1.isPause(), l2.isPause());
			}
		});
	}
	
	public void setRemainingTime(int remainingTime) {
		// Negative input is clamped to zero before any derived value is computed.
		this.remainingTime = Math.max(remainingTime, 0);
		//Calculate elapsed time
		int levelCount = this.getLevels().size();
		int playedTime = 0;
		// Sums the minutes of the fully played levels, indices 0 to currentLevel-1, skipping null
		// entries; e.g. levels of 20, 20 and 15 minutes with currentLevel 2 give 40 minutes.
		for(int i = 0 ; i < this.currentLevel && i < levelCount; i++) {
			TimerLevel l = this.getLevels().get(i);
			if(l != null) {
				playedTime += l.getMinutes();
			}
		}
		//Now in playedTime we have the levels' duration in minutes, must convert to seconds and add the time played in the current level
		playedTime = playedTime * 60;
		if(this.currentLevel < levelCount) {
			TimerLevel l = this.getLevels().get(this.currentLevel);
			// Continuing the example, 600 seconds left in the 15-minute level adds 900-600=300, so
			// elapsedTime is 2400+300=2700; the clamp stops a remaining time longer than the level
			// from subtracting.
			playedTime += Math.max((l.getMinutes() * 60) - this.remainingTime, 0);
		}
		this.elapsedTime = playedTime;
		//Next pause time
		if(this.currentLevel < levelCount) {
			int minUntilNextPause = 0;
			// Adds minutes of the following non-pause levels and stops at the first pause, or sums
			// to the end if none follows; e.g. 600 seconds left, then a 20-minute level, then a
			// pause gives 600+1200=1800.
			for(int i = this.currentLevel + 1 ; i < levelCount ; i++) {
				TimerLevel l = this.getLevels().get(i);
				if(l != null) {
					if(!l.isPause()) {
						minUntilNextPause += l.getMinutes();
					} else {
						break;
					}
				}
			}
			this.nextPauseTime = this.remainingTime + (minUntilNextPause * 60);
		} else {
			// No current level means no pause is scheduled.
			this.nextPauseTime = null;
		}
	}
	
	@XmlType
	public enum PrizePoolType {
		auto, fixed, guaranteed;
	}

}
