/*
 * Looks up one player by id, sends it to the remote service with putPlayer, and merges the player
 * returned by the service back into the local record. Players without a network card are not sent.
 * persist keeps the local player when both sides share a remote id and the remote copy is not
 * newer. Otherwise it converts the remote data into the local entity, stamps the upload time,
 * saves it and passes it to paperMessages.savePlayer. Equality and hashCode use only playerId.
 */
package it.ralnelio.cm.remote;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.SponsorRepository;
import it.ralnelio.cm.repository.TeamRepository;
import it.ralnelio.cmweb.api.client.dto.PlayerDTO;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class UploadPlayerTask extends AbstractTask<Void> {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	/**
	 * Read from the system property when the task is created; it is null if the property is unset.
	 */
	private final String pictureDirPath = System.getProperty("cm_picture_dir");
	
	private final long playerId;
	
	private final PaperMessages paperMessages;
	private final PlayerRepository playerRepository;
	private final SponsorRepository sponsorRepository;
	private final TeamRepository teamRepository;

	private UploadPlayerTask(long playerId) {
		this.playerId = playerId;
		this.paperMessages = (PaperMessages) AppContext.getBean("paperMessages");
		this.playerRepository = (PlayerRepository) AppContext.getBean("playerRepository");
		this.sponsorRepository = (SponsorRepository) AppContext.getBean("sponsorRepository");
		this.teamRepository = (TeamRepository) AppContext.getBean("teamRepository");
	}
	
	public static UploadPlayerTask of(long playerId) {
		return new UploadPlayerTask(playerId);
	}
	
	
	@Override
	public Void execute() throws Exception {
		Player p = playerRepository.findById(playerId);
		// A player with a null or empty network card is not uploaded.
		if (p != null && !Strings.isNullOrEmpty(p.getNetworkCard())) {
			PlayerDTO payload = getRemoteDataConverter().toPlayerDTO(p);
			// A null DTO from the converter ends the task without a request.
			if (payload == null) {
				return null;
			}
			PlayerDTO result = getRemoteClientService().putPlayer(payload);
			if (result != null) {
				persistInTransaction(p.getId(), result);
			}
		}
		return null;
	}

	@Override
	protected Object persist(Object localPK, Object remoteObject) {
		PlayerDTO remote = (PlayerDTO) remoteObject;
        Player local = playerRepository.findById((Long) localPK);
        // The update is skipped only when the local player exists, has a positive remote id equal
        // to the remote id, and the remote last update is null or not after the local one. Both
        // times are compared with milliseconds dropped, so remote 12:00:00.900 versus local
        // 12:00:00.100 counts as equal and is skipped.
        if (local != null && local.getRemoteId() > 0
                && Objects.equal(local.getRemoteId(), remote.getId())
                && (remote.getLastUpdate() == null || !remote.getLastUpdate().withMillisOfSecond(0).isAfter(local.getLastUpdate().withMillisOfSecond(0)))) {
            logger.debug("Not updating player {}, local last update is {}, remote last update is {}",
            		local, local.getLastUpdate(), remote.getLastUpdate());
            return local;
        }
        // This is reached also when no local player was found; the converter receives local as it
        // is.
        local = getRemoteDataConverter().toPlayer(sponsorRepository, teamRepository, remote, local);
        // The upload time is set before saving, so it is stored along with the converted data.
        local.setLastUpload(DateTime.now());
        local = playerRepository.save(local);
        paperMessages.savePlayer(local, pictureDirPath);
        return local;
	}
	
	@Override
	public String toString() {
		return "UploadPlayerTask(playerId=" + this.playerId + ")";
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof UploadPlayerTask)) {
			return false;
		}
		UploadPlayerTask other = (UploadPlayerTask) o;
		if (!other.canEqual(this)) {
			return false;
		}
		if (this.playerId != other.playerId) {
			return false;
		}
		return true;
	}
	
	@Override
	protected boolean canEqual(Object other) {
		return other instanceof UploadPlayerTask;
	}
	
	@Override
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		long value = this.playerId;
		result = result * PRIME + (int) (value >>> 32 ^ value);
		return result;
	}
}
