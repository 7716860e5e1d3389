/*
 * Holds a performance at a single tournament as exchanged with the REST API: time, table and
 * position, points with their last update time, and counts of add-ons, rebuys, double chances and
 * knockouts. It also holds the knockout token amount, end level data and the linked
 * PlayerPerformanceDTO rows. The server id alone defines identity; localId is kept separately and
 * plays no part in equals or hashCode. The constructors set counters to zero, flags to false and
 * the token to zero, while the nullable Integer and DateTime fields start null.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * Defines the performance of a player at a single tournament.
 *
 */
@XmlRootElement
@SuppressWarnings("MagicNumber")
public class PerformanceDTO implements Serializable {

    /**
     * Java serialization checks this value, so an instance written with a different value cannot
     * be read back.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Holds 0 until a server id is set, so equals, hashCode and toString can use it without a null
     * check.
     */
    private Long id = 0L;
    private DateTime time;
    private boolean hidden;
    /**
     * Table, position, initial points and end level are boxed so they can stay null, unlike the
     * int counters, which default to 0.
     */
    private Integer table;
    private Integer position;
    private Integer initialPoints;
    private int points;
    private DateTime lastPointsUpdate;
    private int addOn;
    private int rebuy;
    private int doubleChance;
    private int knockouts;
    private BigDecimal knockoutToken;
    private boolean timeliness;
    private boolean reEntry;
    private Integer endLevel;
    private int endLevelSeconds;
    private DateTime endTime;
    private List<PlayerPerformanceDTO> playerPerformances;

    // Client-side ID of the performance.
    private Long localId;

    /**
     * Takes only the time and the gained points; initial points stay null, counters and flags
     * start at zero or false, and the player list starts empty and mutable.
     */
    public PerformanceDTO(final DateTime time,
                          final int points) {
        this.time = time;
        this.hidden = false;
        this.points = points;
        this.addOn = 0;
        this.rebuy = 0;
        this.doubleChance = 0;
        this.knockouts = 0;
        this.knockoutToken = BigDecimal.ZERO;
        this.timeliness = false;
        this.reEntry = false;
        this.endLevelSeconds = 0;
        this.playerPerformances = new ArrayList<>();
    }

    public PerformanceDTO() {
        // Uses a null time and zero points, leaving every other field at the defaults from the
        // main constructor.
        this(null, 0);
    }

    public Long getId() {
        return this.id;
    }

    /**
     * The unique id.
     *
     * @param id Long id
     */
    public void setId(final Long id) {
        // Maps null to 0, matching the field's initial value.
        this.id = id == null ? 0L : id;
    }

    public DateTime getTime() {
        return this.time;
    }

    /**
     * Date/time of the performance.
     *
     * @param time {@link DateTime}
     */
    public void setTime(final DateTime time) {
        this.time = time;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * Whether the performance is hidden.
     *
     * @param hidden true if hidden
     */
    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public Integer getTable() {
        return this.table;
    }

    public void setTable(final Integer table) {
        this.table = table;
    }

    public Integer getPosition() {
        return this.position;
    }

    public void setPosition(final Integer position) {
        this.position = position;
    }

    public Integer getInitialPoints() {
        return this.initialPoints;
    }

    /**
     * Initial points.
     *
     * @param initialPoints Integer initialPoints
     */
    public void setInitialPoints(final Integer initialPoints) {
        this.initialPoints = initialPoints;
    }

    public int getPoints() {
        return this.points;
    }

    /**
     * Points gained.
     *
     * @param points int points
     */
    public void setPoints(final int points) {
        this.points = points;
    }

    public DateTime getLastPointsUpdate() {
        return this.lastPointsUpdate;
    }

    /**
     * Date/time of the last points update.
     *
     * @param lastPointsUpdate {@link DateTime}
     */
    public void setLastPointsUpdate(final DateTime lastPointsUpdate) {
        this.lastPointsUpdate = lastPointsUpdate;
    }

    public int getAddOn() {
        return this.addOn;
    }

    public void setAddOn(final int addOn) {
        this.addOn = addOn;
    }

    public int getRebuy() {
        return this.rebuy;
    }

    public void setRebuy(final int rebuy) {
        this.rebuy = rebuy;
    }

    public int getDoubleChance() {
        return this.doubleChance;
    }

    public void setDoubleChance(final int doubleChance) {
        this.doubleChance = doubleChance;
    }

    public int getKnockouts() {
        return this.knockouts;
    }

    /**
     * Number of knockouts won.
     *
     * @param knockouts int knockouts
     */
    public void setKnockouts(final int knockouts) {
        this.knockouts = knockouts;
    }

    public BigDecimal getKnockoutToken() {
        return this.knockoutToken;
    }

    /**
     * Token(s) won for knockouts.
     *
     * @param knockoutToken {@link BigDecimal}
     */
    public void setKnockoutToken(final BigDecimal knockoutToken) {
        this.knockoutToken = knockoutToken;
    }

    public Integer getEndLevel() {
        return this.endLevel;
    }

    public void setEndLevel(final Integer endLevel) {
        this.endLevel = endLevel;
    }

    public int getEndLevelSeconds() {
        return this.endLevelSeconds;
    }

    public void setEndLevelSeconds(final int endLevelSeconds) {
        this.endLevelSeconds = endLevelSeconds;
    }

    public DateTime getEndTime() {
        return this.endTime;
    }

    public void setEndTime(final DateTime endTime) {
        this.endTime = endTime;
    }

    public boolean isTimeliness() {
        return this.timeliness;
    }

    public void setTimeliness(final boolean timeliness) {
        this.timeliness = timeliness;
    }

    public boolean isReEntry() {
        return this.reEntry;
    }

    public void setReEntry(final boolean reEntry) {
        this.reEntry = reEntry;
    }

    public List<PlayerPerformanceDTO> getPlayerPerformances() {
        // Returns the live list, so changes made by the caller alter this DTO directly.
        return this.playerPerformances;
    }

    public void setPlayerPerformances(final List<PlayerPerformanceDTO> playerPerformances) {
        this.playerPerformances = playerPerformances;
    }

    public Long getLocalId() {
        return this.localId;
    }

    public void setLocalId(final Long localId) {
        // Kept apart from id and not used by equals or hashCode.
        this.localId = localId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PerformanceDTO that = (PerformanceDTO) o;

        // Two unsaved performances both have id 0, so they compare equal whatever their other
        // fields hold.
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the id, for example "0" for an unsaved performance.
        return this.id.toString();
    }
}
