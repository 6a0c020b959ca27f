/*
 * Keeps the serializer configurations in one static list. initialize swaps in a copy of the given
 * list and logs each entry's name and class, under the class lock.
 */
package com.zenlafen.core.common.serializer;

import com.zenlafen.core.common.service.LOGGER;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the serializers the net configuration names.
 */
public final class SerializerFactory
{
	private static final String CLASS_NAME = SerializerFactory.class.getName();
	private static List<SerializerConfig> m_serializerConfigList = new ArrayList<SerializerConfig>();

	private SerializerFactory()
	{}

	public static synchronized void initialize(List<SerializerConfig> serializerConfigList)
	{
		// The copy means later changes to the caller's list do not reach the factory; a null list
		// throws NullPointerException.
		m_serializerConfigList = new ArrayList<SerializerConfig>(serializerConfigList);
		for (SerializerConfig config : m_serializerConfigList)
			LOGGER.info(CLASS_NAME, "serializer[" + config.getName() + "] class[" + config.getClassName() + "]");
	}
}
