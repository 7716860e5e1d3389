/*
 * Syncs one tournament's poster with the remote service. When a poster path is set it uploads the
 * local image file; when none is set it deletes the remote poster. After a successful call it
 * marks the tournament's poster as uploaded. Tournaments that are missing, already marked, or
 * without a positive remote id are skipped.
 */
package it.ralnelio.cm.remote;

import com.google.common.base.Strings;

import it.ralnelio.cm.data.Tournament;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.TournamentRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString(of = "tournamentId")
@EqualsAndHashCode(callSuper = false, of = "tournamentId")
final class UploadTournamentPosterTask extends AbstractTask<Void> {
    
    /**
     * Read from the cm_media_dir system property when the task is built, and stored poster paths
     * are resolved under it.
     */
    private final String mediaDirPath = System.getProperty("cm_media_dir");
    
    @Getter
    private final long tournamentId;
    
    private final TournamentRepository tournamentRepository;
    
    private UploadTournamentPosterTask(long tournamentId) {
	this.tournamentId = tournamentId;
	
	/* Spring injection */
	tournamentRepository = (TournamentRepository) AppContext.getBean("tournamentRepository");
    }
    
    public static UploadTournamentPosterTask of(long tournamentId) {
	return new UploadTournamentPosterTask(tournamentId);
    }

    @Override
    public Void execute() throws Exception {
	Tournament t = tournamentRepository.findById(tournamentId);
	if (t == null || t.isPosterUploaded() || t.getRemoteId() <= 0) {
	    return null;
	}
	if (!Strings.isNullOrEmpty(t.getPoster())) {
	    // The stored poster path uses '/' as its separator, so it is switched to the platform
	    // separator before it is joined to the media directory.
	    Path path = Paths.get(mediaDirPath, t.getPoster().replace("/", File.separator));
	    // A missing file ends the run and leaves the uploaded flag as it was.
	    if (!Files.exists(path)) {
		return null;
	    }
	    String result = getRemoteClientService().postTournamentPoster(t.getRemoteId(), path.toFile());
	    if (!Strings.isNullOrEmpty(result)) {
		tournamentRepository.setPosterUploaded(t.getId(), true);
	    }
	}
	else {
	    if (getRemoteClientService().deleteTournamentPoster(t.getRemoteId())) {
		tournamentRepository.setPosterUploaded(t.getId(), true);
	    }
	}
	
	return null;
    }

}
