/*
 * Composite key of a Level, made of the owning tournament's id and a level number that must be at
 * least 1. Lombok's @Data supplies equals and hashCode over both fields.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Embeddable
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LevelPK implements Serializable
{

	private static final long serialVersionUID = -1058971166598954405L;
	@Basic (optional = false)
	private long tournament;

	@Basic (optional = false)
	@Min (1)
	private int number;

}
