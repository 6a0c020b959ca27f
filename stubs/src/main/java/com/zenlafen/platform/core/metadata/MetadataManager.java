/*
 * Stand-in for the cloud platform library, another product's: knows only local installs, and
 * reads the metadata from this machine.
 */
package com.zenlafen.platform.core.metadata;

import com.zenlafen.platform.common.interfaces.IMetadataManager;
import com.zenlafen.platform.common.literals.Types;
import com.zenlafen.platform.common.models.Metadata;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Metadata of this machine: its host name and address, and the MAC address of its first up,
 * non-loopback interface. Servers bind on localhost.
 */
public class MetadataManager implements IMetadataManager
{
	/**
	 * The metadata type named by a setting, in any case; an unknown name throws.
	 */
	public static Types.MetadataType toMetadataType(String type)
	{
		for (Types.MetadataType metadataType : Types.MetadataType.values())
		{
			if (metadataType.name().equalsIgnoreCase(type))
				return (metadataType);
		}

		throw new IllegalArgumentException("unknown metadata type[" + type + "]");
	}

	public Metadata getMetadata(String type) throws Exception
	{
		InetAddress localHost = InetAddress.getLocalHost();

		return (new Metadata(toMetadataType(type).name().toLowerCase(), "localhost", getMacAddress(), localHost.getHostName(), localHost.getHostAddress()));
	}

	private static String getMacAddress() throws Exception
	{
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			byte[] mac = networkInterface.getHardwareAddress();
			if (networkInterface.isUp() && !networkInterface.isLoopback() && (mac != null) && (mac.length > 0))
			{
				StringBuilder sb = new StringBuilder();
				for (byte b : mac)
					sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
				return (sb.toString());
			}
		}

		return (null);
	}
}
