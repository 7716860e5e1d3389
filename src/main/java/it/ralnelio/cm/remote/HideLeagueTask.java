/*
 * Job that asks the remote service to hide or show one league by remote id, according to the flag.
 * Equality covers both the id and the flag.
 */
package it.ralnelio.cm.remote;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
final class HideLeagueTask extends AbstractTask<Boolean> {

	private final long leagueRemoteId;

	private final boolean hide;

	private HideLeagueTask(final long leagueRemoteId, final boolean hide) {
		super();
		this.leagueRemoteId = leagueRemoteId;
		this.hide = hide;
	}

	public static HideLeagueTask of(final long leagueRemoteId, final boolean hide) {
		return new HideLeagueTask(leagueRemoteId, hide);
	}

	@Override
	public Boolean execute() throws Exception {
		// A non-positive id skips the call and returns null instead of a Boolean result.
		if (leagueRemoteId <= 0) {
			return null;
		}
		return getRemoteClientService().hideLeague(leagueRemoteId, hide);
	}

}
