/*
 * Job that asks the remote service to delete one player by its remote id. Equality and hash depend
 * only on that id.
 */
package it.ralnelio.cm.remote;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
final class DeletePlayerTask extends AbstractTask<Boolean> {

	private final long playerRemoteId;

	private DeletePlayerTask(final long playerRemoteId) {
		super();
		this.playerRemoteId = playerRemoteId;
	}

	public static DeletePlayerTask of(final long playerRemoteId) {
		return new DeletePlayerTask(playerRemoteId);
	}

	@Override
	public Boolean execute() throws Exception {
		// Ids of zero or below never reach the service, and the result is null.
		if (playerRemoteId <= 0) {
			return null;
		}
		return getRemoteClientService().deletePlayer(playerRemoteId);
	}

}
