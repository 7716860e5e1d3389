/*
 * Records one cost of a tournament as a persistence entity in T_EXPENSE, keyed by the tournament
 * id together with an expense kind from the nested Type enum. The key lives in an embedded
 * TournamentExpensePK, so a tournament can store at most one amount per kind. The tournament
 * reference maps the same TOURNAMENT column but is read-only, so the key alone decides which
 * tournament a row belongs to.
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
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash use only the key, so two expenses for the same tournament and type are equal
 * whatever their amounts.
 */
@EqualsAndHashCode(of = {"pk"})
@ToString(of = {"pk", "amount"})
@NoArgsConstructor
@Entity
@Table(name = "T_EXPENSE")
@Getter @Setter
@XmlRootElement
public class TournamentExpense {
    static final long serialVersionUID = 7029832172178005702L;
    
    @EmbeddedId protected TournamentExpensePK pk;
      
    // Must be zero or more and is stored with up to 12 digits, 4 after the point, e.g.
    // 12345678.1234.
    @NotNull
    @Min(value = 0)
    @Column(precision=12, scale=4)
    @Basic(optional = false)
    private BigDecimal amount;
    
    // Hidden from JSON; because the column is neither inserted nor updated through this field,
    // changing it alone does not move the row to another tournament: pk must change too.
    @JsonIgnore    
    @NotNull
    @ManyToOne(optional = false)
    @JoinColumn(name = "TOURNAMENT", referencedColumnName = "ID", insertable = false, updatable = false)
    private Tournament tournament1;

    public TournamentExpense(Tournament tournament, Type type, BigDecimal amount) {
        // A null tournament gives key id 0 and leaves tournament1 null, which the @NotNull check
        // then rejects.
        pk = new TournamentExpensePK(tournament!=null?tournament.getId():0, type);
        this.amount = amount;
        this.tournament1 = tournament;
    }

    public TournamentExpensePK getPk() {
        return pk;
    }
    
    
    public BigDecimal getAmount() {
        return amount;
    }

    public Tournament getTournament1() {
        return tournament1;
    }
    
    
    public void setPk(TournamentExpensePK pk) {
        this.pk = pk;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @JsonIgnore
    public void setTournament1(Tournament tournament) {
        this.tournament1 = tournament;
    }

    
    @XmlType(name = "TournamentExpenseType")
    public static enum Type {
        /**
         * The key stores these constants by name, so renaming one breaks the match with rows
         * already saved.
         */
        provision_val
        , room
        , staff_share;       
    }

}
