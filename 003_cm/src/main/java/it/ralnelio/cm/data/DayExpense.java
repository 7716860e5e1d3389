/*
 * Persists one expense amount of a day, keyed by the day's id and an expense type. Day holds these
 * in its expenses list, mapped back through day1.
 */
package it.ralnelio.cm.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality and hash use only the key, and toString leaves out the day.
 */
@Entity
@Table(name = "D_EXPENSE")
@XmlRootElement
@Data
@EqualsAndHashCode(of={"pk"})
@ToString(exclude={"day1"})
@NoArgsConstructor
public class DayExpense {
    @EmbeddedId
    protected DayExpensePK pk;

    // The amount must be present and non-negative, with up to 12 digits, 4 of them decimals.
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(precision = 12, scale = 4)
    private BigDecimal amount;

    // The DAY column is written through the key; this link is read-only and left out of JSON.
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "DAY", referencedColumnName = "ID", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Day day1;

    @XmlType(name="DayExpenseType")
    public static enum Type { buffet, room, staff_share };
    
    
    public DayExpense(Day day, Type type, BigDecimal amount) {
        // A null day gives key day id 0 and leaves day1 null.
        this.pk = new DayExpensePK(day != null ? day.getId() : 0l, type);
        this.amount = amount;
        this.day1 = day;
    }
    

}
