/*
 * Composite key of a LeagueTournament made of a league id and a tournament id. Lombok's @Data
 * gives equality over both fields and the setters LeagueTournament uses.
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
public class LeagueTournamentPK implements Serializable
{

	private static final long serialVersionUID = 8632955318025756142L;

	@Basic (optional = false)
	private long league;

	@Basic (optional = false)
	private long tournament;


}
