/*
 * Stand-in for the directory service's interface, another product's: only the stand-in
 * com.zenlafen.apps.common.directory.service.DirectoryService implements it.
 */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.apps.common.directory.model.Engine;
import com.zenlafen.apps.common.directory.model.JVM;
import com.zenlafen.apps.common.directory.model.Machine;

/**
 * The directory of machines, JVMs and engines, each record under its key.
 */
public interface IDirectoryService
{
	void putMachine(String key, Machine machine);

	void putJvm(String key, JVM jvm);

	void putEngine(String key, Engine engine);
}
