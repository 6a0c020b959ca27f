package com.zenlafen.core.common.util;

import com.zenlafen.core.common.service.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers, and the folder lock shared by the loader and its scanner.
 */
public final class FileUtil
{
	private static final String LOCK_FILE = ".lock";

	private FileUtil()
	{}

	/**
	 * Locks a folder by creating a .lock file inside it.
	 */
	public static void lock(File directory) throws ServiceException
	{
		try
		{
			// createNewFile leaves an existing lock file as it is. Only an I/O failure, such as a
			// missing folder, throws.
			new File(directory, LOCK_FILE).createNewFile();
		}
		catch (IOException e)
		{
			throw new ServiceException("could not lock[" + directory.getAbsolutePath() + "]", e);
		}
	}

	public static void unlock(File directory)
	{
		// Unlocking a folder that holds no lock file does nothing.
		new File(directory, LOCK_FILE).delete();
	}

	public static boolean isLocked(File directory)
	{
		return (new File(directory, LOCK_FILE).exists());
	}

	public static void copyFile(File source, File target) throws IOException
	{
		// An existing target is overwritten.
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes a folder and everything below it.
	 */
	public static void deleteDirectory(File directory)
	{
		// listFiles gives null for a missing folder or a plain file; then only the delete below
		// runs.
		File[] files = directory.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// A symbolic link to a folder is deleted as a link, so its target's contents stay.
				if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		// The folder itself goes last, once its contents are gone.
		directory.delete();
	}

	/**
	 * Encrypted settings are not supported: no decoder ships with the engine, so this always
	 * throws. Start the engine with the plain conf/config.properties.
	 */
	public static ByteArrayOutputStream decryptFile(File file, String key) throws ServiceException
	{
		throw new ServiceException("encrypted settings[" + file.getPath() + "] are not supported: start the engine with the plain conf/config.properties");
	}
}
