/*
 * JPA entity for table D_EXPENSE holding one non-negative amount per day and expense type, keyed
 * by an embedded composite key. It can also be bound to XML, with the day relation left out of
 * JSON. Lombok generates the accessors, while equality, hashing and toString use only the fields
 * listed.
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
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Entity
@Table(name = "D_EXPENSE")
@XmlRootElement
@Data
@NoArgsConstructor
@Accessors(prefix = "")
@ToString(of = {"pk", "amount"})
@EqualsAndHashCode(of = "pk")
public class DayExpense {

    // Equality and hashing use only this key, so two expenses for the same day and type are equal
    // even when their amounts differ.
    @EmbeddedId
    protected DayExpensePK pk;

    // Scale 4 of precision 12 leaves eight integer digits, e.g. 12345678.1234.
    @Column(precision = 12, scale = 4)
    @Basic(optional = false)
    @Min(0)
    @NotNull
    private BigDecimal amount;

    // The relation is read-only, so assigning day1 alone never changes the stored DAY column.
    @NotNull
    @JsonIgnore
    @ManyToOne(optional = false)
    @JoinColumn(name = "DAY", referencedColumnName = "ID", insertable = false, updatable = false)
    private Day day1;

    // The amount is stored as given; the @Min and @NotNull rules take effect only when Bean
    // Validation runs.
    public DayExpense(Day day, Type type, BigDecimal amount) {
        // A null day yields a key with day id 0 while day1 stays null.
        this.pk = new DayExpensePK(day != null ? day.getId().longValue() : 0L, type);
        this.amount = amount;
        this.day1 = day;
    }

    // The enum gets an explicit XML schema type name instead of one derived from its simple name
    // Type.
    @XmlType(name = "DayExpenseType")
    public static enum Type {
        buffet,
        room,
        staff_share
    }

}
