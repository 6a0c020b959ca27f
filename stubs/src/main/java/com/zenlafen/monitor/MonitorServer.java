/*
 * Stand-in for the monitor, another product's server: answers the loader's query for the
 * deactivated applications with the domain.context names it was started with.
 * Start it with: java -cp 'lib/*' com.zenlafen.monitor.MonitorServer <port> [domain.context ...]
 */
package com.zenlafen.monitor;

import com.zenlafen.core.common.service.LOGGER;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Serves GET /monitor/application/fetchDeactivate on the loopback address.
 */
public class MonitorServer
{
	private static final String CLASS_NAME = MonitorServer.class.getName();

	/**
	 * Builds the reply: an ActivationCollection holding one ActivationNode per domain.context.
	 */
	static String toCollection(String[] deactivated) throws IOException
	{
		List<Map<String, String>> nodes = new ArrayList<Map<String, String>>();
		for (String name : deactivated)
		{
			int dot = name.indexOf('.');
			Map<String, String> node = new LinkedHashMap<String, String>();
			node.put("className", "com.zenlafen.core.common.model.ActivationNode");
			node.put("domain", name.substring(0, dot));
			node.put("context", name.substring(dot + 1));
			nodes.add(node);
		}

		Map<String, Object> collection = new LinkedHashMap<String, Object>();
		collection.put("className", "com.zenlafen.core.common.model.ActivationCollection");
		collection.put("nodes", nodes);

		return (new ObjectMapper().writeValueAsString(collection));
	}

	public static HttpServer start(int port, String[] deactivated) throws IOException
	{
		final byte[] reply = toCollection(deactivated).getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/monitor/application/fetchDeactivate", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				LOGGER.forceInfo(CLASS_NAME, "fetchDeactivate from[" + exchange.getRemoteAddress() + "]");
				exchange.sendResponseHeaders(200, reply.length);
				try (OutputStream os = exchange.getResponseBody())
				{
					os.write(reply);
				}
			}
		});
		server.start();
		LOGGER.forceInfo(CLASS_NAME, "monitor listening on port[" + port + "] deactivated" + java.util.Arrays.toString(deactivated));

		return (server);
	}

	public static void main(String[] args) throws IOException
	{
		String[] deactivated = new String[args.length - 1];
		System.arraycopy(args, 1, deactivated, 0, deactivated.length);
		start(Integer.parseInt(args[0]), deactivated);
	}
}
