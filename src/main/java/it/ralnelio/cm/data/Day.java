package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Identity is the database id only, so days built with the shorter constructors all hold id 0 and
 * compare equal until saved. A tournament may hold each major/minor pair once.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames={"tournament", "major", "minor"}))
@XmlRootElement
@Data
@EqualsAndHashCode(of={"id"})
@ToString(onlyExplicitlyIncluded = true)
public class Day {
    // Minor 1 maps to 'A' and 26 to 'Z'. A minor above 26 makes codedName throw
    // StringIndexOutOfBoundsException.
    private static final String MINOR_DAY_NAMES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int DEFAULT_NUM_TABLES = 1;
    private static final int DEFAULT_TABLE_SIZE = 10;
    
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    private Long id;
    @JsonIgnore
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "REMOTE_ID")
    private Long remoteId;

    @JsonIgnore
    @NotNull
    @Basic(optional = false)
    @Column(name = "LAST_UPDATE")
    private DateTime lastUpdate;

    @JsonIgnore
    @Column(name = "LAST_UPLOAD")
    private DateTime lastUpload;

    @NotNull
    @Min(1)
    @Basic(optional = false)
    @Getter
    @Setter
    private int major;

    // Zero means the day has no sub-day letter in its coded name.
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Getter
    @Setter
    private int minor;

    @Size(min = 1, max = 16)
    private String name;

    @NotNull
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private Status status;

    @Column(name = "SCHED_DATE")
    private DateTime scheduledTime;

    @Column(name = "NOTIFY_TIME")
    private DateTime notificationTime;

    @Column(name = "START_TIME")
    private DateTime startTime;

    @Column(name = "END_TIME")
    private DateTime endTime;

    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(precision = 10, scale = 2)
    private BigDecimal buffet;

    @Min(1)
    @Basic(optional = false)
    @Column(name = "REGISTER_UNTIL")
    private int registerUntil;
    
    @Min(0)
    @Column(name = "RETURN_COUNT")
    private int returnCount;

    @Min(0)
    @Column(name = "LEVEL_MIN")
    private int levelMinutes;

    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "NUM_TABLES")
    private int numTables;

    @Min(1)
    @Basic(optional = false)
    @Column(name = "FIRST_TABLE")
    private int firstTable;

    @Min(2)
    @Basic(optional = false)
    @Column(name = "TABLE_SIZE")
    private int tableSize;

    @Min(0)
    @Column(name = "TL_POINTS")
    private int timelinessPoints;

    @Min(0)
    @Column(name = "TL_LIMIT")
    private int timelinessLimit;

    @NotNull
    @Min(1)
    @Basic(optional = false)
    @Column(name = "CURRENT_LEVEL")
    private int currentLevel;

    // Nullable, unlike currentLevel, so it may be left unset.
    @Min(1)
    @Column(name = "LAST_LEVEL")
    private Integer lastLevel;
    
    @NotNull
    @Min(0)
    @Column(name = "LAST_LEVEL_REMAINING_TIME")
    private int lastLevelRemainingTime;

    @NotNull
    @Basic(optional = false)
    private boolean running;
    
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "REMAINING_TIME")
    private int remainingTime;
    
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(name = "REMAINING_PAUSE_TIME")
    private int remainingPauseTime;
    
    @Column(name = "NEXT_PAUSE_TIME")
    private Integer nextPauseTime;

    @Size(max = 255)
    private String message;

    @Size(max = 255)
    private String ticker;

    @JsonIgnore
    @NotNull
    @JoinColumn(name = "STANDINGS_LAYOUT", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private StandingsLayout standingsLayout;

    @JsonIgnore
    @NotNull
    @JoinColumn(name = "VIEWER_LAYOUT", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private ViewerLayout viewerLayout;

    @JsonIgnore
    @NotNull
    @JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    @ToString.Include
    private Tournament tournament;

    // With orphan removal, taking an expense or reward out of the list deletes its row on flush.
    @OrderBy("pk.type ASC")
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "day1")
    private List<DayExpense> expenses;
    
    @OrderBy("pk.position ASC")
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "day1")
    private List<DayReward> rewards;
    
    // Seats cascade but have no orphan removal, so taking one out of the list does not delete it.
    @JsonIgnore
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "day", fetch = FetchType.LAZY)
    private List<Seat> seats;

    // The day this day's players move on to (V2_6_0); the column is cleared when that day is deleted.
    @JsonIgnore
    @JoinColumn(name = "DESTINATION", referencedColumnName = "ID")
    @ManyToOne
    private Day destination;

    // The days whose players move on to this one.
    @JsonIgnore
    @OneToMany(mappedBy = "destination")
    private List<Day> sources;

    @XmlType(name="DayStatus")
    public static enum Status {scheduled, active, ended} ;

    public Day(Long id, int major, int minor, Status status, int registerUntil,  int levelMinutes, int numTables, int tableSize, int currentLevel, boolean running) {
        this.id = id;
        // Zero keeps the not-null and @Min(0) checks satisfied before the value is assigned
        // elsewhere.
        this.remoteId = 0l;
        // Set here because the column is not-null, so a new day passes validation.
        this.lastUpdate = DateTime.now();
        this.major = major;
        this.minor = minor;
        this.status = status;
        // Starts at zero rather than null to meet the @NotNull check.
        this.buffet = BigDecimal.ZERO;
        this.registerUntil = registerUntil;
        this.returnCount = 0;
        this.levelMinutes = levelMinutes;
        this.numTables = numTables;
        // Table numbering starts at 1 unless it is changed later.
        this.firstTable = 1;
        this.tableSize = tableSize;
        this.timelinessPoints = 0;
        this.timelinessLimit = 0;
        this.currentLevel = currentLevel;
        this.running = running;
        this.expenses = new ArrayList<>();
        this.rewards = new ArrayList<> ();
        this.seats = new ArrayList<> ();
        this.sources = new ArrayList<> ();
    }
    
    // Defaults are scheduled status, registration until level 1, zero level minutes and not
    // running.
    public Day(int major, int minor, int numTables, int tableSize, int currentLevel) {
        this(0l, major, minor, Status.scheduled, 1, 0, numTables, tableSize, currentLevel, false);
    }
    
    public Day(int major, int minor) {
        this(0l, major, minor, Status.scheduled, 1, 0, DEFAULT_NUM_TABLES, DEFAULT_TABLE_SIZE, 1, false);
    }

    // The major number starts at 1 because @Min(1) rejects 0.
    public Day(Long id) {
        this(id, 1, 0, Status.scheduled, 1, 0, DEFAULT_NUM_TABLES, DEFAULT_TABLE_SIZE, 1, false);
    }
    
    public Day() {
        this(0l, 1, 0, Status.scheduled, 1, 0, DEFAULT_NUM_TABLES, DEFAULT_TABLE_SIZE, 1, false);
    }

    /**
     * Explicit name if set, otherwise the major number followed by a letter for the minor (e.g. "3", "3B").
     */
    @ToString.Include
    public String codedName() {
        // An empty name counts as unset, the same as null.
        if (!Strings.isNullOrEmpty(name)) {
            return name;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(major);
            if (minor > 0) {
                sb.append(MINOR_DAY_NAMES.charAt(minor-1));
            }
            return sb.toString();
        }
    }
    
    /**
     * Points this day at another destination, or none, and keeps the sources of the old and the
     * new destination in step.
     */
    public void moveDestination(Day dest) {
        if (destination != null) {
            destination.getSources().remove(this);
        }
        destination = dest;
        if (dest != null) {
            dest.getSources().add(this);
        }
    }

    /**
     * Minutes of play of the level on this day: the day's own level length when set, otherwise
     * the level's.
     */
    public int calcMinutes(Level level) {
        return levelMinutes > 0 ? levelMinutes : level.getMinutes();
    }

    /**
     * Sets the clocks for the current level from the tournament levels, in play order: the play
     * time, the break after it and the seconds until the next break starts (counted to the end
     * of the levels when none follows). With pause the play time is over and the break runs. reset
     * marks a day that opens or whose levels changed; the clocks are rebuilt from the levels
     * either way. A current level missing from the list stops the clocks.
     */
    public void updateTimings(List<Level> levels, boolean pause, boolean reset) {
        int i = 0;
        while (i < levels.size() && (levels.get(i) == null || levels.get(i).getPk().getNumber() != currentLevel)) {
            i++;
        }
        if (i == levels.size()) {
            remainingTime = 0;
            remainingPauseTime = 0;
            nextPauseTime = null;
            return;
        }
        Level current = levels.get(i);
        remainingTime = pause ? 0 : calcMinutes(current) * 60;
        remainingPauseTime = current.getBreakMinutes() * 60;
        int seconds = pause ? remainingPauseTime : remainingTime;
        // While a level with a break is played, the next break starts when the level ends.
        if (pause || current.getBreakMinutes() <= 0) {
            for (int j = i + 1; j < levels.size(); j++) {
                Level l = levels.get(j);
                if (l != null) {
                    seconds += calcMinutes(l) * 60;
                    if (l.getBreakMinutes() > 0) {
                        break;
                    }
                }
            }
        }
        nextPauseTime = seconds;
    }

    public void addExpense(DayExpense expense) {
        expenses.add(expense);
        // Only points the back reference at this day when it differs. Because equality uses ids, a
        // different instance with the same id is left in place.
        if (expense.getDay1() == null || !expense.getDay1().equals(this) ) {
            expense.setDay1(this);
        }
    }
    
    public void addReward(DayReward reward) {
        rewards.add(reward);
        if (reward.getDay1() == null || !reward.getDay1().equals(this) ) {
            reward.setDay1(this);
        }
    }


}
