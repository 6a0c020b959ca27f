package com.zenlafen.core.common.interfaces;

/**
 * The loader's queue folder scanner, as registered in the service context.
 */
public interface IScannerService
{
}
