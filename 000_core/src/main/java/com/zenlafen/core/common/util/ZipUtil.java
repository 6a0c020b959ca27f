package com.zenlafen.core.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Reads, writes and unpacks zip archives (.jar and .war files included).
 */
public final class ZipUtil
{
	private ZipUtil()
	{}

	/**
	 * Returns the bytes of the first entry called name, or ending in "/name", null when there is
	 * none.
	 */
	public static byte[] extractFile(File archive, String name) throws IOException
	{
		// The first match in archive order wins. "web.xml" matches "WEB-INF/web.xml" but not
		// "myweb.xml", thanks to the "/".
		try (ZipFile zipFile = new ZipFile(archive))
		{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory() && (entry.getName().equals(name) || entry.getName().endsWith("/" + name)))
				{
					try (InputStream is = zipFile.getInputStream(entry))
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The whole entry is held in memory.
						is.transferTo(baos);
						return (baos.toByteArray());
					}
				}
			}
		}

		return (null);
	}

	/**
	 * Zips every file below the folder that the filter accepts (a null filter takes them all),
	 * with paths relative to the folder.
	 */
	public static void zip(File directory, File zipFile, FilenameFilter filter) throws IOException
	{
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile)))
		{
			// An empty prefix keeps entry names relative to the folder, such as "sub/a.txt".
			zip(directory, "", zos, filter);
		}
	}

	private static void zip(File directory, String prefix, ZipOutputStream zos, FilenameFilter filter) throws IOException
	{
		File[] files = directory.listFiles();
		// A missing or unreadable folder adds nothing.
		if (files == null)
			return;

		for (File file : files)
		{
			// Folders are always walked; the filter only picks files, and empty folders get no
			// entry.
			if (file.isDirectory())
			{
				zip(file, prefix + file.getName() + "/", zos, filter);
			}
			else if ((filter == null) || filter.accept(directory, file.getName()))
			{
				// Names are joined with "/" whatever the platform separator.
				zos.putNextEntry(new ZipEntry(prefix + file.getName()));
				try (InputStream is = new FileInputStream(file))
				{
					is.transferTo(zos);
				}
				zos.closeEntry();
			}
		}
	}

	/**
	 * Unpacks the archive into the folder, each entry keeping its path. The last argument is
	 * taken as the loader passes it; entries always keep their paths.
	 */
	public static void unzip(File archive, File directory, int mode) throws IOException
	{
		try (ZipFile zipFile = new ZipFile(archive))
		{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				File target = new File(directory, entry.getName());
				if (entry.isDirectory())
				{
					// Folder entries are created even when they hold no files.
					target.mkdirs();
					continue;
				}

				// Parents are made for each file too, since an archive may list a file before its
				// folder, or not list the folder at all.
				target.getParentFile().mkdirs();
				// An existing file at the target is overwritten.
				try (InputStream is = zipFile.getInputStream(entry); OutputStream os = new FileOutputStream(target))
				{
					is.transferTo(os);
				}
			}
		}
	}
}
