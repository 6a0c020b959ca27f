/*
 * Stand-in for the cloud platform library, another product's.
 */
package com.zenlafen.platform.common.literals;

/**
 * Platform types.
 */
public interface Types
{
	/**
	 * Where machine metadata comes from; LOCAL reads this machine.
	 */
	enum MetadataType { LOCAL }
}
