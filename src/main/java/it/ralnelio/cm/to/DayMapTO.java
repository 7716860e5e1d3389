/*
 * Exposes a day's numbering, name and destination day. JSON carries only the destination's id,
 * while the full destination Day stays reachable through its getter.
 */
package it.ralnelio.cm.to;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.ralnelio.cm.data.Day;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DayMapTO implements Serializable {
    private static final long serialVersionUID = -7624299861412358902L;

    private Long id;
    private int major;
    private int minor;
    private String name;
    /**
     * Hidden from JSON, so only destinationId travels; after deserialization this field is null
     * unless code calls setDestination.
     */
    @JsonIgnore
    private Day destination;
    private Long destinationId;

    public DayMapTO() {
        id = 0L;
    }

    /**
     * When the day has no destination, both destination fields stay null; otherwise they hold the
     * destination Day and its id.
     */
    public DayMapTO(Day day) {
        id = day.getId();
        major = day.getMajor();
        minor = day.getMinor();
        name = day.getName();
        Day dest = day.getDestination();
        if (dest != null) {
            this.destination = dest;
            this.destinationId = day.getDestination().getId();
        }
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

    public Day getDestination() {
        return destination;
    }

    public Long getDestinationId() {
        return destinationId;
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

    /**
     * Also marked ignored, so JSON input cannot set the Day object and must use destinationId
     * instead.
     */
    @JsonIgnore
    public void setDestination(Day destination) {
        this.destination = destination;
    }

    public void setDestinationId(Long destinationId) {
        this.destinationId = destinationId;
    }

}
