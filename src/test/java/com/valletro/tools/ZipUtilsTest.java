/*
 * Checks that ZipUtils.unZip reports a file that is not a zip archive as false instead of
 * throwing.
 */
package com.valletro.tools;

import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class ZipUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unZipFailsOnBrokenFile() throws Exception {
		File broken = tmp.newFile("12689.zip");
		// Plain text makes ZipFile's constructor throw a ZipException, which is an IOException, so
		// unZip returns false before extracting anything.
		Files.write(broken.toPath(), "not a zip".getBytes("UTF-8"));
		assertFalse(ZipUtils.unZip(broken.getPath(), tmp.getRoot().getPath()));
	}
}
