/*
 * A bean pairing a serializer's name with the name of its implementing class; both are null until
 * set, and SerializerFactory logs each pair.
 */
package com.zenlafen.core.common.serializer;

/**
 * A serializer named in the net configuration.
 */
public class SerializerConfig
{
	private String m_name = null;
	private String m_className = null;

	public String getName()
	{
		return (m_name);
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getClassName()
	{
		return (m_className);
	}

	public void setClassName(String className)
	{
		m_className = className;
	}
}
