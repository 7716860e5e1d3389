/*
 * Embeddable composite key of league, tournament and player ids; Lombok @Data gives the
 * value-based equals and hashCode that JPA composite keys need, with Serializable also required.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PlayerRankPK implements Serializable {
	private static final long serialVersionUID = 4121264591567234385L;
	@Basic(optional = false)
    private long league;
    @Basic(optional = false)
    private long tournament;
    @Basic(optional = false)
    private long player;
}
