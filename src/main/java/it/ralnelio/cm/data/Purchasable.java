/*
 * JPA entity, stored in table ITEM, for an item a tournament offers for purchase: its type,
 * amount, fee, points, a count limit, optional level bounds and an alert flag. Lombok generates
 * the accessors, and the entity must belong to a Tournament. Its days and preconditions are child
 * rows saved and deleted along with it.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code use only the generated id. The text form shows only the type, so the
 * tournament and child collections stay out of it.
 */
@XmlRootElement
@Entity
@Table(name = "ITEM")
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = "type")
public class Purchasable {

    /**
     * The database identity column assigns this, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Basic(optional = false)
    @NotNull
    private PurchasableType type;
    
    @Basic(optional = false)
    @Column(precision = 10, scale = 2)
    @Min(0)
    @NotNull
    private BigDecimal amount;
    
    @Basic(optional = false)
    @Column(precision = 10, scale = 2)
    @Min(0)
    @NotNull
    private BigDecimal fee;
    
    /**
     * A value of 0 makes useAverage return true.
     */
    @Basic(optional = false)
    @Min(0)
    private int points;

    @Column(name = "N_MAX")
    @Min(0)
    private int max;

    /**
     * These bounds are nullable Integers, null when no level bound applies and at least 1 when
     * set.
     */
    @Column(name = "START_LVL")
    @Min(1)
    private Integer lowerLimit;

    @Column(name = "END_LVL")
    @Min(1)
    private Integer upperLimit;

    @Basic(optional = false)
    private boolean alert;

    /**
     * Lombok's setter is suppressed in favour of the explicit setTournament below, and the owner
     * is left out of JSON.
     */
    @JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    @NotNull
    @Setter(AccessLevel.NONE)
    @JsonIgnore
    private Tournament tournament;

    /**
     * With orphanRemoval, removing a day from this list deletes its row. The purchasable field on
     * PurchasableDay holds the foreign key.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "purchasable", orphanRemoval = true)
    private List<PurchasableDay> days;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "constrained", orphanRemoval = true)
    private List<PurchasableConstraint> preconditions;
    
    static final long serialVersionUID = -8164295616491681103L;
    
    @JsonIgnore
    public boolean useAverage() {
        return this.points == 0;
    }
    
    @JsonIgnore
    public void setTournament(Tournament tournament){
        this.tournament = tournament;
    }
    
    public Purchasable(
            Tournament tournament,
            PurchasableType type, 
            BigDecimal amount,
            BigDecimal fee, 
            int points, 
            int max, 
            Integer lowerLimit, 
            Integer upperLimit, 
            boolean alert) {
        
        this.type = type;
        this.amount = amount;
        this.fee = fee;
        this.points = points;
        this.max = max;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.alert = alert;
        this.tournament = tournament;
        this.days  = new ArrayList<>();
        this.preconditions  = new ArrayList<>();
    }

    /**
     * Defaults max to 0, both level bounds to null and alert to false.
     */
    public Purchasable(
            Tournament tournament,
            PurchasableType type, 
            BigDecimal amount,
            BigDecimal fee, 
            int points) {
        
        this(tournament, type, amount, fee, points, 0, null, null, false);
    }

    /**
     * JPA needs this no-argument constructor. It still creates empty days and preconditions lists.
     */
    public Purchasable() {
        this(null, null, null, null, 0, 0, null, null, false);
    }

}
