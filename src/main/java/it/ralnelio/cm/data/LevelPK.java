/*
 * Composite key of a level: the tournament id plus the level number, compared by value and
 * serializable so it can serve as an embedded id.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Embeddable
@Data
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class LevelPK implements Serializable {

	private static final long serialVersionUID = -1058971166598954405L;

	@Basic(optional = false)
	private long tournament;
	/**
	 * Level numbers start at 1; the tournament id has no range check.
	 */
	@Basic(optional = false)
	@Min(1)
	private int number;

	public LevelPK(long tournament, int number) {
		this.tournament = tournament;
		this.number = number;
	}
}
