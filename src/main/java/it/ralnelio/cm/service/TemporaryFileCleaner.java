/*
 * Empties the directory named by the cm_temp_dir system property twice: once after startup, on the
 * task executor so startup does not wait, and once synchronously at shutdown. The directory itself
 * is kept, while files and subdirectories inside it are removed recursively.
 */
package it.ralnelio.cm.service;

import java.io.File;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class TemporaryFileCleaner {
	
	private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

	@Value("#{systemProperties.cm_temp_dir}")
	private String tmpDirPath;
	
	@Autowired
	private TaskExecutor taskExecutor;
	
	@PostConstruct
	public void deleteAfterStart(){
		taskExecutor.execute(this::cleanTmpDirectory);
	}
	
	@PreDestroy
	public void deleteBeforeClose(){
		cleanTmpDirectory();
	}

	private void cleanTmpDirectory(){
		File tmpDir = new File(tmpDirPath);
		if (!tmpDir.exists()){
			return;
		}
		deleteFolder(tmpDir, true);
	}
	
	/**
	 * Deletes every entry of folder, recursing into subdirectories with contentOnly false so they
	 * are removed once emptied. A failed delete is logged as a warning and the walk continues.
	 * listFiles returns null when folder cannot be listed, which leaves nothing to delete.
	 */
	private void deleteFolder(File folder, boolean contentOnly){
		File [] files = folder.listFiles();
		if (files != null){
			for(File f : files){
				if (f != null && f.exists()){
					if (f.isDirectory()){
						deleteFolder(f, false);
					} else {
						logger.debug("Deleting file {}", f.getAbsolutePath());
						if (!f.delete()){
							logger.warn("Failed to delete file {}", f.getAbsolutePath());
						}
					}
				}
			}
		}
		if (!contentOnly){ // do not delete tmp folder!
			logger.debug("Deleting folder {}", folder.getAbsolutePath());
			if (!folder.delete()){
				logger.warn("Failed to delete folder {}", folder.getAbsolutePath());
			}
		}
	}

}
