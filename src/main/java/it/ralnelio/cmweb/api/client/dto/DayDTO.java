/*
 * Describes one day of a tournament as a serializable bean: the owning tournament's server id, a
 * major and minor number, a name, a status and three timestamps. Identity is the server id, which
 * the field default and setId keep non-null so equals and hashCode can call methods on it
 * directly. toString instead joins the tournament id and the name for display.
 */
package it.ralnelio.cmweb.api.client.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

/**
 * Contains information about a day (flight) of a tournament.
 *
 */
@XmlRootElement
public class DayDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 rather than null because equals and hashCode call methods on it.
     */
    private Long id = 0L;
    /**
     * Server id of the tournament the day belongs to.
     */
    private long tournament;
    private int major;
    private int minor;
    private String name;
    /**
     * One of scheduled, active or ended.
     */
    private String status;
    private DateTime scheduledTime;
    private DateTime startTime;
    private DateTime endTime;

    /**
     * The id stays at its 0 default, so a day built here has id 0 until setId is called.
     */
    public DayDTO(final long tournament, final int major, final int minor) {
        this.tournament = tournament;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Defaults to tournament 0, major 1 and minor 0.
     */
    public DayDTO() {
        this(0, 1, 0);
    }

    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        // Null maps to 0 so the id field is never null; a server reply with no id yields 0.
        this.id = id == null ? 0L : id;
    }

    public long getTournament() {
        return this.tournament;
    }

    public void setTournament(final long tournament) {
        this.tournament = tournament;
    }

    public int getMajor() {
        return this.major;
    }

    public void setMajor(final int major) {
        this.major = major;
    }

    public int getMinor() {
        return this.minor;
    }

    public void setMinor(final int minor) {
        this.minor = minor;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public DateTime getScheduledTime() {
        return this.scheduledTime;
    }

    public void setScheduledTime(final DateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public DateTime getStartTime() {
        return this.startTime;
    }

    public void setStartTime(final DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getEndTime() {
        return this.endTime;
    }

    public void setEndTime(final DateTime endTime) {
        this.endTime = endTime;
    }

    /**
     * Identity is the id alone.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DayDTO that = (DayDTO) o;

        // Days with id 0 are equal to each other, e.g. new DayDTO(5, 1, 0) and new DayDTO(5, 2, 0)
        // compare equal before either gets an id.
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        // Tournament id and day name, e.g. "12-1B".
        return String.format("%d-%s", this.tournament, this.name);
    }
}
