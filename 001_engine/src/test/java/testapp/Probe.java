package testapp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.Function;

/**
 * Application code for the security manager tests, loaded through an ApplicationClassLoader:
 * "connect port", "read path", "write path", "loader" (make a class loader) or "cache" (read the
 * response cache) answers allowed or denied.
 */
public class Probe implements Function<String, String>
{
	/**
	 * Only a SecurityException answers denied; an IOException or success answers allowed. Any
	 * command not listed counts as write.
	 */
	public String apply(String command)
	{
		// A limit of 2 keeps any spaces inside the path.
		String[] parts = command.split(" ", 2);
		try
		{
			if (parts[0].equals("connect"))
			{
				try (Socket socket = new Socket())
				{
					// The 500 ms timeout keeps a port with no listener from stalling the test.
					socket.connect(new InetSocketAddress("localhost", Integer.parseInt(parts[1])), 500);
				}
			}
			else if (parts[0].equals("loader"))
				new URLClassLoader(new URL[0]);
			else if (parts[0].equals("cache"))
				ResponseCache.getDefault();
			else if (parts[0].equals("read"))
				new FileInputStream(parts[1]).close();
			else
				new FileOutputStream(parts[1]).close();
			return ("allowed");
		}
		catch (SecurityException e)
		{
			return ("denied");
		}
		catch (IOException e)
		{
			// refused or missing, but not by the security manager
			return ("allowed");
		}
	}
}
