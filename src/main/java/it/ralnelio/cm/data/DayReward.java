/*
 * Persistent reward amount attached to a day at a numbered position, stored in DAY_REWARD and
 * identified by a composite key of day id and position. Each reward also holds a many-to-one link
 * to its Day, but only the key writes the shared day column. Equality and hashing use only the
 * key, so two rewards with the same day and position are equal whatever their values.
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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "DAY_REWARD")
@XmlRootElement
@Getter
@Setter
@EqualsAndHashCode(callSuper = false, of = "pk")
@ToString(of = "value")
@NoArgsConstructor
public class DayReward {

    @EmbeddedId
    protected DayRewardPK pk;
    @Basic(optional = false)
    @Min(0)
    @NotNull
    @Column(name = "REWARD_VALUE", precision = 10, scale = 2)
    private BigDecimal value;

    /**
     * Read-only join: the day column is written through pk.day, and this mapping only loads the
     * Day.
     */
    @JoinColumn(name = "DAY", referencedColumnName = "ID", insertable = false, updatable = false)
    @JsonIgnore
    @ManyToOne(optional = false)
    @NotNull
    private Day day1;

    public DayReward(Day d, int pos, BigDecimal v) {
        // The day must already have its id assigned, because the key copies it here, so pk.day and
        // day1 refer to the same day.
        this.pk = new DayRewardPK(d.getId(), pos);
        this.value = v;
        this.day1 = d;

    }
}
