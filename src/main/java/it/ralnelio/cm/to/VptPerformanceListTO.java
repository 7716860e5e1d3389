package it.ralnelio.cm.to;

import it.ralnelio.cm.data.Performance;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The performances touched by one post of the external table feed, and whether any of them
 * changed.
 */
@Getter
public class VptPerformanceListTO {

	private final List<Performance> performances;
	@Setter
	private boolean changed;

	public VptPerformanceListTO(int expectedSize) {
		this.performances = new ArrayList<>(expectedSize);
	}
}
