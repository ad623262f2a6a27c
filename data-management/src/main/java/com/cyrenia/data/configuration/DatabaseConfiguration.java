package com.cyrenia.data.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Information on how to connect to a database
 *
 */
public class DatabaseConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The list starts empty, so an absent key still reaches the empty check in validate.
	 */
	private List<HostPortPair> connection = new ArrayList<>();
	private String name;
	private String user;
	private String password;
	private String type;
     
    private String dataCenter;
    private int connectionTimeout;    
    /**
     * This is Integer.MAX_VALUE when the key is absent. No limit is applied to the value in this
     * class.
     */
    private int retryAttempts = Integer.MAX_VALUE;
    
    /**
     * The default is false, in which case user and password are not required.
     */
    private boolean authentication;
     
    /**
     * @return the database connection address
     */
	public List<HostPortPair> getConnection() { return connection; }
	
	/**
	 * @param host_port_pairs sets the database host/port
	 */
	public void setConnection(List<HostPortPair> host_port_pairs) { this.connection = host_port_pairs; }
    
    
	/**
	 * @return the database name
	 */
    public String getName()	{ return name;	}
	/**
	 * @param database sets the database name
	 */
    public void setName(String database) { this.name = database; }
	
	
	/**
	 * @return the database user name
	 */
	public String getUser() { return user; }
	/**
	 * @param userid sets the user name
	 */
	public void setUser(String userid) { this.user = userid; }

	
	/**
	 * @return the password
	 */
	public String getPassword()	{ return password; }
	/**
	 * @param password sets the password
	 */
	public void setPassword(String password) { this.password = password; }

	
    /**
     * @return the database type (defaults to cassandradb)
     */
	public String getType() 
	{ 
		// The default is written back into the field, so after the first call it becomes the
		// stored value.
		if(type == null)
		{
			type = ConfigurationConstants.DATABASE_DEFAULT_TYPE;
		}
		return type; 
	}
    /**
     * @param type sets the database type
     */
    public void setType(String type) { this.type = type; }
    
    
    /**
     * @return the database data center name
     */
	public String getDataCenter() 
	{ 
		if(dataCenter == null)
		{
			dataCenter = ConfigurationConstants.DATABASE_DEFAULT_DATA_CENTER;
		}
		return dataCenter; 
	}
	/**
	 * @param dataCenter sets the database data center name
	 */
	public void setDataCenter(String dataCenter) { this.dataCenter = dataCenter; }

	
	/**
	 * @return the connection time out (milliseconds)
	 */
	public int getConnectionTimeout() 
	{ 
		// Zero, which is the value when the key is absent, and negatives are replaced by 30000 ms,
		// and the replacement is stored.
		if (this.connectionTimeout <= 0) {
			this.connectionTimeout = ConfigurationConstants.DEFAULT_CONNECTION_TIMEOUT;
		}
		return connectionTimeout; 
	}
	/**
	 * @param connectionTimeout sets the database connection time out (milliseconds)
	 */
	public void setConnectionTimeout(int connectionTimeout) { this.connectionTimeout = connectionTimeout; }

	/**
	 * @return the connection retry attempts
	 */
	public int getConnectionRetryAttempts() { return retryAttempts; }
	/**
	 * @param retryAttempts sets the connection retry attempts
	 */
	public void setConnectionRetryAttempts(int retryAttempts) { this.retryAttempts = retryAttempts; }

	/**
	 * @param authentication sets true if we require authentication and false if we don't.
	 */
	public void setAuthentication(boolean authentication) { this.authentication = authentication; }
	/**
	 * @return false if we do not require authentication, otherwise true.
	 */
	public boolean getAuthentication() { return this.authentication; }
	
	
	/**
	 * Validates the database connection, name, type, login, and password
	 */
	public void validate()
	{
		// A null list and an empty list are both rejected, so at least one host is required.
		if(connection == null || connection.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.DATABASE_CONNECTION_ERROR);
		}
		// Every entry is checked in order. The first bad one throws, and an out-of-range port is
		// reported together with its host.
		for (HostPortPair address: connection) {
			// Verify host
			String host = address.getHost();
			if(host == null || host.isEmpty())
			{
				throw new RuntimeException(ConfigurationConstants.DATABASE_HOST_ERROR);
			}
				
			// Verify port
			int port = address.getPort();
			// Ports are accepted from 0 to 65535 inclusive.
			if(port < ConfigurationConstants.MINIMUM_PORT_VALUE || port > ConfigurationConstants.MAXIMUM_PORT_VALUE)
			{
				throw new RuntimeException("The database port value " + port + " for host '" + host + "' is invalid");
			}
		}

		// Verify the database name
		if(name == null || name.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.DATABASE_NAME_ERROR);
		}
		
		// Verify the database type
		List<String> supportedDBTypes = new ArrayList<String>();
		
		supportedDBTypes.add(ConfigurationConstants.DATABASE_TYPE_CASSANDRA);
		
		// Only "cassandradb" passes, and the match is exact and case-sensitive. A missing type has
		// already been replaced by the default through getType.
		if(!supportedDBTypes.contains(this.getType()))
		{
			throw new RuntimeException(ConfigurationConstants.DATABASE_TYPE_ERROR + this.getType());
		}
		
		// Verify credentials
		if (this.authentication)
		{
			// Credentials are checked only when authentication is true. Empty strings count as
			// missing.
			if(user == null || user.isEmpty())
			{
				throw new RuntimeException(ConfigurationConstants.DATABASE_USERNAME_ERROR);
			}
			if(password == null || password.isEmpty())
			{
				throw new RuntimeException(ConfigurationConstants.DATABASE_PASSWORD_ERROR);
			}
		}
	}

	/**
	 * Generates a text string representing current field values.
	 * @return a text string representing the field values
	 */
	@Override
	public String toString()
	{
		// The password is never printed, only a fixed mask. Calling getType and
		// getConnectionTimeout here also stores their defaults.
		return "DatabaseConfiguration [connection=" + getConnection() + ", type=" + getType() + ", connectionTimeout=" + getConnectionTimeout() + ", name=" + getName() + ", authentication=" + getAuthentication() + ", user=" + getUser() + ", password=********]";
	}
	
}
