/*
 * Extracts every entry of a zip archive under a destination folder, creating folders as needed,
 * and reports success as a boolean instead of throwing.
 */
package com.valletro.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	/**
	 * 解压zipPath到destDir,含其中的目录
	 * @return 解压完成返回true,失败返回false
	 */
	public static boolean unZip(String zipPath, String destDir) {
		try (ZipFile zip = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// A file entry may come before, or without, its folder entry, so each file creates
				// its own parent folders first.
				out.getParentFile().mkdirs();
				try (InputStream is = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					// Copies in 3 KB chunks; read returns -1 at the end of the entry.
					byte[] buf = new byte[3 * 1024];
					int len;
					while ((len = is.read(buf)) != -1) {
						os.write(buf, 0, len);
					}
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException ends the extraction, for example a file that is not a zip or a write
			// that fails. Entries already written stay on disk.
			return false;
		}
	}
}
