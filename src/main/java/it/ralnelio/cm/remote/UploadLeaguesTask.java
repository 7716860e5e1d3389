/*
 * Finds leagues awaiting upload, at most 100 per pass, newest start date first, and queues one
 * UploadLeagueTask per league saying whether rankings go too. An optional from date narrows the
 * query, and merge folds pending tasks onto the earlier date. Further pages trigger another queued
 * pass.
 */
package it.ralnelio.cm.remote;

import it.ralnelio.cm.data.League;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.LeagueRepository;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * Equality comes from AbstractTask alone because no field here is explicitly included, so from and
 * the repository never affect it.
 */
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
final class UploadLeaguesTask extends AbstractTask<Void> {

    private UploadLeaguesTask() {
    }

    /**
     * Looked up by bean name on every construction, so AppContext must be ready before any task is
     * built.
     */
    private final LeagueRepository leagueRepository = ((LeagueRepository)AppContext.getBean(
        "leagueRepository"));

    public static UploadLeaguesTask of() {
        return new UploadLeaguesTask();
    }

    public static UploadLeaguesTask from(final DateTime from) {
        final UploadLeaguesTask task = new UploadLeaguesTask();
        task.from = from;
        return task;
    }

    @Getter
    private DateTime from;

    @Override
    public void merge(final AbstractTask<?> other) {
        if(other instanceof UploadLeaguesTask) {
            final UploadLeaguesTask otherTask = (UploadLeaguesTask) other;
            // A null from on the other task changes nothing; otherwise the earlier date wins, e.g.
            // Tuesday merged with Monday gives Monday.
            if(otherTask.from != null && (this.from == null || otherTask.from.isBefore(this.from))) {
                this.from = otherTask.from;
            }
        }
    }

    @Override
    public Void execute() {

        Page<League> page;
        if(this.from != null) {
            page = this.leagueRepository.findUploadable(this.from,
                new PageRequest(0, 100,
                    LeagueRepository.OrderBy.startDateDesc()));
        } else {
            page = this.leagueRepository.findUploadable(
                new PageRequest(0, 100,
                    LeagueRepository.OrderBy.startDateDesc()));
        }

        for(final League l : page.getContent()) {
            // Rankings are uploaded when the league was never uploaded, or when its last update
            // comes after its last upload. lastUpdate must be non-null whenever lastUpload is
            // set.
            final boolean uploadRankings = l.getLastUpload() == null
                || l.getLastUpdate().isAfter(l.getLastUpload());
            this.getEventQueue().add(Event.of(UploadLeagueTask.of(l.getId(), uploadRankings)));
        }
        // More uploadable leagues remain: schedule another pass
        if(page.hasNext()) {
            // The follow-up pass has no from, so it runs the unfiltered query and again requests
            // page 0.
            this.getEventQueue().add(Event.of(new UploadLeaguesTask()));
        }

        return null;
    }

}
