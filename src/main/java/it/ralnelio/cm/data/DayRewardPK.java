/*
 * Composite key for a day reward: the day's numeric id plus a position among that day's rewards.
 * Lombok generates field-based equals/hashCode and the all-arguments constructor that the reward's
 * constructor uses.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;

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
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DayRewardPK implements Serializable {
    private static final long serialVersionUID = 6573969262161090778L;

    @Basic(optional = false)
    private long day;

    /**
     * Positions start at 1, so bean validation rejects 0, including the default of a new key built
     * with the no-argument constructor.
     */
    @Basic(optional = false)
    @Column(name = "REWARD_POS")
    @Min(1)
    private int position;
}
