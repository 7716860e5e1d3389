/*
 * Persistent tournament clock: timing, entries, chips, prize pool and on-screen text, plus its
 * viewer layout, purchasables and levels. The constructors fill defaults that satisfy the
 * validation bounds. update copies scalar state from another instance but leaves id, layout and
 * both collections alone. addPurchasable and addLevel keep both sides of each association in step.
 * setRemainingTime derives elapsedTime and nextPauseTime from the level list, so currentLevel and
 * levels must already be in place when it is called.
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

@Getter
@Setter
@Entity
@XmlRootElement
@ToString(of="name")
@EqualsAndHashCode(of="id")
public class Timer {
	
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	@Basic(optional = false)
    private Long id;
    
    @NotNull @Size(min=3, max=255)
    @Basic(optional = false)
    private String name;

    @Size(max=512)
    private String description;

    @NotNull @Size(min=3, max=64)
    @Column(name="EVENT_NAME")
    @Basic(optional = false)
    private String eventName;

    /**
     * Used by setRemainingTime as a zero-based position in levels, not as a level's number field.
     */
    @Column(name="CURRENT_LEVEL")
    private int currentLevel;

    @NotNull @Min(0L) 
    @Column(name="REMAINING_TIME")
    @Basic(optional = false)
    private int remainingTime;

    @NotNull @Min(0L)
    @Column(name="ELAPSED_TIME")
    @Basic(optional = false)
    private int elapsedTime;

    /**
     * Nullable: setRemainingTime sets it to null once currentLevel is past the last level.
     */
    @Column(name="NEXT_PAUSE_TIME")
    private Integer nextPauseTime;

    /**
     * Validated to be at least 1, which is why the constructor starts it at 1 rather than 0.
     */
    @Min(1L)
    @Column(name="REGISTER_UNTIL")
    @Basic(optional = false)
    private int registerUntil;

    @NotNull @Min(0L)
    @Column(name="ACTIVE_ENTRIES")
    @Basic(optional = false)
    private int activeEntries;

    @NotNull @Min(0L)
    @Column(name="TOTAL_ENTRIES")
    @Basic(optional = false)
    private int totalEntries;

    @NotNull @Min(0L)
    @Column(name="REENTRY")
    @Basic(optional = false)
    private int reEntry;

    @NotNull @Min(0L)
    @Column(name="TOTAL_CHIPS")
    @Basic(optional = false)
    private int totalChips;

    @NotNull @Min(0L)
    @Basic(optional = false)
    private int average;

    @NotNull 
    @Column(name="PRIZE_POOL_TYPE")
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private PrizePoolType prizePoolType;

    /**
     * Only kept non-zero by update when the type is guaranteed; two decimal places, ten digits in
     * all.
     */
    @NotNull @Min(0L)
    @Column(name="PRIZE_POOL_GTD", precision=10, scale=2)
    @Basic(optional = false)
    private BigDecimal guaranteedPrizePool;

    @NotNull @Min(0L)
    @Column(name="PRIZE_POOL", precision=10, scale=2)
    @Basic(optional = false)
    private BigDecimal prizePool;
    @Size(max=255)
    private String message;

    @Size(max=255)
    private String ticker;

    @NotNull 
    @Column(name="BUTTON_ANTE")
    @Basic(optional = false)
    private boolean buttonAnte;

    @NotNull 
    @Basic(optional = false)
    private boolean running;

    /**
     * Required by the mapping, yet the short constructors pass null, so it must be set before
     * persisting.
     */
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "VIEWER_LAYOUT", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private ViewerLayout viewerLayout;
    
    @OrderBy("amount DESC, fee DESC, points DESC")
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "timer")
    private List<TimerPurchasable> purchasables;
    
    @JsonIgnore
    @OrderBy("number ASC, pause ASC")
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "timer")
    private List<TimerLevel> levels;
    
    public Timer(Long id, String name, String eventName, ViewerLayout viewerLayout) {
    	this.id = id;
    	this.name=name;
    	this.eventName= eventName;
    	this.remainingTime=0;
    	this.registerUntil=1;
    	this.activeEntries=0;
    	this.totalEntries=0;
    	this.reEntry=0;
    	this.totalChips=0;
    	this.average=0;
    	this.prizePoolType = PrizePoolType.auto;
    	this.guaranteedPrizePool = BigDecimal.ZERO;
    	this.prizePool = BigDecimal.ZERO;
    	this.buttonAnte = false; 
    	this.running = false;
    	this.viewerLayout = viewerLayout;
    	this.purchasables = new ArrayList<TimerPurchasable>();
    	this.levels = new ArrayList<TimerLevel>();
    	
    }
    
    public Timer(Long id) {
    	this(id, "", "", null);
    }
    
    public Timer() {
    	this(0L,"", "", null);
    }
    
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
    	// Any other prize pool type discards the incoming guaranteed amount and stores zero.
    	this.guaranteedPrizePool = Objects.equals(t.prizePoolType,PrizePoolType.guaranteed) ? t.guaranteedPrizePool : BigDecimal.ZERO;
    	this.prizePool = t.prizePool;
    	this.buttonAnte = t.buttonAnte; 
    	this.message = t.message;
    	this.ticker = t.ticker;
    	this.running = t.running;
    }
    
    public void addPurchasable(TimerPurchasable purchasable) {
    	purchasables.add(purchasable);
    	// Skips the setter when the item already points to an equal timer, meaning one with the
    	// same id.
    	if(purchasable.getTimer()==null || !purchasable.getTimer().equals(this)) {
    		purchasable.setTimer(this);
    	}
    }
    
    /**
     * List.remove matches by equals; because orphanRemoval is set, removed items are deleted when
     * the change is flushed.
     */
    public void removePurchasable(List<TimerPurchasable> purchasables) {
        for(TimerPurchasable p: purchasables) {
            this.purchasables.remove(p);
        }
    }
    
   
    public void addLevel(TimerLevel level) {
    	levels.add(level);
    	if(level.getTimer()==null || !level.getTimer().equals(this)) {
    		level.setTimer(this);
    	}
    }
    
    public void removeLevels(List<TimerLevel> levels) {
        for(TimerLevel l: levels) {
            this.levels.remove(l);
        }
    }
    
    // Also recomputes the elapsed time and the seconds left until the next pause level.
    public void setRemainingTime(int remainingTime) {
    	// Negative input is clamped to 0 before anything is derived from it.
    	this.remainingTime = Math.max(remainingTime, 0);
        int playedTime = 0;
        // Sums the full minutes of every level before the current index; null entries count as 0.
        for(int i=0; i<Math.min(currentLevel, getLevels().size()); i++) {
            TimerLevel l = getLevels().get(i);
            if(l!=null) {
                playedTime += l.getMinutes();
            }
        }
        playedTime*=60;
        if(currentLevel < getLevels().size()) {
        	TimerLevel l = getLevels().get(currentLevel);
        	// Adds the part of the current level already played, never negative. Example: levels
        	// [20, 20, pause 10, 20], currentLevel 1, remainingTime 300 gives 1200 + (1200 - 300)
        	// = 2100 seconds.
        	playedTime += Math.max(l.getMinutes()*60-this.remainingTime, 0);
        }
        elapsedTime = playedTime;
        if(currentLevel < getLevels().size()) {
            int minUntilNextPause = 0;
            // Adds the minutes of the following non-pause levels and stops at the first pause.
            // With the example above, index 2 is a pause, so nextPauseTime = 300. At currentLevel
            // 0 with 600 left, it is 600 + 20*60 = 1800.
            for(int i=currentLevel+1; i<getLevels().size(); i++) {
                TimerLevel l = getLevels().get(i);
                if(l!=null) {
                    if(l.isPause()) {
                        break;
                    }
                    else {
                        minUntilNextPause += l.getMinutes();
                    }
                }
            }
            nextPauseTime = this.remainingTime + minUntilNextPause * 60;
        }
        else {
            nextPauseTime = null;
        }
    }
    
    @XmlType
    public static enum PrizePoolType {
        /**
         * Stored by constant name, so renaming a constant changes the persisted values.
         */
        auto,
        fixed, 
        guaranteed
    }


}
