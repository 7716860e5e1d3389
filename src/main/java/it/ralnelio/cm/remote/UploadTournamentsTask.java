/*
 * Queues one upload task for each uploadable tournament, newest start date first, in batches of
 * 100. The batch can be limited to one league or to tournaments from a given date. Pending tasks
 * of this kind merge into one with no league filter, whose start date is the earliest one
 * requested. When more than 100 tournaments match, an unfiltered task is queued to continue.
 */
package it.ralnelio.cm.remote;

import it.ralnelio.cm.util.ServiceUtil;
import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.TournamentRepository;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

@ToString(exclude = "tournamentRepository")
@EqualsAndHashCode(callSuper = true, exclude = {"leagueId", "from", "tournamentRepository"})
final class UploadTournamentsTask extends AbstractTask<Void> {

    @Getter
    private Long leagueId;
    @Getter
    private DateTime from;
    
    private final TournamentRepository tournamentRepository;
    
    private UploadTournamentsTask() {
	tournamentRepository = (TournamentRepository) AppContext.getBean("tournamentRepository");
    }
    
    public static UploadTournamentsTask of() {
	return new UploadTournamentsTask();
    }
    
    public static UploadTournamentsTask ofLeague(long leagueId) {
	UploadTournamentsTask task = new UploadTournamentsTask();
	task.leagueId = leagueId;
	task.from = null;
	return task;
    }
    
    public static UploadTournamentsTask from(DateTime from) {
	UploadTournamentsTask task = new UploadTournamentsTask();
	task.leagueId = null;
	task.from = from;
	return task;
    }
    
    @Override
    public void merge(AbstractTask<?> other) {
	if (other instanceof UploadTournamentsTask) {
	    if (leagueId != null && leagueId > 0) {
		/* a league-limited task widens to the last 15 days */
		from = DateTime.now().withTimeAtStartOfDay().minusDays(ServiceUtil.DEFAULT_UPLOAD_DAYS);
	    }
	    // After a merge the league filter is always dropped, so the merged task spans all leagues.
	    leagueId = null;
	    UploadTournamentsTask otherTask = (UploadTournamentsTask) other;
	    // The earliest non-null date wins, and a null own date takes the other's. For example, own
	    // day 10 with other day 5 gives day 5, while a null other date keeps day 10.
	    if (otherTask.from != null && (from == null || otherTask.from.isBefore(from))) {
		from = otherTask.from;
	    }
	}
    }

    @Override
    public Void execute() {
	Page<Tournament> page;
	// leagueId, even when null, is passed to both queries; only the date decides which query runs.
	if (from != null) {
	    page = tournamentRepository.findUploadableSortedByStartDateDescFrom(
			Tournament.Type.tournament, leagueId, from, new PageRequest(0, 100));
	}
	else {
	    page = tournamentRepository.findUploadableSortedByStartDateDesc(
			Tournament.Type.tournament, leagueId, new PageRequest(0, 100));
	}
	for (Tournament t : page.getContent()) {
	    getEventQueue().add(Event.of(UploadTournamentTask.of(t.getId())));
	}
	if (page.hasNext()) {
	    // The continuation is built with of(), so it carries neither the league filter nor the
	    // date filter.
	    getEventQueue().add(Event.of(of()));
	}
	return null;
    }
}
