/*
 * Persists one prize value of a day, keyed by the day's id and a position. Day holds these in its
 * rewards list, ordered by position.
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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name = "DAY_REWARD")
@XmlRootElement
@Data
@EqualsAndHashCode(of={"pk"})
@ToString(onlyExplicitlyIncluded = true)
@NoArgsConstructor
public class DayReward {
    @EmbeddedId
    protected DayRewardPK pk;

    // This is the only field in toString. It is stored in REWARD_VALUE with 2 decimals.
    @NotNull
    @Min(0)
    @Basic(optional = false)
    @ToString.Include
    @Column(name = "REWARD_VALUE", precision = 10, scale = 2)
    
    private BigDecimal value;

    // This link is read-only and left out of JSON; the DAY column is written through the key.
    @JsonIgnore
    @NotNull
    @JoinColumn(name = "DAY", referencedColumnName = "ID", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private Day day1;

    // The day must not be null, since its id is read to build the key.
    public DayReward(Day day, int position, BigDecimal value) {
        this.pk = new DayRewardPK(day.getId(), position);
        this.value = value;
        this.day1 = day;
    }

}
