package it.ralnelio.cm.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MRUFileComparatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * LifecycleService keeps the first backups in this order and deletes the rest, so the newest
	 * must come first.
	 */
	@Test
	public void newestFileComesFirst() throws Exception {
		File old = tmp.newFile("store.h2.db.2024-10.bak");
		File newest = tmp.newFile("store.h2.db.2024-30.bak");
		File middle = tmp.newFile("store.h2.db.2024-20.bak");
		old.setLastModified(1_000_000_000_000L);
		middle.setLastModified(1_100_000_000_000L);
		newest.setLastModified(1_200_000_000_000L);

		List<File> files = Arrays.asList(old, newest, middle);
		files.sort(new MRUFileComparator());

		assertEquals(Arrays.asList(newest, middle, old), files);
	}
}
