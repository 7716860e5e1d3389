/*
 * Uploads one tournament to the remote service. On success it stores the returned remote id and
 * hidden flag locally and queues follow-up upload tasks for each of the tournament's days and for
 * its poster. execute converts the tournament to a DTO, sends it with putTournament, then passes
 * the local id and the returned DTO to persistInTransaction. persist updates the local tournament
 * from that DTO, and it refreshes the last update time of the tournament's leagues when the remote
 * id or the hidden flag changed.
 */
package it.ralnelio.cm.remote;

import com.google.common.base.Objects;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.data.League;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.LeagueRepository;
import it.ralnelio.cm.repository.TournamentRepository;
import it.ralnelio.cmweb.api.client.dto.TournamentDTO;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString(of = "tournamentId")
@EqualsAndHashCode(callSuper = false, of = "tournamentId")
final class UploadTournamentTask extends AbstractTask<Void> {
    
    @Getter
    private final long tournamentId;
    
    private final LeagueRepository leagueRepository;
    private final TournamentRepository tournamentRepository;
    
    private UploadTournamentTask(long tournamentId) {
	this.tournamentId = tournamentId;
	
	/* Spring injection */
	leagueRepository = (LeagueRepository) AppContext.getBean("leagueRepository");
	tournamentRepository = (TournamentRepository) AppContext.getBean("tournamentRepository");
    }
    
    public static UploadTournamentTask of(long tournamentId) {
	return new UploadTournamentTask(tournamentId);
    }

    @Override
    public Void execute() throws Exception {
	Tournament t = tournamentRepository.findById(tournamentId);
	if (t == null) {
	    return null;
	}
	
	TournamentDTO payload = getRemoteDataConverter().toTournamentDTO(t);
	if (payload == null) {
	    return null;
	}
	
	TournamentDTO result = getRemoteClientService().putTournament(payload);
	
	// Follow-up tasks are queued only when both the remote call and the local persist returned a
	// value, so no day or poster upload is queued after a failed tournament upload.
	if (result != null && persistInTransaction(t.getId(), result) != null) {
	    for (Day d : t.getDays()) {
		// Standings are sent when the day was never uploaded or was changed since. A null
		// lastUpload gives true, and lastUpdate 10:00 with lastUpload 09:00 gives true. Equal
		// times give false.
		boolean uploadStandings = d.getLastUpload() == null || d.getLastUpdate().isAfter(d.getLastUpload());
		getEventQueue().add(Event.of(UploadDayTask.of(d.getId(), uploadStandings)));
	    }
	    getEventQueue().add(Event.of(UploadTournamentPosterTask.of(t.getId())));
	}
	return null;
    }


    @Override
    protected Object persist(Object localPK, Object remoteObject) {
	TournamentDTO remote = (TournamentDTO) remoteObject;
	// When the tournament no longer exists locally, nothing is saved and null is returned.
	Tournament local = tournamentRepository.findById((Long)localPK);
	
	if (local != null) {
	    boolean changed = false;
	    // The upload time moves on every successful upload; the multi-room id is refreshed only when
	    // the remote id differs, for example on the first successful upload.
	    local.setLastUpload(DateTime.now());
	    if (!Objects.equal(local.getRemoteId(), remote.getId())) {
		local.setRemoteId(remote.getId());
		local.setMultiRoomId(remote.getMultiRoomId());
		changed = true;
	    }
	    if (local.isRemoteHidden() != remote.getHidden()) {
		local.setRemoteHidden(remote.getHidden());
		changed = true;
	    }
	    
	    // Touch the leagues only on a real change.
	    local = tournamentRepository.save(local);
	    if (changed) {
		/* mark the tournament's leagues as updated */
		for (League l : leagueRepository.findByTournamentId(local.getId())) {
		    l.setLastUpdate(DateTime.now());
		    leagueRepository.save(l);
		}
	    }
	}
	
	return local;
    }

}
