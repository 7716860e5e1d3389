/*
 * Job that asks the remote service to delete one tournament by its remote id. Lombok bases
 * equality and hash on that id alone.
 */
package it.ralnelio.cm.remote;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
final class DeleteTournamentTask extends AbstractTask<Boolean> {

	private final long tournamentRemoteId;

	private DeleteTournamentTask(final long tournamentRemoteId) {
		super();
		this.tournamentRemoteId = tournamentRemoteId;
	}

	public static DeleteTournamentTask of(final long tournamentRemoteId) {
		return new DeleteTournamentTask(tournamentRemoteId);
	}

	@Override
	public Boolean execute() throws Exception {
		// A non-positive id returns null without contacting the service.
		if (tournamentRemoteId <= 0) {
			return null;
		}
		return getRemoteClientService().deleteTournament(tournamentRemoteId);
	}

}
