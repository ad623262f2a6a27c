package com.cyrenia.data.configuration;

import java.io.Serializable;

/**
 * Holds the configuration information used for connecting to VMA
 *
 */
public class VMAConfiguation implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Absent keys keep these defaults, so an empty vma object in the JSON still passes validation.
	 */
	private String connectionString = ConfigurationConstants.VMA_DEFAULT_CONNECTION;
	private String protocol = ConfigurationConstants.VMA_HTTPS;
	private String user = ConfigurationConstants.VMA_DEFAULT_USERNAME;
	private String password = ConfigurationConstants.VMA_DEFAULT_PASSWORD;
	
	/**
	 * @return the vma connection (hostname or hostname:port)
	 */
	public String getConnectionString() { return connectionString; }
	/**
	 * @param connectionString Sets the VMA connection string.
	 */
	public void setConnectionString( String connectionString) { this.connectionString = connectionString; }
	

	/**
	 * @return the vma protocol
	 */
	public String getProtocol() { return this.protocol; }
	/**
	 * @param protocol Sets the protocol for connecting to VMA.
	 */
	public void setProtocol(String protocol) { this.protocol = protocol; }
	
	
	/**
	 * @return the vma user name
	 */
	public String getUser() { return this.user; }
	/**
	 * @param username sets the user name
	 */
	public void setUser( String username) { this.user = username; }

	   
	/**
	 * @return the vma password
	 */
	public String getPassword()	{ return password; }
	/**
	 * @param password sets the password
	 */
	public void setPassword(String password) { this.password = password; }
	
	
	/**
	 * Validates the vma connection string, protocol, username, and password
	 */
	public void validate()
	{
		if(connectionString == null || connectionString.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.VMA_CONNECTION_ERROR);
		}
		
		// Since the fields start with non-empty defaults, only an explicit null or empty string
		// can fail here.
		if(protocol == null || protocol.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.VMA_PROTOCOL_MISSING_ERROR);
		}
		else if(!protocol.equals( ConfigurationConstants.VMA_HTTP) && !protocol.equals( ConfigurationConstants.VMA_HTTPS ) )
		{
			// The comparison is exact and case-sensitive, so only "http" and "https" pass.
			throw new RuntimeException(ConfigurationConstants.VMA_PROTOCOL_INVALID_ERROR);
		}
		
		// Verify credentials
		if(user == null || user.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.VMA_USERNAME_ERROR);
		}
		if(password == null || password.isEmpty())
		{
			throw new RuntimeException(ConfigurationConstants.VMA_PASSWORD_ERROR);
		}
	}
	
	/**
	 * Generates a text string representing current field values.
	 * @return a text string representing the field values
	 */
	@Override
	public String toString()
	{ 
		String connectionString = String.format("%s://%s", getProtocol(), getConnectionString());
		return "VMAConfiguration [connectionString=" + connectionString + ", user=" + getUser() + ", password=********]";
	}
	
}
