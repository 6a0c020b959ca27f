/*
 * Stand-in for the reactor library's synchronous server, another product's: the same stand-in
 * as com.zenlafen.core.nio.reactor.ReactorServer, under the name the net service knows.
 */
package com.zenlafen.core.nio.synchronous;

/**
 * A server listening on one selector's host and port.
 */
public class ReactorServer extends com.zenlafen.core.nio.reactor.ReactorServer
{
}
