/*
 * Sends a league's poster image to the remote service, or deletes the remote poster when the
 * league has none, then marks the league's poster as uploaded. The image file is resolved against
 * the directory named by the cm_media_dir system property.
 */
package it.ralnelio.cm.remote;

import com.google.common.base.Strings;

import it.ralnelio.cm.data.League;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.LeagueRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString(of = "leagueId")
@EqualsAndHashCode(callSuper=false, of = "leagueId")
final class UploadLeaguePosterTask extends AbstractTask<Void> {

    /**
     * Read once, when the task is built.
     */
    private final String mediaDirPath = System.getProperty("cm_media_dir");

    @Getter
    private final long leagueId;

    private final LeagueRepository leagueRepository;

    private UploadLeaguePosterTask(long leagueId) {
        super();

        this.leagueId = leagueId;

        this.leagueRepository = (LeagueRepository) AppContext.getBean("leagueRepository");
    }

    public static UploadLeaguePosterTask of(long leagueId) {
        return new UploadLeaguePosterTask(leagueId);
    }

    @Override
    public Void execute() throws Exception {
        League t = leagueRepository.findById(leagueId);
        if (t == null) {
            return null;
        }
        // Nothing is sent for a league already marked as uploaded, or for one without a positive
        // remote id.
        if (t.isPosterUploaded() || t.getRemoteId() == null || t.getRemoteId() <= 0) {
            return null;
        }
        if (!Strings.isNullOrEmpty(t.getPoster())) {
            // Stored poster paths use '/', which is swapped for the platform separator; for
            // example, "posters/a.png" becomes "posters\a.png" on Windows.
            Path path = Paths.get(mediaDirPath, t.getPoster().replace("/", File.separator));
            // A missing file leaves the uploaded flag unset, so a later task for this league tries
            // again.
            if(!Files.exists(path)) {
                return null;
            }
            String result = getRemoteClientService().postLeaguePoster(t.getRemoteId(), path.toFile());
            // Only a non-empty response counts as success.
            if (!Strings.isNullOrEmpty(result)) {
                leagueRepository.setPosterUploaded(t.getId(), true);
            }
        } else {
            // A successful remote delete also sets the flag, since the remote side then matches
            // the league having no poster.
            if (getRemoteClientService().deleteLeaguePoster(t.getRemoteId())) {
                leagueRepository.setPosterUploaded(t.getId(), true);
            }
        }
        return null;
    }
}
