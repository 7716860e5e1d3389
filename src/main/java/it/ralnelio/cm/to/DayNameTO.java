/*
 * A lightweight day reference holding the id, numbering and a display name, created in code
 * through the static factory of.
 */
package it.ralnelio.cm.to;

import it.ralnelio.cm.data.Day;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DayNameTO implements Serializable {
    private static final long serialVersionUID = 439917549449605394L;

    private Long id = 0L;
    private Integer major;
    private Integer minor;
    private String name;

    /**
     * Private, so code outside the class creates instances through of, which sets every field.
     */
    private DayNameTO() {
    }

    public static DayNameTO of(Day day) {
        DayNameTO to = new DayNameTO();
        to.setId(day.getId());
        to.setMajor(day.getMajor());
        to.setMinor(day.getMinor());
        // The name comes from day.codedName() rather than getName(), so it can differ from the
        // plain name carried by DayTO and DayMapTO.
        to.setName(day.codedName());
        return to;
    }

    public Long getId() {
        return id;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getName() {
        return name;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public void setName(String name) {
        this.name = name;
    }
}
