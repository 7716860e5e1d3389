/*
 * Exposes REST endpoints to list, fetch, save and delete viewer layouts through
 * ViewerLayoutService, and to upload image or audio files. An upload is written under the temp
 * directory, and its relative name, such as "<year>03/<millis>.png", is returned. A later PUT that
 * references that name copies the file from the temp directory into the media directory. When a
 * PUT replaces a file name, or a DELETE removes a layout, the previous media file is removed
 * unless another layout still uses it. isInside keeps file names within the configured directories
 * before files are written, copied or deleted.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.jersey.multipart.FormDataParam;

import it.ralnelio.cm.data.ViewerLayout;
import it.ralnelio.cm.exception.SaveFileException;
import it.ralnelio.cm.platform.PlatformUtil;
import it.ralnelio.cm.service.ViewerLayoutService;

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
@Path("/v2/viewer_layouts")
public class ViewerLayoutResource {
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");
	
	/**
	 * Root for stored media, read from the cm_media_dir system property; layout file names are
	 * relative to it.
	 */
	@Value("#{systemProperties.cm_media_dir}")
	private String mediaDirPath;
	
	/**
	 * Staging area where uploads land until a PUT copies them to the media directory; read from
	 * the cm_temp_dir system property.
	 */
	@Value("#{systemProperties.cm_temp_dir}")
	private String tmpDirPath;
	
	@Autowired
	private ViewerLayoutService viewerLayoutService;
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<ViewerLayout> getAll() {
		return(viewerLayoutService.getAll());
	}
	
	@GET
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ViewerLayout get(@PathParam("id") long layoutId) {
		return(viewerLayoutService.get(layoutId));
	}
	
	@PUT
	@Path("{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ViewerLayout put(@PathParam("id") long layoutId, ViewerLayout viewerLayout) {
		// The path id must equal the body id, else IllegalArgumentException. Each non-empty file
		// name must resolve inside both the temp and media directories.
		Preconditions.checkArgument(layoutId == viewerLayout.getId());
		checkFileName(viewerLayout.getLeftHeaderBg());
		checkFileName(viewerLayout.getRightHeaderBg());
		checkFileName(viewerLayout.getFooterBg());
		checkFileName(viewerLayout.getMainBg());
		checkFileName(viewerLayout.getLevelAudio());
		
		// Load the stored layout before saving, because the old file names are needed to detect
		// changes. An id of 0 or less means a new layout, so old stays null and every non-empty
		// file is copied.
		ViewerLayout old = null;
		if (layoutId > 0) {
			old = viewerLayoutService.get(layoutId);
		}

		ViewerLayout result = null;
		try {
			result =  viewerLayoutService.save(viewerLayout);
		}  catch (ConstraintViolationException ex) {
			// Log each violated property and its message, then rethrow so the caller still
			// receives the failure.
			for ( @SuppressWarnings("rawtypes") ConstraintViolation cv : ex.getConstraintViolations() ) {
				logger.warn("{} constraint violation: {}", cv.getPropertyPath().toString(), cv.getMessage());
			}
			throw ex;
		}
		
		// Each of the five file fields runs the same two steps. Example: old mainBg "a/1.png" and
		// new "a/2.png" deletes a/1.png if no other layout uses it, then copies a/2.png from temp
		// to media. An unchanged name does neither step.
		if (old != null && !Strings.isNullOrEmpty(old.getLeftHeaderBg()) && !Objects.equal(old.getLeftHeaderBg(), result.getLeftHeaderBg()) && isInside(mediaDirPath, old.getLeftHeaderBg())) {
			if (viewerLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getLeftHeaderBg())) {
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getLeftHeaderBg().replace("/", File.separator)));
			}
		}
		// Copy only when the name is new or differs from the old one; '/' in the stored name
		// becomes the platform separator.
		if (!Strings.isNullOrEmpty(result.getLeftHeaderBg()) && (old == null || !Objects.equal(old.getLeftHeaderBg(), result.getLeftHeaderBg()))) {
			PlatformUtil.copyFile(tmpDirPath, mediaDirPath, result.getLeftHeaderBg().replace("/", File.separator));
		}


		if (old != null && !Strings.isNullOrEmpty(old.getRightHeaderBg()) && !Objects.equal(old.getRightHeaderBg(), result.getRightHeaderBg()) && isInside(mediaDirPath, old.getRightHeaderBg())) {
			if (viewerLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getRightHeaderBg())) {
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getRightHeaderBg().replace("/", File.separator)));
			}
		}		
		if (!Strings.isNullOrEmpty(result.getRightHeaderBg()) && (old == null || !Objects.equal(old.getRightHeaderBg(), result.getRightHeaderBg()))) {
			PlatformUtil.copyFile(tmpDirPath, mediaDirPath, result.getRightHeaderBg().replace("/", File.separator));
		}

		
		if (old != null && !Strings.isNullOrEmpty(old.getFooterBg()) && !Objects.equal(old.getFooterBg(), result.getFooterBg()) && isInside(mediaDirPath, old.getFooterBg())) {
			if (viewerLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getFooterBg())) {
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getFooterBg().replace("/", File.separator)));
			}
		}		
		if (!Strings.isNullOrEmpty(result.getFooterBg()) && (old == null || !Objects.equal(old.getFooterBg(), result.getFooterBg()))) {
			PlatformUtil.copyFile(tmpDirPath, mediaDirPath, result.getFooterBg().replace("/", File.separator));
		}

		
		if (old != null && !Strings.isNullOrEmpty(old.getMainBg()) && !Objects.equal(old.getMainBg(), result.getMainBg()) && isInside(mediaDirPath, old.getMainBg())) {
			if (viewerLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getMainBg())) {
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getMainBg().replace("/", File.separator)));
			}
		}		
		if (!Strings.isNullOrEmpty(result.getMainBg()) && (old == null || !Objects.equal(old.getMainBg(), result.getMainBg()))) {
			PlatformUtil.copyFile(tmpDirPath, mediaDirPath, result.getMainBg().replace("/", File.separator));
		}
		
		
		
		// Audio goes through the audio usage check instead of the image one.
		if (old != null && !Strings.isNullOrEmpty(old.getLevelAudio()) && !Objects.equal(old.getLevelAudio(), result.getLevelAudio()) && isInside(mediaDirPath, old.getLevelAudio())) {
			if (viewerLayoutService.audioIsNotUsedByOtherLayouts(old.getId(), old.getLevelAudio())) {
				PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getLevelAudio().replace("/", File.separator)));
			}
		}		
		if (!Strings.isNullOrEmpty(result.getLevelAudio()) && (old == null || !Objects.equal(old.getLevelAudio(), result.getLevelAudio()))) {
			PlatformUtil.copyFile(tmpDirPath, mediaDirPath, result.getLevelAudio().replace("/", File.separator));
		}
		
		return(result);
	}

	@DELETE
	@Path("{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public boolean delete(@PathParam("id") long layoutId) {
		// Ids of 0 or less are never stored layouts, so nothing is deleted and false is returned.
		if (layoutId <=0) {
			return(false);
		}
		// Fetch before deleting, since the file names are needed after the record is gone.
		ViewerLayout old = viewerLayoutService.get(layoutId);
		viewerLayoutService.delete(layoutId);
		// A file is removed only if it lies inside the media directory and no other layout uses
		// it. If the layout was not found, this step is skipped and true is still returned.
		if (old != null) {
			if (!Strings.isNullOrEmpty(old.getLeftHeaderBg()) && isInside(mediaDirPath, old.getLeftHeaderBg())) {
				if (viewerLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getLeftHeaderBg())) {
					PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getLeftHeaderBg().replace("/", File.separator)));
				}
			}
			
			if (!Strings.isNullOrEmpty(old.getRightHeaderBg()) && isInside(mediaDirPath, old.getRightHeaderBg())) {
				if (viewerLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getRightHeaderBg())) {
					PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getRightHeaderBg().replace("/", File.separator)));
				}
			}
			
			if (!Strings.isNullOrEmpty(old.getFooterBg()) && isInside(mediaDirPath, old.getFooterBg())) {
				if (viewerLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getFooterBg())) {
					PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getFooterBg().replace("/", File.separator)));
				}
			}
			
			if (!Strings.isNullOrEmpty(old.getMainBg()) && isInside(mediaDirPath, old.getMainBg())) {
				if (viewerLayoutService.imageIsNotUsedByOtherLayouts(old.getId(), old.getMainBg())) {
					PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getMainBg().replace("/", File.separator)));
				}
			}			

			if (!Strings.isNullOrEmpty(old.getLevelAudio()) && isInside(mediaDirPath, old.getLevelAudio())) {
				if (viewerLayoutService.audioIsNotUsedByOtherLayouts(old.getId(), old.getLevelAudio())) {
					PlatformUtil.deleteFile(Paths.get(mediaDirPath, old.getLevelAudio().replace("/", File.separator)));
				}
			}		
		}
		return(true);
	}
	
	@POST
	@Path("image")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_PLAIN)
	public String postImage(@QueryParam("position") String position, @FormDataParam("file") InputStream inputStream) throws SaveFileException {
		// position must be non-empty but does not affect the name; the file is always saved with a
		// png extension.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(position));
		Preconditions.checkNotNull(inputStream);
		DateTime now = DateTime.now();
		// The name is the year, the zero-padded month, a slash and the current millis, so uploads
		// group into monthly subfolders; e.g. month 3 gives "<year>03/<millis>.png".
		String fileName = String.format("%d%02d/%d.%s", now.getYear(), now.getMonthOfYear(), System.currentTimeMillis(), "png");

		File destFile = PlatformUtil.saveToFileAndCloseStream(inputStream, tmpDirPath, fileName);
		
		// A null file from the save means writing failed, which surfaces as SaveFileException.
		if (destFile == null) {
			throw(new SaveFileException());
		}
		return(fileName);
	}	
	
	@POST
	@Path("audio")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_PLAIN)
	public String postAudio(@FormDataParam("extension") String fileExt, @FormDataParam("file") InputStream inputStream) {
		Preconditions.checkNotNull(inputStream);
		DateTime now = DateTime.now();
		String fileName = String.format("%d%02d/%d.%s", now.getYear(), now.getMonthOfYear(), System.currentTimeMillis(), fileExt);
		// The client supplies the extension, so the built name is checked to stay inside the temp
		// directory before anything is written.
		Preconditions.checkArgument(isInside(tmpDirPath, fileName));

		File destFile = PlatformUtil.saveToFileAndCloseStream(inputStream, tmpDirPath, fileName);
		
		if (destFile == null) {
			throw(new SaveFileException());
		}
		return(fileName);
	}	
	
	private void checkFileName(String name) {
		// Null or empty names mean no file and pass unchecked.
		if (!Strings.isNullOrEmpty(name)) {
			Preconditions.checkArgument(isInside(tmpDirPath, name) && isInside(mediaDirPath, name));
		}
	}
	
	private static boolean isInside(String baseDir, String name) {
		// Resolve name against the absolute, normalized base and require the result to sit
		// strictly below it. With base /m, "a/1.png" gives /m/a/1.png and returns true; "../x"
		// normalizes to /x and returns false; "" gives /m itself and returns false. A null baseDir
		// resolves against the working directory.
		java.nio.file.Path base = Paths.get(Strings.nullToEmpty(baseDir)).toAbsolutePath().normalize();
		java.nio.file.Path target = base.resolve(name.replace("/", File.separator)).normalize();
		return(target.startsWith(base) && !target.equals(base));
	}
	
}
