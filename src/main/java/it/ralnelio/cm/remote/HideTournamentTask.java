/*
 * Wraps one request to hide or show a remote tournament as a task that yields the server's Boolean
 * answer, built only through the static factory of().
 */
package it.ralnelio.cm.remote;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
final class HideTournamentTask extends AbstractTask<Boolean> {
    
    private final long tournamentRemoteId;
    private final boolean hide;

    private HideTournamentTask(long tournamentRemoteId, boolean hide) {
        this.tournamentRemoteId = tournamentRemoteId;
        this.hide = hide;
    }

    public static HideTournamentTask of(long tournamentRemoteId, boolean hide) {
        return new HideTournamentTask(tournamentRemoteId, hide);
    }

    @Override
    public Boolean execute() throws Exception {
        // A remote id of zero or less sends no request, and the task returns null instead of a
        // Boolean.
        if (tournamentRemoteId <= 0) {
            return null;
        }
        return getRemoteClientService().hideTournament(tournamentRemoteId, hide);
    }

}
