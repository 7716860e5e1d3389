/*
 * Fetches one player from the remote service and writes it locally, looked up by local id or by
 * network card. execute() loads the local player and decides insert or update. It fetches the
 * PlayerDTO and hands it to persistInTransaction, whose persist override dispatches to create or
 * update on the insert flag. update skips the write when the remote copy is not newer. create
 * resolves clashes on remote id or network card before saving a new record.
 */
package it.ralnelio.cm.remote;

import com.google.common.base.Strings;

import it.ralnelio.cm.data.Player;
import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.PlayerRepository;
import it.ralnelio.cm.repository.SponsorRepository;
import it.ralnelio.cm.repository.TeamRepository;
import it.ralnelio.cmweb.api.client.dto.PlayerDTO;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Equality ignores the insert flag and the beans, so two tasks for the same id or card compare
 * equal.
 */
@Slf4j(topic = "CLUBMANAGER")
@ToString(of = {"id", "networkCard"})
@EqualsAndHashCode(of = {"id", "networkCard"}, callSuper = false)
final class DownloadPlayerTask extends AbstractTask<Player> {

	// Read once at construction. It is null if the system property is unset, and it is passed to
	// paperMessages.savePlayer on updates.
	private final String pictureDirPath;

	private final Long id;

	private final String networkCard;

	// Set by execute() and read by persist(), so execute must run first. Only the constructor sets
	// it false, so once true it stays true for this task.
	private boolean insert;

	private final PaperMessages paperMessages;

	private final PlayerRepository playerRepository;

	private final SponsorRepository sponsorRepository;

	private final TeamRepository teamRepository;

	private DownloadPlayerTask(final Long id, final String networkCard) {
		super();
		this.pictureDirPath = System.getProperty("cm_picture_dir");
		this.id = id;
		this.networkCard = networkCard;
		this.insert = false;

		this.paperMessages = (PaperMessages) AppContext.getBean("paperMessages");
		this.playerRepository = (PlayerRepository) AppContext.getBean("playerRepository");
		this.sponsorRepository = (SponsorRepository) AppContext.getBean("sponsorRepository");
		this.teamRepository = (TeamRepository) AppContext.getBean("teamRepository");
	}

	public static DownloadPlayerTask ofId(final long id) {
		return new DownloadPlayerTask(id, null);
	}

	public static DownloadPlayerTask ofNetworkCard(final String networkCard) {
		return new DownloadPlayerTask(null, networkCard);
	}

	@Override
	public Player execute() throws Exception {
		Player player = null;
		if (id != null) {
			player = playerRepository.findById(id);
		}
		// When both keys are present the network-card lookup overrides the id lookup. Each factory
		// sets only one of them.
		if (networkCard != null && !networkCard.isEmpty()) {
			player = playerRepository.findByNetworkCard(networkCard);
		}
		// A local player without a network card is treated as new.
		if (player == null || player.getNetworkCard() == null || player.getNetworkCard().isEmpty()) {
			//insert
			insert = true;
		}
		// Insert queries by the requested card, update by the card stored on the local player.
		// requireNonNull cannot trip because insert is false only when player is non-null.
		final PlayerDTO result = getRemoteClientService().getPlayer(insert ? networkCard : Objects.requireNonNull(player).getNetworkCard());
		if (result != null) {
			// The local key is the card (String) for insert and the local id (Long) for update.
			// persist casts it by the same flag, so the two must stay paired.
			return (Player) persistInTransaction(insert ? networkCard : Objects.requireNonNull(player).getId(), result);
		}
		return null;
	}

	@Override
	protected Object persist(final Object localPK, final Object remoteObject) {
		final PlayerDTO remote = (PlayerDTO) remoteObject;
		if (insert) {
			return create((String) localPK, remote);
		} else {
			return update((Long) localPK, remote);
		}
	}

	private Player update(final Long id, final PlayerDTO remote) {
		Player local = playerRepository.findById(id);
		// Skips the write when the local row exists, has a positive remote id equal to the remote
		// one, and the remote timestamp is null or not later. Milliseconds are zeroed first: local
		// 10:00:00.900 against remote 10:00:00.200 both become 10:00:00, so nothing is saved.
		if (local != null && local.getRemoteId() > 0
				&& com.google.common.base.Objects.equal(local.getRemoteId(), remote.getId())
				&& (remote.getLastUpdate() == null || !remote.getLastUpdate().withMillisOfSecond(0).isAfter(local.getLastUpdate().withMillisOfSecond(0)))) {
			log.debug("Not updating player {}, local last update is {}, remote last update is {}",
					local, local.getLastUpdate(), remote.getLastUpdate());
			return local;
		}
		// The converter merges the remote data into the local entity.
		local = playerRepository.save(getRemoteDataConverter().toPlayer(sponsorRepository, teamRepository, remote, local));
		paperMessages.savePlayer(local, pictureDirPath);
		return local;
	}

	private Player create(final String clubCard, final PlayerDTO remote) {
		Player local = getRemoteDataConverter().toPlayer(sponsorRepository, teamRepository, remote, null);
		if (!Strings.isNullOrEmpty(clubCard)) {
			local.setClubCard(clubCard);
		}
		// A row with the same remote id wins. With a card it gets that card and a fresh timestamp.
		// Without one it is returned unchanged, and the converted object is discarded.
		Player found = playerRepository.findByRemoteId(local.getRemoteId());
		if (found != null) {
			log.warn("Player with the same remoteId ({}) already exists!", local.getRemoteId());
			if (!Strings.isNullOrEmpty(clubCard)) {
				found.setClubCard(clubCard);
				found.setLastUpdate(DateTime.now());
				return playerRepository.save(found);
			} else {
				return found;
			}
		}
		found = playerRepository.findByNetworkCard(clubCard);
		if (found != null) {
			log.warn("Player with the same network card ({}) already exists!", clubCard);
			// Reusing the found id makes the save overwrite that row with the remote data.
			local.setId(found.getId());
			local.setLastUpdate(DateTime.now());
			return playerRepository.save(local);
		}
		// Fills missing dates. With start S and no expiration, expiration becomes S plus one year
		// and renewal becomes S. With an expiration E but no renewal, renewal becomes E minus one
		// year.
		if (local.getStartDate() == null) {
			local.setStartDate(LocalDate.now());
		}
		if (local.getExpirationDate() == null) {
			local.setExpirationDate(local.getStartDate().plusYears(1));
			local.setRenewDate(local.getStartDate());
		}
		if (local.getRenewDate() == null) {
			local.setRenewDate(local.getExpirationDate() != null ? local.getExpirationDate().minusYears(1) : LocalDate.now());
		}
		local.setLastUpdate(DateTime.now());
		return playerRepository.save(local);
	}

}
