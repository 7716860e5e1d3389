/*
 * Carries one expense as a type string and an amount for XML or JSON transfer; it is filled from a
 * tournament or day expense and can be turned back into a day expense, whose type is parsed from
 * that string.
 */
package it.ralnelio.cm.to;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.DayExpense;
import it.ralnelio.cm.data.DayExpensePK;
import it.ralnelio.cm.data.TournamentExpense;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExpenseTO implements Serializable {

    private static final long serialVersionUID = 1L;

    public ExpenseTO() {
        super();
    }

    public ExpenseTO(TournamentExpense e) {
        super();
        this.type = e.getPk().getType().toString();
        this.amount = e.getAmount();
    }

    public ExpenseTO(DayExpense e) {
        super();
        this.type = e.getPk().getType().toString();
        this.amount = e.getAmount();
    }

    /**
     * The key's type comes from DayExpense.Type.valueOf, which throws when the stored type is null
     * or not one of that enum's constant names.
     */
    @JsonIgnore
    public DayExpense toDayExpense(Day day) {
        DayExpense dayExpense = new DayExpense();
        dayExpense.setPk(new DayExpensePK(0L, DayExpense.Type.valueOf(this.type)));
        // With a null day, the key's day stays 0 and no Day is linked.
        if (day != null) {
            dayExpense.getPk().setDay(day.getId());
            dayExpense.setDay1(day);
        }
        dayExpense.setAmount(this.amount);
        return dayExpense;
    }

    /**
     * Starts at 0; neither converting constructor sets it.
     */
    private Long id = 0L;
    private String type;
    private BigDecimal amount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

}
