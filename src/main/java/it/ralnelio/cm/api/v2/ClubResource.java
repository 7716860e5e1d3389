/*
 * Serves club data over HTTP under /v2/clubs, pairing each club with the cash and jackpot layout
 * ids kept as preferences. An update runs in a set order: check the ids and any new logo path,
 * save, translate save failures, delete the replaced logo, copy the new one from temp to media,
 * store the layout preferences, switch the JVM default locale if needed, and upload the club
 * remotely. A logo is first posted to the logo endpoint, which returns the file name that the
 * later update refers to.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jersey.multipart.FormDataParam;

import it.ralnelio.cm.data.Club;
import it.ralnelio.cm.exception.CreditsFormulaException;
import it.ralnelio.cm.exception.PointsFormulaException;
import it.ralnelio.cm.exception.SaveFileException;
import it.ralnelio.cm.platform.ClubService;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.remote.RemoteService;
import it.ralnelio.cm.service.LeagueService;
import it.ralnelio.cm.service.PlayerService;
import it.ralnelio.cm.to.ClubTO;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionSystemException;

@Component
@Path("/v2/clubs")
public class ClubResource {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	/**
	 * Both directories come from JVM system properties and serve as the bases that isWithinDir
	 * checks logo names against.
	 */
	@Value("#{systemProperties.cm_media_dir}")
	private String mediaDirPath;

	@Value("#{systemProperties.cm_temp_dir}")
	private String tmpDirPath;

	@Autowired
	private ClubService clubService;

	@Autowired
	private LeagueService leagueService;

	@Autowired
	private PlayerService playerService;

	@Autowired
	private PreferenceService preferenceService;

	@Autowired
	private RemoteService remoteService;

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	public List<ClubTO> getAll() {
		// The two layout preferences are read again for each club, so every club in the list gets
		// the same values.
		return this.clubService.getAll().stream()
        		.map(c -> new ClubTO(c, preferenceService.getValue("club.layout.cash"), preferenceService.getValue("club.layout.jackpot")))
        		.collect(Collectors.toList());
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("{id}")
	public ClubTO get(@PathParam("id") long clubId) {
		return new ClubTO(this.clubService.get(clubId), preferenceService.getValue("club.layout.cash"), preferenceService.getValue("club.layout.jackpot"));
	}
	
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@PUT
	@Path("{id}")
	public ClubTO put(@PathParam("id") long clubId, ClubTO club) throws PointsFormulaException, CreditsFormulaException {
		Preconditions.checkArgument(Objects.equal(clubId, club.getId()));

		// The stored club is loaded before saving so its logo can be compared with the incoming
		// one.
		Club old = this.clubService.get(clubId), result;
		Club entity = club.toEntity();
		// Only a non-empty logo that differs from the stored one is checked, and it must resolve
		// strictly inside both the temp and the media directory. For example, "C_1.png" passes,
		// while "../x.png" normalises to outside the base and throws IllegalArgumentException
		// before anything is saved.
		if (!Strings.isNullOrEmpty(entity.getLogo()) && !Objects.equal(old.getLogo(), entity.getLogo())
				&& (!isWithinDir(tmpDirPath, entity.getLogo()) || !isWithinDir(mediaDirPath, entity.getLogo()))) {
			throw new IllegalArgumentException("Invalid logo path");
		}
		try {
			result = this.clubService.save(entity);
		} catch (Exception ex) {
			// The formula exceptions are cast to WebApplicationException so their response entity
			// can be logged before rethrowing. Constraint violations, direct or wrapped in a
			// TransactionSystemException, are logged one by one and rethrown. Any other exception
			// becomes an IllegalStateException carrying only the message.
			if (ex instanceof PointsFormulaException || ex instanceof CreditsFormulaException) {
				WebApplicationException wae = (WebApplicationException)ex;
				logger.warn(wae.getResponse().getEntity().toString());
				throw wae;
			}
			else if (ex instanceof TransactionSystemException) {
				TransactionSystemException tse = (TransactionSystemException)ex;
				if (tse.getCause() instanceof ConstraintViolationException) {
					ConstraintViolationException cve = (ConstraintViolationException)tse.getCause();
					for (ConstraintViolation<?> cv : cve.getConstraintViolations()) {
						logger.warn("{} constraint violation: {}",
								cv.getPropertyPath().toString(), cv.getMessage());
					}
				}
				throw tse;
			}
			else if (ex instanceof ConstraintViolationException) {
				ConstraintViolationException cve = (ConstraintViolationException)ex;
				for (ConstraintViolation<?> cv : cve.getConstraintViolations()) {
					logger.warn("{} constraint violation: {}",
							cv.getPropertyPath().toString(), cv.getMessage());
				}
				throw cve;
			}
			else {
				throw new IllegalStateException(ex.getMessage());
			}
		}

		// Deletes the old logo only when it was set, has changed, and lies inside the media
		// directory; each '/' becomes the platform separator first.
		if (!Strings.isNullOrEmpty(old.getLogo()) && !Objects.equal(old.getLogo(), result.getLogo())
				&& isWithinDir(mediaDirPath, old.getLogo())) {
			PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getLogo().replace("/", File.separator)));
		}

		if (!Strings.isNullOrEmpty(result.getLogo()) && !Objects.equal(old.getLogo(), result.getLogo())) {
			// The new logo name was checked before saving to resolve inside both the temp and media
			// directories; it is copied from temp to media.
			PlatformUtil.copyFile(tmpDirPath, mediaDirPath, result.getLogo());
		}

		// Stores a null layout id as an empty string, which CashResource.getStandingsLayout fails
		// to parse and so falls back to the lowest-id cash layout.
		preferenceService.setValue("club.layout.cash", club.getCashLayoutId() != null ? club.getCashLayoutId().toString() : "");
		preferenceService.setValue("club.layout.jackpot", club.getJackpotLayoutId() != null ? club.getJackpotLayoutId().toString() : "");

		// Comparing language tags skips resetting the process-wide default locale when it already
		// matches; any change affects every later locale-sensitive call in the JVM.
		Locale currLocale = Locale.getDefault();
		Locale newLocale = result.getLanguage().toLocale();
		if (!currLocale.toLanguageTag().equals(newLocale.toLanguageTag())) {
			Locale.setDefault(newLocale);
		}
			
		// Called last, after the save, file changes and preference writes; an exception earlier in
		// the method skips it.
		remoteService.uploadClub();
		
		return new ClubTO(result, preferenceService.getValue("club.layout.cash"), preferenceService.getValue("club.layout.jackpot"));
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("{id}/credits_plus")
	public BigDecimal positiveCredits(@PathParam("id") long clubId) {
		return this.playerService.getPositiveCredits();
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("{id}/credits_minus")
	public BigDecimal negativeCredits(@PathParam("id") long clubId) {
		return this.playerService.getNegativeCredits();
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("{id}/provision")
	public BigDecimal provision(@PathParam("id") long clubId) {
		return this.leagueService.getTotalProvisionForNotEnded();
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("{id}/recalculate_points")
	public boolean recalculatePoints(@PathParam("id") long clubId) {
		this.clubService.recalculatePoints(clubId);
		return true;
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("{id}/points_recalculation_done")
	public boolean isPointsRecalculationDone(@PathParam("id") long clubId) {
		return this.clubService.isPointsRecalculationDone();
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@Path("{id}/clear_status_points")
	public boolean clearStatusPoints(@PathParam("id") long clubId) {
		this.clubService.clearStatusPoints();
		return true;
	}

	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@POST
	@Path("{id}/logo")
	public String postPicture(@PathParam("id") long clubId, @FormDataParam("file") InputStream inputStream) throws SaveFileException {
		Preconditions.checkNotNull(inputStream);
		String fileName = String.format("C_%d.%s", System.currentTimeMillis(), "png");
		File destFile = PlatformUtil.saveToFileAndCloseStream(inputStream, tmpDirPath, fileName);
		if (destFile == null) {
			throw new SaveFileException();
		}

		return fileName;
	}

	/**
	 * Normalises the absolute base and the resolved target, then requires the target to start with
	 * the base without being equal to it. With base /m, "a/b.png" gives /m/a/b.png and true, ""
	 * gives /m itself and false, and "a/../../x" gives /x and false.
	 */
	private static boolean isWithinDir(String baseDir, String relativePath) {
		java.nio.file.Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		java.nio.file.Path target = base.resolve(relativePath.replace("/", File.separator)).normalize();
		return target.startsWith(base) && !target.equals(base);
	}

}
