/*
 * A persistent jackpot whose running value moves up or down by a fixed pay amount. The
 * constructors fill every required field with defaults: status active, both values zero, last
 * update set to now. increment and decrement change the value and refresh the timestamp, and
 * copyToMinimal builds a trimmed copy for lighter output.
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
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Equality and hash code use only id, so two unsaved jackpots that both hold the default id 0
 * compare equal.
 */
@Entity
@XmlRootElement
@Data
@ToString(of = {"name"})
@EqualsAndHashCode(of = {"id"})
public class Jackpot {
    static final long serialVersionUID = -1588028139528727111L;

    @XmlType(name = "JackpotStatus")
    public enum Status {
        active,
        ended;
    }

    // Status, currentValue, valueToPay and lastUpdate are set here so a new instance already meets
    // their NotNull constraints.
    public Jackpot(Long id, final String name) {
        this.id = id;
        this.lastUpdate = DateTime.now();
        this.name = name;
        this.status = Status.active;
        this.currentValue = BigDecimal.ZERO;
        this.valueToPay = BigDecimal.ZERO;
    }

    public Jackpot(final String name) {
        this(0L, name);
    }

    public Jackpot() {
        this(0L, null);
    }

    /**
     * Copy a Jackpot object only with informations that is minimun required.
     *
     * @return A minimal Jackpot.
     */
    @JsonIgnore
    public Jackpot copyToMinimal() {
        // The constructor defaults are overwritten next, so the copy carries only id, name and
        // valueToPay; its currentValue is null, so increment or decrement on the copy would throw
        // NullPointerException.
        final Jackpot tmp = new Jackpot();
        tmp.setId(this.id);
        tmp.setName(this.name);
        tmp.setDescription(null);
        tmp.setStatus(null);
        tmp.setCurrentValue(null);
        tmp.setValueToPay(this.valueToPay);

        return tmp;
    }

    /**
     * Increment the jackpot value updating current value.
     *
     * @return Updated jackpot
     */
    @JsonIgnore
    public Jackpot increment() {
        // For example, currentValue 10.00 with valueToPay 2.50 becomes 12.50.
        this.currentValue = this.currentValue.add(this.valueToPay);
        this.lastUpdate = DateTime.now();
        return this;
    }

    /**
     * Decrement the jackpot value updating current value, never going below zero.
     *
     * @return Updated jackpot.
     */
    @JsonIgnore
    public Jackpot decrement() {
        // The max call clamps at zero: 1.00 minus 2.50 gives -1.50, which becomes 0, keeping the
        // Min(0) rule on currentValue.
        this.currentValue = this.currentValue.subtract(this.valueToPay).max(BigDecimal.ZERO);
        this.lastUpdate = DateTime.now();
        return this;
    }

    // The database identity column assigns the value.
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @NotNull
    @Basic(optional = false)
    @JsonIgnore
    @Column(name = "LAST_UPDATE")
    private DateTime lastUpdate;

    /**
     * Jackpot name
     */
    @NotNull
    @Size(min = 3, max = 255)
    @Basic(optional = false)
    private String name;

    /**
     * A brief description of the scope of the Jackpot
     */
    @Size(max = 512)
    private String description;

    // The constant's name is stored, so renaming active or ended changes the stored text.
    @NotNull
    @Basic(optional = false)
    @Enumerated(value = EnumType.STRING)
    private Status status;

    @Column(name = "START_DATE")
    private LocalDate startDate;

    @Column(name = "END_DATE")
    private LocalDate endDate;

    // Precision 10 with scale 2 allows up to 8 integer digits.
    @Column(name = "START_VALUE", precision = 10, scale = 2)
    private BigDecimal startValue;

    @NotNull
    @Min(value = 0)
    @Basic(optional = false)
    @Column(name = "CURR_VALUE", precision = 10, scale = 2)
    private BigDecimal currentValue;

    /**
     * The amount added to or subtracted from the Jackpot on each increment or decrement
     */
    @NotNull
    @Min(value = 0)
    @Basic(optional = false)
    @Column(name = "PAY_VALUE", precision = 10, scale = 2)
    private BigDecimal valueToPay;

}
