/*
 * Job that asks the remote service to delete one day by its remote id. Equality and hash come from
 * that id alone.
 */
package it.ralnelio.cm.remote;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
final class DeleteDayTask extends AbstractTask<Boolean> {

	private final long dayRemoteId;

	private DeleteDayTask(final long dayRemoteId) {
		super();
		this.dayRemoteId = dayRemoteId;
	}

	public static DeleteDayTask of(final long dayRemoteId) {
		return new DeleteDayTask(dayRemoteId);
	}

	@Override
	public Boolean execute() throws Exception {
		// A non-positive id skips the remote call and gives null rather than false.
		if (dayRemoteId <= 0) {
			return null;
		}
		return getRemoteClientService().deleteDay(dayRemoteId);
	}

}
