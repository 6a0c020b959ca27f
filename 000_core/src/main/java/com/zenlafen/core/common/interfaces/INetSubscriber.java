package com.zenlafen.core.common.interfaces;

/**
 * A subscriber of the net service.
 */
public interface INetSubscriber
{
}
