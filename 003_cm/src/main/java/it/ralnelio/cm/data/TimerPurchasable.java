/*
 * JPA entity for table TIMER_ITEM that holds one purchasable entry of a timer: its type, amount
 * and fee with two decimal places, points, an optional level range, an alert flag and a count.
 * Each row links to one Timer through the TIMER column. Equality and hash code use only id, and
 * toString prints only type.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Entity for Purchasable inside a timer
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "TIMER_ITEM")
@XmlRootElement
@ToString(of = "type")
@EqualsAndHashCode(of = "id")
public class TimerPurchasable {
    /**
     * Filled in by the database identity column on insert, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    private Long id;
    @NotNull
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private PurchasableType type;
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(precision = 10, scale = 2)
    private BigDecimal amount;
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(precision = 10, scale = 2)
    private BigDecimal fee;
    @Min(0)
    @Basic(optional = false)
    private int points;
    /**
     * Optional bound stored in START_LVL; null means no lower level.
     */
    @Min(1)
    @Column(name = "START_LVL")
    private Integer lowerLimit;
    /**
     * Optional bound stored in END_LVL; null means no upper level.
     */
    @Min(1)
    @Column(name = "END_LVL")
    private Integer upperLimit;
    @Basic(optional = false)
    @Column(name = "ALERT")
    private boolean alert;
    @NotNull
    @Min(0)
    @Basic(optional = false)
    private int num;
    /**
     * Ignored for JSON on both the field and its generated setter, so the timer is neither written
     * nor read through JSON.
     */
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "TIMER", referencedColumnName = "ID")
    @ManyToOne
    @Setter(onMethod_ = @JsonIgnore)
    private Timer timer;

    public TimerPurchasable(Timer timer,
                            PurchasableType type,
                            BigDecimal amount,
                            BigDecimal fee,
                            int points,
                            Integer lowerLimit,
                            Integer upperLimit,
                            boolean alert,
                            int num) {
        this.type = type;
        this.amount = amount;
        this.fee = fee;
        this.points = points;
        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.alert = alert;
        this.num = num;
        this.timer = timer;
    }

    public TimerPurchasable(Timer timer,
                            PurchasableType type,
                            BigDecimal amount,
                            BigDecimal fee,
                            int points) {
        // Fills the remaining fields with no level bounds, alert off and num 0.
        this(timer, type, amount, fee, points, null, null, false, 0);
    }

    /**
     * True when points is zero or negative, for example 0 gives true and 5 gives false.
     */
    @JsonIgnore
    public boolean useAverage() {
        return this.points <= 0;
    }
}
