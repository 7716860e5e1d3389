/*
 * Composite key of a tournament expense: the owning tournament's id plus the expense kind, stored
 * as the enum constant's name. Equality covers both fields, as keys must match on both, while
 * toString shows only the type.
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

@EqualsAndHashCode
@ToString(of = {"type"}) @NoArgsConstructor @AllArgsConstructor 
@Embeddable
@Getter @Setter
public class TournamentExpensePK implements Serializable {
    private static final long serialVersionUID = -2327176087791052223L;

                 
    @Basic(optional = false) private long tournament;
               
    @NotNull
    @Basic(optional = false) 
    @Enumerated(EnumType.STRING) private TournamentExpense.Type type;
}
