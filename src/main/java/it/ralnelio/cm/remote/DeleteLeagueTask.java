/*
 * Job that asks the remote service to delete one league by its remote id. Equality and hash depend
 * only on that id.
 */
package it.ralnelio.cm.remote;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
final class DeleteLeagueTask extends AbstractTask<Boolean> {

	private final long leagueRemoteId;

	private DeleteLeagueTask(final long leagueRemoteId) {
		super();
		this.leagueRemoteId = leagueRemoteId;
	}

	public static DeleteLeagueTask of(final long leagueRemoteId) {
		return new DeleteLeagueTask(leagueRemoteId);
	}

	@Override
	public Boolean execute() throws Exception {
		// Ids of zero or below never reach the service, and the result is null.
		if (leagueRemoteId <= 0) {
			return null;
		}
		return getRemoteClientService().deleteLeague(leagueRemoteId);
	}

}
