/*
 * Serializable JAXB root element carrying a league's id, name, team flag and provision amount. The
 * empty constructor sets id to 0 and leaves the rest null. The full one boxes its primitives, so
 * id and teamEnabled are then never null.
 */
package it.ralnelio.cm.to;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LeagueProvisionTO implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Boolean teamEnabled;
    private BigDecimal provisionAmount;

    public LeagueProvisionTO() {
        this.id = 0L;
    }

    public LeagueProvisionTO(long id, String name, boolean teamEnabled, BigDecimal provisionAmount) {
        this.id = id;
        this.name = name;
        this.teamEnabled = teamEnabled;
        this.provisionAmount = provisionAmount;
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the Boolean wrapper, which is null after the empty constructor unless setTeamEnabled
     * was called; a caller that unboxes it then gets an exception.
     */
    public Boolean isTeamEnabled() {
        return teamEnabled;
    }
    public void setTeamEnabled(Boolean teamEnabled) {
        this.teamEnabled = teamEnabled;
    }

    public BigDecimal getProvisionAmount() {
        return provisionAmount;
    }
    public void setProvisionAmount(BigDecimal provisionAmount) {
        this.provisionAmount = provisionAmount;
    }
}
