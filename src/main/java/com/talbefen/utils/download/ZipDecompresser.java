/*
 * Opens the archive with ZipFile and walks its entries in order. Each file is copied through a 1
 * KB buffer to the destination folder joined with the entry name, after its parent folders are
 * created. The archive is closed even when an entry fails.
 */
package com.talbefen.utils.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every entry of a zip file, folders included, under the destination folder. A file that
 * is not a zip archive throws.
 */
public class ZipDecompresser
{
	private String zipFile;
	private String location;

	public ZipDecompresser(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			byte[] buffer = new byte[1024];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File f = new File(location, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parent folders are created here because an archive may list a file before its
				// folder entry, or without one at all.
				f.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				FileOutputStream fout = new FileOutputStream(f);
				int len;
				while ((len = in.read(buffer)) > 0) {
					fout.write(buffer, 0, len);
				}
				fout.close();
				in.close();
			}
		}
		finally {
			zip.close();
		}
	}
}
