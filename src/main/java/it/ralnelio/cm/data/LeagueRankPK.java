/*
 * Composite key pairing a league id with a player id. It is serializable and compared field by
 * field through Lombok's @Data.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LeagueRankPK implements Serializable
{
	private static final long serialVersionUID = 3089406490145660735L;

	@Basic(optional = false)
	private long league;

	@Basic(optional = false)
	private long player;
}
