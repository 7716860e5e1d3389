/*
 * Uploads one league and queues its follow-up work. execute loads the league, converts it, sends
 * it with putLeague and passes the reply to persistInTransaction, whose persist override records
 * the upload time, remote id and hidden flag. After a saved upload, a poster task is always
 * queued. With uploadRanking, league, player and team rank tasks are queued as well, all starting
 * from the previous upload time.
 */
package it.ralnelio.cm.remote;

import com.google.common.base.Objects;

import it.ralnelio.cm.data.League;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.LeagueRepository;
import it.ralnelio.cm.util.ServiceUtil;
import it.ralnelio.cmweb.api.client.dto.LeagueDTO;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * toString shows uploadRanking, but equality uses leagueId alone; merge ORs the flags, so an equal
 * task that wants rankings keeps that request.
 */
@ToString(of = {"leagueId", "uploadRanking"})
@EqualsAndHashCode(callSuper=false, of = "leagueId")
final class UploadLeagueTask extends AbstractTask<Void> {
    private final long leagueId;
    private boolean uploadRanking;

    private final LeagueRepository leagueRepository;

    private UploadLeagueTask(long leagueId, boolean uploadRanking) {
        super();

        this.leagueId = leagueId;
        this.uploadRanking = uploadRanking;
        this.leagueRepository = (LeagueRepository) AppContext.getBean("leagueRepository");
    }

    public static UploadLeagueTask of(long leagueId, boolean uploadRanking) {
        return new UploadLeagueTask(leagueId, uploadRanking);
    }

    @Override
    public void merge(AbstractTask<?> other) {
        if (other instanceof UploadLeagueTask) {
            UploadLeagueTask that = (UploadLeagueTask)other;

            this.uploadRanking = this.uploadRanking || that.uploadRanking;
        }
    }

    @Override
    public Void execute() throws Exception {
        League l = leagueRepository.findById(leagueId);
        if (l == null) {
            return null;
        }
        // Read before the save moves lastUpload, so the rank tasks cover changes since the
        // previous upload; a league never uploaded uses ServiceUtil.MIN_DATE_TIME.
        DateTime from = l.getLastUpload() != null ? l.getLastUpload() : ServiceUtil.MIN_DATE_TIME;

        LeagueDTO payload = getRemoteDataConverter().toLeagueDTO(l);
        if (payload == null) {
            return null;
        }
        LeagueDTO result = getRemoteClientService().putLeague(payload);
        if (result != null) {
            League saved = (League)persistInTransaction(l.getId(), result);
            if (saved != null) {
                // Queued on every saved upload; the poster task itself skips leagues already
                // marked as uploaded.
                getEventQueue().add(Event.of(UploadLeaguePosterTask.of(l.getId())));

                if (uploadRanking) {
                    getEventQueue().add(Event.of(UploadLeagueRanksTask.of(saved, from)));
                    getEventQueue().add(Event.of(UploadPlayerRanksTask.of(saved, from)));
                    getEventQueue().add(Event.of(UploadTeamRanksTask.of(saved, from)));
                }
            }
        }
        return null;
    }

    @Override
    protected Object persist(Object localPK, Object remoteObject) {
        LeagueDTO remote = (LeagueDTO)remoteObject;

        // Reloads the league by its local key before applying the server's reply.
        League local = leagueRepository.findById((Long)localPK);
        if (local != null) {
            // lastUpload moves on every successful upload.
            local.setLastUpload(DateTime.now());
            if (!Objects.equal(local.getRemoteId(), remote.getId())) {
                local.setRemoteId(remote.getId());
            }
            // Copies the server's hidden flag, so the local league reflects what the remote side
            // reports.
            if (local.isRemoteHidden() != remote.getHidden()) {
                local.setRemoteHidden(remote.getHidden());
            }
            // The league is saved, since lastUpload always moves.
            local = leagueRepository.save(local);
        }
        return local;
    }
}
