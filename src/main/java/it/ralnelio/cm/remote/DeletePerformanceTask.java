/*
 * Job that asks the remote service to delete one performance by its remote id. Equality and hash
 * depend only on that id, through Lombok.
 */
package it.ralnelio.cm.remote;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
final class DeletePerformanceTask extends AbstractTask<Boolean> {

	private final long performanceRemoteId;

	private DeletePerformanceTask(final long performanceRemoteId) {
		super();
		this.performanceRemoteId = performanceRemoteId;
	}

	public static DeletePerformanceTask of(final long performanceRemoteId) {
		return new DeletePerformanceTask(performanceRemoteId);
	}

	@Override
	public Boolean execute() throws Exception {
		// A non-positive id returns null without contacting the service.
		if (performanceRemoteId <= 0) {
			return null;
		}
		return getRemoteClientService().deletePerformance(performanceRemoteId);
	}

}
