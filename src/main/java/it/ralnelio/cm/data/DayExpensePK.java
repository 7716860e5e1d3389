/*
 * Composite key for a day expense: the day's numeric id plus an expense type, so one day can have
 * one row per type. Lombok supplies accessors, both constructors, and equals/hashCode over both
 * fields, which key lookups need.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Embeddable
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString(exclude = "day")
@NoArgsConstructor
@AllArgsConstructor
public class DayExpensePK implements Serializable {
    private static final long serialVersionUID = 6311098833289687896L;

    @Basic(optional = false)
    private long day;

    /**
     * The enum is stored by constant name, not ordinal, so reordering constants is harmless but
     * renaming one orphans existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Basic(optional = false)
    @NotNull
    private DayExpense.Type type;
}
