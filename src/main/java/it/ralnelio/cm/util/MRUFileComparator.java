package it.ralnelio.cm.util;

import java.io.File;
import java.util.Comparator;

/**
 * Most recently used first: orders files by last-modified time, newest first.
 */
public class MRUFileComparator implements Comparator<File> {

	@Override
	public int compare(File a, File b) {
		return Long.compare(b.lastModified(), a.lastModified());
	}
}
