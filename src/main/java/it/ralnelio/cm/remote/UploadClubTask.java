/*
 * Uploads the first stored club to the remote service and copies fields from the service's reply
 * back onto the local club. execute converts the club, sends it with putClub, and passes the club
 * id and the non-null reply to persistInTransaction. persist, the override of the base-class hook,
 * reloads the club by id and saves it only when a returned field differs.
 */
package it.ralnelio.cm.remote;

import com.google.common.base.Objects;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.repository.ClubRepository;
import it.ralnelio.cmweb.api.client.dto.ClubDTO;

import java.util.Iterator;

import lombok.EqualsAndHashCode;

/**
 * Only the repository is excluded, so equality rests on the base-class state.
 */
@EqualsAndHashCode(callSuper = true, exclude = {"clubRepository"})
final class UploadClubTask extends AbstractTask<Void> {

	private final ClubRepository clubRepository;
	
	private UploadClubTask() {
		super();
		// The repository is looked up by bean name, and the cast fails if that bean has another
		// type.
		clubRepository = (ClubRepository) AppContext.getBean("clubRepository");
	}
	
	public static UploadClubTask of() {
		return new UploadClubTask();
	}

	@Override
	public Void execute() throws Exception {
		Iterator<Club> iter = this.clubRepository.findAll().iterator();
		if (!iter.hasNext()) {
			return null;
		}
		
		// Only the first club is uploaded, and any further clubs are ignored.
		Club club = iter.next();
		ClubDTO payload = getRemoteDataConverter().toClubDTO(club);
		// A null conversion ends the task without any remote call.
		if (payload == null) {
			return null;
		}
		
		ClubDTO result = getRemoteClientService().putClub(payload);
		// A null reply leaves the local club untouched.
		if (result != null) {
			persistInTransaction(club.getId(), result);
		}
		return null;
	}

	@Override
	protected Object persist(Object localPK, Object remoteObject) {
		ClubDTO remote = (ClubDTO) remoteObject;
		Club local = clubRepository.findById((Long) localPK);
		boolean changed = false;
		if (!Objects.equal(local.getExpirationDate(), remote.getExpirationDate())) {
			local.setExpirationDate(remote.getExpirationDate());
			changed = true;
		}
		if (local.getPreExpirationValidityDays() != remote.getPreExpirationValidityDays()) {
			local.setPreExpirationValidityDays(remote.getPreExpirationValidityDays());
			changed = true;
		}
		// A null remote flag counts as false, so a local true becomes false.
		boolean mobileTrackerEn = remote.getMobileTrackerEnabled() != null ? remote.getMobileTrackerEnabled() : false;
		if (local.isMobileTrackerEnabled() != mobileTrackerEn) {
			local.setMobileTrackerEnabled(mobileTrackerEn);
			changed = true;
		}
		// Saving happens only on a difference, so identical data causes no write.
		if (changed) {
			local = clubRepository.save(local);
		}
		return local;
	}
	
}
