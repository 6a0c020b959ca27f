package com.zenlafen.core.common.literals;

/**
 * Marker interface shared by the engine's classes.
 */
public interface Literals
{
}
