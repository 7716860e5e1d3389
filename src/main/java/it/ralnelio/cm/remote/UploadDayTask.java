/*
 * Uploads one day record to the remote service and, when standings are requested, queues the
 * follow-up upload. execute loads the day, converts it, sends it with putDay and passes the reply
 * to persistInTransaction; the persist override then stores the upload time and remote id locally.
 * Tasks are equal by dayId alone, and merge combines their flags, so an equal task asking for
 * standings keeps that request.
 */
package it.ralnelio.cm.remote;

import com.google.common.base.Objects;

import it.ralnelio.cm.data.Day;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.DayRepository;
import it.ralnelio.cm.util.ServiceUtil;
import it.ralnelio.cmweb.api.client.dto.DayDTO;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString(of = "dayId")
@EqualsAndHashCode(callSuper=false, of = "dayId")
final class UploadDayTask extends AbstractTask<Void> {
    private final long dayId;
    private boolean uploadStandings;

    private final DayRepository dayRepository;

    private UploadDayTask(long dayId, boolean uploadStandings) {
        super();

        this.dayId = dayId;
        this.uploadStandings = uploadStandings;

        this.dayRepository = (DayRepository) AppContext.getBean("dayRepository");
    }

    public static UploadDayTask of(long dayId, boolean uploadRanking) {
        return new UploadDayTask(dayId, uploadRanking);
    }

    @Override
    public void merge(AbstractTask<?> other) {
        if (other instanceof UploadDayTask) {
            UploadDayTask that = (UploadDayTask)other;

            // For example, false merged with true gives true; a true flag is never turned back to
            // false.
            this.uploadStandings = this.uploadStandings || that.uploadStandings;
        }
    }

    @Override
    public Void execute() throws Exception {
        Day d = dayRepository.findById(dayId);
        if (d == null) {
            return null;
        }
        // Read before the save moves lastUpload, so follow-up tasks receive the previous upload
        // time; a day never uploaded uses ServiceUtil.MIN_DATE_TIME.
        DateTime from = d.getLastUpload() != null ? d.getLastUpload() : ServiceUtil.MIN_DATE_TIME;

        DayDTO payload = getRemoteDataConverter().toDayDTO(d);
        // A day whose DTO has no positive tournament is not sent.
        if (payload == null || payload.getTournament() <= 0) {
            return null;
        }
        DayDTO result = getRemoteClientService().putDay(payload);
        if (result != null) {
            Day saved = (Day)persistInTransaction(d.getId(), result);
            if (saved != null) {
                if (uploadStandings) {
                    // An ended day sends its standings rows; any other status sends its
                    // performances. Both start from the earlier upload time.
                    if (Objects.equal(saved.getStatus(), Day.Status.ended)) {
                        // upload ranking
                        getEventQueue().add(Event.of(UploadStandingsRowsTask.of(saved, from)));
                    } else {
                        getEventQueue().add(Event.of(UploadPerformancesTask.of(saved, from)));
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected Object persist(Object localPK, Object remoteObject) {
        DayDTO remote = (DayDTO)remoteObject;

        // Reloads the day by its local key instead of reusing the instance execute read.
        Day local = dayRepository.findById((Long)localPK);
        if (local != null) {
            // lastUpload moves on every successful upload; the remote id only when it differs.
            local.setLastUpload(DateTime.now());
            if (!Objects.equal(local.getRemoteId(), remote.getId())) {
                local.setRemoteId(remote.getId());
            }
            local = dayRepository.save(local);
        }
        return local;
    }
}
