/*
 * Database section of the configuration: a list of host and port pairs, a keyspace name, an
 * optional type and timeout, and optional credentials. Getters for type and timeout fill in
 * defaults lazily, writing them into the fields. validate enforces non-empty hosts, an inclusive
 * port range, a name, a supported type, and credentials only when authentication is on.
 */
package com.cyrenia.spark.configuration;

import static com.cyrenia.spark.configuration.ConfigurationConstants.DATABASE_CONNECTION_ERROR;
import static com.cyrenia.spark.configuration.ConfigurationConstants.DATABASE_DEFAULT_TYPE;
import static com.cyrenia.spark.configuration.ConfigurationConstants.DATABASE_HOST_ERROR;
import static com.cyrenia.spark.configuration.ConfigurationConstants.DATABASE_NAME_ERROR;
import static com.cyrenia.spark.configuration.ConfigurationConstants.DATABASE_PASSWORD_ERROR;
import static com.cyrenia.spark.configuration.ConfigurationConstants.DATABASE_TYPE_CASSANDRA;
import static com.cyrenia.spark.configuration.ConfigurationConstants.DATABASE_TYPE_ERROR;
import static com.cyrenia.spark.configuration.ConfigurationConstants.DATABASE_USERNAME_ERROR;
import static com.cyrenia.spark.configuration.ConfigurationConstants.DEFAULT_CONNECTION_TIMEOUT;
import static com.cyrenia.spark.configuration.ConfigurationConstants.MAXIMUM_PORT_VALUE;
import static com.cyrenia.spark.configuration.ConfigurationConstants.MINIMUM_PORT_VALUE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DatabaseConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts as an empty list. validate rejects a null list and an empty list in the same way.
	 */
	private List<HostPortPair> connection = new ArrayList<HostPortPair>();
	private String name;
	private String user;
	private String password;
	/**
	 * A null value here means "use the default type". It is resolved by getType.
	 */
	private String type;
	/**
	 * A zero or negative value means "unset". It is resolved by getConnectionTimeout.
	 */
	private int connectionTimeout;
	/**
	 * When false, user and password are not checked by validate.
	 */
	private boolean authentication;

	public List<HostPortPair> getConnection() {
		return connection;
	}

	public void setConnection(List<HostPortPair> connection) {
		this.connection = connection;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The first call stores the default in the field, so from then on the field is non-null. Both
	 * validate and toString call this, so they can change the object's state.
	 */
	public String getType() {
		if (type == null) {
			type = DATABASE_DEFAULT_TYPE;
		}
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * For example, a configured value of -5 becomes 30000 on the first read and stays 30000. A
	 * later setConnectionTimeout call replaces it again.
	 */
	public int getConnectionTimeout() {
		if (connectionTimeout <= 0) {
			connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
		}
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public boolean getAuthentication() {
		return authentication;
	}

	public void setAuthentication(boolean authentication) {
		this.authentication = authentication;
	}

	/**
	 * Checks run in order: connection list, then each pair, then name, then type, then
	 * credentials. The first failure throws.
	 */
	public void validate() {
		if (connection == null || connection.isEmpty()) {
			throw new RuntimeException(DATABASE_CONNECTION_ERROR);
		}
		// Pairs are checked in list order, and the first bad host or port throws. For example,
		// port 70000 produces a message naming both that port and the host.
		for (HostPortPair address : connection) {
			String host = address.getHost();
			if (host == null || host.isEmpty()) {
				throw new RuntimeException(DATABASE_HOST_ERROR);
			}
			int port = address.getPort();
			if (port < MINIMUM_PORT_VALUE || port > MAXIMUM_PORT_VALUE) {
				throw new RuntimeException("The database port value " + port + " for host '" + host + "' is invalid");
			}
		}
		if (name == null || name.isEmpty()) {
			throw new RuntimeException(DATABASE_NAME_ERROR);
		}
		// The list holds only the Cassandra type. contains uses String.equals, so the comparison
		// is case-sensitive and "CassandraDB" would be rejected.
		List<String> supportedDBTypes = new ArrayList<String>();
		supportedDBTypes.add(DATABASE_TYPE_CASSANDRA);
		if (!supportedDBTypes.contains(getType())) {
			throw new RuntimeException(DATABASE_TYPE_ERROR + getType());
		}
		// An empty string fails the credential checks just as null does.
		if (authentication) {
			if (user == null || user.isEmpty()) {
				throw new RuntimeException(DATABASE_USERNAME_ERROR);
			}
			if (password == null || password.isEmpty()) {
				throw new RuntimeException(DATABASE_PASSWORD_ERROR);
			}
		}
	}

	/**
	 * The password is printed as asterisks. The type and timeout getters called here fill in
	 * defaults as a side effect.
	 */
	@Override
	public String toString() {
		return "DatabaseConfiguration [connection=" + getConnection() + ", type=" + getType() + ", connectionTimeout="
				+ getConnectionTimeout() + ", name=" + getName() + ", authentication=" + getAuthentication()
				+ ", user=" + getUser() + ", password=********]";
	}

}
