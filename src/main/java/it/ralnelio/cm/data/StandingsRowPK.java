/*
 * Embeddable composite key made of two longs, a day and a performance; Lombok derives equals and
 * hashCode from both fields, so two keys match only when both values are equal, as JPA needs to
 * tell rows apart.
 */
package it.ralnelio.cm.data;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@Embeddable
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class StandingsRowPK implements Serializable {

	private static final long serialVersionUID = -5663818706869019577L;

	@Getter
	@Basic(optional = false)
	private long day;

	@Getter
	@Basic(optional = false)
	private long performance;

	/**
	 * Changing either field while the key sits in a hashed collection moves its hash code, so the
	 * entry can no longer be found.
	 */
	public void setDay(long day) {
		this.day = day;
	}

	public void setPerformance(long performance) {
		this.performance = performance;
	}
}
