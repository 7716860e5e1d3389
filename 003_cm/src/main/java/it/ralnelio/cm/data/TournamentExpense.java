/*
 * JPA entity for one tournament expense, stored in T_EXPENSE and identified by an embedded key
 * built from the tournament id and the expense type. The tournament relation is mapped read-only,
 * so the TOURNAMENT column is written from the key rather than from tournament1.
 * Tournament.addExpense appends an expense to its owner and sets tournament1.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The tournament expenses.
 *
 */
@Getter
@ToString(of = { "pk", "amount" })
@EqualsAndHashCode(of = { "pk" })
@Entity
@Table(name = "T_EXPENSE")
@XmlRootElement
public class TournamentExpense {

    @Setter
    @EmbeddedId
    protected TournamentExpensePK pk;
    // Required and non-negative, stored with up to twelve digits, four of them decimals.
    @Setter
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @Column(precision = 12, scale = 4)
    private BigDecimal amount;
    // Not insertable or updatable, so changing this reference alone never moves the row to another
    // tournament.
    @Setter
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Tournament tournament1;

    /**
     * Create an expense.
     *
     * @param tournament the tournament
     * @param type   the type
     * @param amount the amount
     */
    public TournamentExpense(Tournament tournament, Type type, BigDecimal amount) {
        // A null tournament gives key id 0; an unsaved tournament gives whatever id it holds then,
        // and the key does not follow a later generated id.
        this.pk = new TournamentExpensePK(tournament != null ? tournament.getId() : 0L, type);
        this.amount = amount;
        this.tournament1 = tournament;
    }

    /**
     * The expense types.
     */
    @XmlType(name = "TournamentExpenseType")
    public enum Type {
        /**
         * The provision value.
         */
        provision_val,
        /**
         * The room fee.
         */
        room,
        /**
         * The staff share.
         */
        staff_share
    }

    // Used by JPA; leaves the key, amount and tournament null.
    public TournamentExpense() {
        super();
    }
}
