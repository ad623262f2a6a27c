/*
 * A Serializable holder of one host and port, filled by Gson from JSON and rendered as host:port.
 */
package com.cyrenia.spark.configuration;

import java.io.Serializable;

/**
 * One database address, read by Gson from {"host": ..., "port": ...}.
 */
public class HostPortPair implements Serializable {

	private static final long serialVersionUID = 1L;
	private String host;
	private int port;

	public HostPortPair(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
