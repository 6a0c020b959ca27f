package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;

import java.io.File;

/**
 * A deployed application: one context of one domain, exploded under domain/.
 */
public interface IApplication
{
	/**
	 * Called with the exploded context folder. In Application the getters return null until it has
	 * run.
	 */
	void initialize(File contextDirectory) throws ServiceException;

	String getDomain();

	String getApplicationContext();

	String getApplicationPath();
}
