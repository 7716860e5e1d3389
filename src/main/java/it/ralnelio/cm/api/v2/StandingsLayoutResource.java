/*
 * Manages standings layouts and their three background images (left header, right header, footer)
 * under /v2/standings_layouts. postImage stores an uploaded image in the temp directory and
 * returns its relative name. put saves a layout that names such images, copies new or changed ones
 * into the media directory, and deletes replaced ones there that no other layout uses; delete
 * applies the same cleanup. Image names are relative paths with "/" separators, checked by
 * isInsideDir against the configured directories.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jersey.multipart.FormDataParam;

import it.ralnelio.cm.data.StandingsLayout;
import it.ralnelio.cm.exception.SaveFileException;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.repository.StandingsLayoutRepository;
import it.ralnelio.cm.service.StandingsLayoutService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/standings_layouts")
public class StandingsLayoutResource {

	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	/**
	 * Both directories are read from JVM system properties through SpEL, and image names are
	 * resolved relative to them.
	 */
	@Value("#{systemProperties.cm_media_dir}")
	private String mediaDirPath;
	
	@Value("#{systemProperties.cm_temp_dir}")
	private String tmpDirPath;

	@Autowired
	private StandingsLayoutService standingsLayoutService;

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<StandingsLayout> getAll(@QueryParam("type") StandingsLayout.Type type) {
		if (type != null)
		{
			// With a type filter, layouts are sorted by name ascending. Without one, the service's
			// full list is returned in the service's own order.
			return standingsLayoutService.getByType(type, StandingsLayoutRepository.OrderBy.nameAsc());
		}
		else
		{
			return standingsLayoutService.getAll();
		}
	}
	
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public StandingsLayout get(@PathParam("id") long layoutId)
	{
		return standingsLayoutService.get(layoutId);
	}

	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public StandingsLayout put(@PathParam("id") long layoutId, StandingsLayout standingsLayout) {
		
		// The path id must equal the body id, or IllegalArgumentException is thrown. An id of 0 or
		// less skips loading an old layout below.
		Preconditions.checkArgument(layoutId == standingsLayout.getId());
		// Each background name must be empty or resolve under both the temp and the media
		// directory. A name such as "../x.png" is rejected before anything is saved or copied.
		Preconditions.checkArgument(isInsideDir(tmpDirPath, standingsLayout.getLeftHeaderBg())
				&& isInsideDir(mediaDirPath, standingsLayout.getLeftHeaderBg()));
		Preconditions.checkArgument(isInsideDir(tmpDirPath, standingsLayout.getRightHeaderBg())
				&& isInsideDir(mediaDirPath, standingsLayout.getRightHeaderBg()));
		Preconditions.checkArgument(isInsideDir(tmpDirPath, standingsLayout.getFooterBg())
				&& isInsideDir(mediaDirPath, standingsLayout.getFooterBg()));
		
		// The stored layout is read before the save, because after the save its old image names
		// are no longer available. Those names decide which files are deleted or copied below.
		StandingsLayout old = null;
		if (layoutId > 0)
		{
			old = standingsLayoutService.get(layoutId);
		}
		
		StandingsLayout result = null;
		try
		{
			result = standingsLayoutService.save(standingsLayout);
		}
		catch (ConstraintViolationException ex)
		{
			// Violations are logged per property and rethrown before any file is deleted or
			// copied.
			for (ConstraintViolation<?> cv : ex.getConstraintViolations())
			{
				logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
			}
			throw ex;
		}
		// An old image is deleted only when all of these hold: it was set, the saved name differs,
		// it lies inside the media directory, and no other layout still references it.
		if (old != null
				&& !Strings.isNullOrEmpty(old.getLeftHeaderBg())
				&& !Objects.equal(old.getLeftHeaderBg(), result.getLeftHeaderBg()) // changed
				&& isInsideDir(mediaDirPath, old.getLeftHeaderBg())
				&& standingsLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getLeftHeaderBg()))
		{
			// We need to delete old image
			PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getLeftHeaderBg().replace("/", File.separator)));
		}
		// A new or changed image is copied from the temp directory to the same relative name under
		// media, with "/" turned into the platform separator. An unchanged name is not copied
		// again.
		if (!Strings.isNullOrEmpty(result.getLeftHeaderBg())
				&& (old == null || !Objects.equal(old.getLeftHeaderBg(), result.getLeftHeaderBg()))) // new or changed
		{
			PlatformUtil.copyFile(tmpDirPath, mediaDirPath, result.getLeftHeaderBg().replace("/", File.separator));
		}
		
		// Same delete-then-copy steps for the right header image.
		if (old != null
				&& !Strings.isNullOrEmpty(old.getRightHeaderBg())
				&& !Objects.equal(old.getRightHeaderBg(), result.getRightHeaderBg()) // changed
				&& isInsideDir(mediaDirPath, old.getRightHeaderBg())
				&& standingsLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getRightHeaderBg()))
		{
			// We need to delete old image
			PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getRightHeaderBg().replace("/", File.separator)));
		}
		if (!Strings.isNullOrEmpty(result.getRightHeaderBg())
				&& (old == null || !Objects.equal(old.getRightHeaderBg(), result.getRightHeaderBg()))) // new or changed
		{
			PlatformUtil.copyFile(tmpDirPath, mediaDirPath, result.getRightHeaderBg().replace("/", File.separator));
		}
		
		// Same delete-then-copy steps for the footer image.
		if (old != null
				&& !Strings.isNullOrEmpty(old.getFooterBg())
				&& !Objects.equal(old.getFooterBg(), result.getFooterBg()) // changed
				&& isInsideDir(mediaDirPath, old.getFooterBg())
				&& standingsLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getFooterBg()))
		{
			// We need to delete old image
			PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getFooterBg().replace("/", File.separator)));
		}
		if (!Strings.isNullOrEmpty(result.getFooterBg())
				&& (old == null || !Objects.equal(old.getFooterBg(), result.getFooterBg()))) // new or changed
		{
			PlatformUtil.copyFile(tmpDirPath, mediaDirPath, result.getFooterBg().replace("/", File.separator));
		}		
		return result;
	}
	
	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean delete(@PathParam("id") long layoutId) {
		
		// A non-positive id returns false without any lookup or deletion.
		if (layoutId <= 0) return false;
		
		// The layout is loaded before it is deleted so its image names are still known for
		// cleanup. If it is null, only the service delete runs.
		StandingsLayout old = standingsLayoutService.get(layoutId);
		standingsLayoutService.delete(layoutId);
		if (old != null)
		{
			// Each image is removed only if it is set, lies inside the media directory and is not
			// referenced by another layout, checked against the deleted layout's id.
			if (!Strings.isNullOrEmpty(old.getLeftHeaderBg())
					&& isInsideDir(mediaDirPath, old.getLeftHeaderBg())
					&& standingsLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getLeftHeaderBg()))
			{
				// We need to delete old image
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getLeftHeaderBg().replace("/", File.separator)));
			}
			if (!Strings.isNullOrEmpty(old.getRightHeaderBg())
					&& isInsideDir(mediaDirPath, old.getRightHeaderBg())
					&& standingsLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getRightHeaderBg()))
			{
				// We need to delete old image
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getRightHeaderBg().replace("/", File.separator)));
			}
			if (!Strings.isNullOrEmpty(old.getFooterBg())
					&& isInsideDir(mediaDirPath, old.getFooterBg())
					&& standingsLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getFooterBg()))
			{
				// We need to delete old image
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getFooterBg().replace("/", File.separator)));
			}
		}
		return true;
	}
	
	@POST
	@Path("image")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_PLAIN)
	public String postImage(@QueryParam("position") String position, @FormDataParam("extension") String fileExt, @FormDataParam("file") InputStream inputStream) throws SaveFileException {
		// Position must be non-empty and the stream must be present. Neither position nor the
		// extension field affects the stored name, which always ends in .png.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(position));
		Preconditions.checkNotNull(inputStream);
		
		DateTime now = DateTime.now();
		// The folder is the year followed by the zero-padded month (month 3 gives "<year>03"), and
		// the file name is the current epoch milliseconds.
		String fileName = String.format("%d%02d/%d.%s", now.getYear(), now.getMonthOfYear(), System.currentTimeMillis(), "png");
		File destFile = PlatformUtil.saveToFileAndCloseStream(inputStream, tmpDirPath, fileName);
		// A null result from the save helper becomes SaveFileException. On success, the relative
		// name is returned, and it is the value put expects in a layout's image fields.
		if (destFile == null)
		{
			throw new SaveFileException();
		}
		return fileName;
	}
	
	/**
	 * An empty name counts as inside. Example with base "/m": "a/b.png" normalizes to "/m/a/b.png"
	 * and returns true; "../b.png" becomes "/b.png" and returns false; "." becomes "/m" itself and
	 * returns false, because the target must lie strictly below the base.
	 */
	private static boolean isInsideDir(String baseDir, String relPath) {
		if (Strings.isNullOrEmpty(relPath)) return true;
		java.nio.file.Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		java.nio.file.Path target = base.resolve(relPath.replace("/", File.separator)).normalize();
		return target.startsWith(base) && !target.equals(base);
	}
}
