/*
 * Carries one day of a tournament with its timing, table setup, layouts, expenses, rewards and
 * optional remote publication data, in a serializable form. The Day constructor flattens the
 * entity: layouts and the destination become ids, child expenses and rewards become ExpenseTO and
 * RewardTO lists, and network data is built only when the day has a positive remote id. getEntity
 * rebuilds a new Day from these fields and links each converted expense and reward to that Day.
 * The destination, tournament name, hide flag and network data are not written back.
 */
package it.ralnelio.cm.to;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.DayExpense;
import it.ralnelio.cm.data.DayReward;
import it.ralnelio.cm.data.StandingsLayout;
import it.ralnelio.cm.data.ViewerLayout;
import it.ralnelio.cm.platform.AppContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement
public class DayTO implements Serializable {
    /**
     * Keep this value fixed so serialized instances stay readable by this class.
     */
    private static final long serialVersionUID = -4600076795231985886L;

    private Long id;
    private int major;
    private int minor;
    private String name;
    private String tournamentName;
    /**
     * Day.Status is the entity's own enum, and it is copied as it is in both directions.
     */
    private Day.Status status;
    private DateTime scheduledTime;
    private DateTime notificationTime;
    private DateTime startTime;
    private DateTime endTime;
    private BigDecimal buffet;
    private int registerUntil;
    private int returnCount;
    private int levelMinutes;
    private int numTables;
    private int firstTable;
    private int tableSize;
    private int timelinessPoints;
    private int timelinessLimit;
    /**
     * Primitive longs, so a TO from the no-arg constructor holds 0 in both, and getEntity then
     * attaches layout objects with id 0.
     */
    private long viewerLayoutId;
    private long standingsLayoutId;
    /**
     * Read from the viewer layout rather than from the Day, and getEntity does not write it back.
     */
    private boolean hideReEntries;
    /**
     * Null when the day has no destination; getEntity does not restore the destination from it.
     */
    private Long destinationId;
    private List<ExpenseTO> expenses;
    private List<RewardTO> rewards;
    /**
     * Null unless the source Day had a remote id above 0.
     */
    private NetworkDataTO networkData;

    /**
     * Empty TO for deserialization: id starts at 0, and the lists and networkData stay null.
     * getEntity tolerates the null lists.
     */
    public DayTO() {
        id = 0L;
    }

    /**
     * Dereferences the standings layout, viewer layout, expense and reward collections and the
     * tournament without null checks, so all of them must be present on the Day. Only the
     * destination and the remote id may be absent.
     */
    public DayTO(Day day) {
        id = day.getId();
        major = day.getMajor();
        minor = day.getMinor();
        name = day.getName();
        status = day.getStatus();
        scheduledTime = day.getScheduledTime();
        notificationTime = day.getNotificationTime();
        startTime = day.getStartTime();
        endTime = day.getEndTime();
        buffet = day.getBuffet();
        registerUntil = day.getRegisterUntil();
        returnCount = day.getReturnCount();
        levelMinutes = day.getLevelMinutes();
        numTables = day.getNumTables();
        firstTable = day.getFirstTable();
        tableSize = day.getTableSize();
        timelinessPoints = day.getTimelinessPoints();
        timelinessLimit = day.getTimelinessLimit();
        standingsLayoutId = day.getStandingsLayout().getId();
        ViewerLayout viewerLayout = day.getViewerLayout();
        viewerLayoutId = viewerLayout.getId();
        hideReEntries = viewerLayout.isHideReEntries();
        Day dest = day.getDestination();
        if (dest != null) {
            destinationId = day.getDestination().getId();
        }
        // The capacity is the source size plus one. Null entries in the collection are skipped, so
        // a collection of 3 with one null gives a list of 2.
        expenses = new ArrayList<>(day.getExpenses().size()+1);
        for (DayExpense e : day.getExpenses()) {
            if (e != null) {
                expenses.add(new ExpenseTO(e));
            }
        }
        rewards = new ArrayList<>(day.getRewards().size()+1);
        for (DayReward r : day.getRewards()) {
            if (r != null) {
                rewards.add(new RewardTO(r));
            }
        }
       // Both checks are needed: the null test avoids unboxing a missing id, and the > 0 test
       // treats 0 or negative ids like a missing one, leaving networkData null.
       if (day.getRemoteId() != null && day.getRemoteId() > 0) {
          networkData = new NetworkDataTO(day.getRemoteId(), null,
                  day.getLastUpload());
          // The side URL is the remote schema and host plus /embed/d/ and the remote id, so id 7
          // gives the path /embed/d/7.
          networkData
                  .setSideUrl(AppContext.getRemoteURL().getSchemaAndHost() +
                                      String.format("/embed/d/%d",
                                                    day.getRemoteId()));
        }
        // A Day without a tournament throws NullPointerException here, after all other fields are
        // already filled.
        tournamentName = day.getTournament().getName();
    }

    /**
     * Produces a new Day on each call; the annotation stops Jackson from treating this getter as
     * an entity property in the output.
     */
    @JsonIgnore
    public Day getEntity() {
        Day day = new Day();
        day.setId(id);
        day.setMajor(major);
        day.setMinor(minor);
        day.setName(name);
        day.setStatus(status);
        day.setScheduledTime(scheduledTime);
        day.setNotificationTime(notificationTime);
        day.setStartTime(startTime);
        day.setEndTime(endTime);
        day.setBuffet(buffet);
        day.setRegisterUntil(registerUntil);
        day.setReturnCount(returnCount);
        day.setLevelMinutes(levelMinutes);
        day.setNumTables(numTables);
        day.setFirstTable(firstTable);
        day.setTableSize(tableSize);
        day.setTimelinessPoints(timelinessPoints);
        day.setTimelinessLimit(timelinessLimit);
        // Layouts are rebuilt as new objects that hold only their ids, so they carry no other
        // layout data.
        day.setStandingsLayout(new StandingsLayout(standingsLayoutId));
        day.setViewerLayout(new ViewerLayout(viewerLayoutId));
        // Null lists are skipped, but the add calls need day.getExpenses() and day.getRewards() to
        // return a modifiable collection on a fresh Day.
        if (expenses != null) {
            for (ExpenseTO e : expenses) {
                day.getExpenses().add(e.toDayExpense(day));
            }
        }
        if (rewards != null) {
            for (RewardTO r : rewards) {
                day.getRewards().add(r.toDayReward(day));
            }
        }
        return day;
    }

    public Long getId() {
        return id;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getName() {
        return name;
    }

    public String getTournamentName() {
        return tournamentName;
    }

    public Day.Status getStatus() {
        return status;
    }

    public DateTime getScheduledTime() {
        return scheduledTime;
    }

    public DateTime getNotificationTime() {
        return notificationTime;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public BigDecimal getBuffet() {
        return buffet;
    }

    public int getRegisterUntil() {
        return registerUntil;
    }

    public int getReturnCount() {
        return returnCount;
    }

    public int getLevelMinutes() {
        return levelMinutes;
    }

    public int getNumTables() {
        return numTables;
    }

    public int getFirstTable() {
        return firstTable;
    }

    public int getTableSize() {
        return tableSize;
    }

    public int getTimelinessPoints() {
        return timelinessPoints;
    }

    public int getTimelinessLimit() {
        return timelinessLimit;
    }

    public long getViewerLayoutId() {
        return viewerLayoutId;
    }

    public long getStandingsLayoutId() {
        return standingsLayoutId;
    }

    public boolean isHideReEntries() {
        return hideReEntries;
    }

    public Long getDestinationId() {
        return destinationId;
    }

    /**
     * Returns the list itself, not a copy, so changes the caller makes alter what getEntity later
     * converts.
     */
    public List<ExpenseTO> getExpenses() {
        return expenses;
    }

    public List<RewardTO> getRewards() {
        return rewards;
    }

    public NetworkDataTO getNetworkData() {
        return networkData;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTournamentName(String tournamentName) {
        this.tournamentName = tournamentName;
    }

    public void setStatus(Day.Status status) {
        this.status = status;
    }

    public void setScheduledTime(DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public void setNotificationTime(DateTime notificationTime) {
        this.notificationTime = notificationTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public void setBuffet(BigDecimal buffet) {
        this.buffet = buffet;
    }

    public void setRegisterUntil(int registerUntil) {
        this.registerUntil = registerUntil;
    }

    public void setReturnCount(int returnCount) {
        this.returnCount = returnCount;
    }

    public void setLevelMinutes(int levelMinutes) {
        this.levelMinutes = levelMinutes;
    }

    public void setNumTables(int numTables) {
        this.numTables = numTables;
    }

    public void setFirstTable(int firstTable) {
        this.firstTable = firstTable;
    }

    public void setTableSize(int tableSize) {
        this.tableSize = tableSize;
    }

    public void setTimelinessPoints(int timelinessPoints) {
        this.timelinessPoints = timelinessPoints;
    }

    public void setTimelinessLimit(int timelinessLimit) {
        this.timelinessLimit = timelinessLimit;
    }

    public void setViewerLayoutId(long viewerLayoutId) {
        this.viewerLayoutId = viewerLayoutId;
    }

    public void setStandingsLayoutId(long standingsLayoutId) {
        this.standingsLayoutId = standingsLayoutId;
    }

    public void setHideReEntries(boolean hideReEntries) {
        this.hideReEntries = hideReEntries;
    }

    public void setDestinationId(Long destinationId) {
        this.destinationId = destinationId;
    }

    public void setExpenses(List<ExpenseTO> expenses) {
        this.expenses = expenses;
    }

    public void setRewards(List<RewardTO> rewards) {
        this.rewards = rewards;
    }

    /**
     * Overrides the value built by the constructor; getEntity never reads it.
     */
    public void setNetworkData(NetworkDataTO networkData) {
        this.networkData = networkData;
    }

}
