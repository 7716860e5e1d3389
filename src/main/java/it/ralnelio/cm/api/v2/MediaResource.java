/*
 * Serves the media directory as JSON over JAX-RS: one endpoint lists its subdirectory names, the
 * other lists image file names inside a named subdirectory. Both resolve against a base path
 * injected from a system property, skip null entries and UTF-8 path-encode each name before
 * returning it.
 */
package it.ralnelio.cm.api.v2;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import it.ralnelio.cm.platform.PlatformUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

@Component
@Path("/v2/media")
@Produces(MediaType.APPLICATION_JSON)
public class MediaResource {

	@Value("#{systemProperties.cm_media_dir}")
	private String mediaDirPath;

	@GET
	@Path("dirs")
	public List<String> getMediaDirectories() {
		final List<File> directories = PlatformUtil.listSubDirs(Paths.get(mediaDirPath));
		final List<String> dirNames = Lists.newArrayListWithExpectedSize(directories.size());
		for (File dir : directories) {
			if (dir == null) {
				continue;
			}
			try {
				// Names are encoded as URL path segments, so a client can pass one back as
				// dirs/{name}.
				dirNames.add(UriUtils.encodePath(dir.getName(), Charsets.UTF_8.toString()));
			}
			catch (UnsupportedEncodingException e) {}
		}
		return dirNames;
	}

	@GET
	@Path("dirs/{name}")
	public List<String> getMediaDirectoryContent(@PathParam("name") String dirName) {
		// A null or empty name throws IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(dirName));

		// Both paths are normalized before comparing, so a name like "../x" resolves outside
		// baseDir, fails startsWith and is rejected; "." resolves to baseDir itself and passes.
		final java.nio.file.Path baseDir = Paths.get(mediaDirPath).toAbsolutePath().normalize();
		final java.nio.file.Path dir = Paths.get(mediaDirPath, dirName).toAbsolutePath().normalize();
		Preconditions.checkArgument(dir.startsWith(baseDir));

		final List<File> images = PlatformUtil.listImages(dir);
		final List<String> imgNames = Lists.newArrayListWithExpectedSize(images.size());
		for (File img : images) {
			if (img == null) {
				continue;
			}
			try {
				// Image names get the same encoding as directory names.
				imgNames.add(UriUtils.encodePath(img.getName(), Charsets.UTF_8.toString()));
			}
			catch (UnsupportedEncodingException e) {}
		}
		return imgNames;
	}
}
