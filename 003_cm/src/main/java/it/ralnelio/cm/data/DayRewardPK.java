/*
 * Composite key of a day reward: the day id plus a position of at least 1. Lombok supplies the
 * value equality and hashing that an embedded id needs.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Embeddable
@Data
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class DayRewardPK implements Serializable {

    private static final long serialVersionUID = 6573969262161090778L;
    
    @Basic(optional = false)
    private long day;
    
    @Min(1)
    @Basic(optional = false)
    @Column(name = "REWARD_POS")
    private int position;

  
}
