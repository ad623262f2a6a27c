/*
 * Gathers the messages, defaults and limits used by the configuration classes. Validators throw
 * RuntimeException with these messages, some getters and field initializers fall back on the
 * defaults, and the numeric bounds limit checked values. The private constructor and final class
 * keep it a holder of static members only.
 */
package com.cyrenia.data.configuration;

/**
 * Contains constants used for the configuration classes.
 */
public final class ConfigurationConstants
{
	/**
	 * Thrown by the top-level configuration check when the database or VMA section is null.
	 */
	public static final String DBCONFIG_MISSING_ERROR = "Database configuration was not provided";
	public static final String VMA_MISSING_ERROR = "VMA configuration was not provided";	
    
	// Summarization
	public static final String SUMMARIZATION_MISSING_ERROR = "Summarization configuration was not provided";
	
	public static final String SUMMARIZATION_OFFSET_ERROR = "The summarization daily execution offset must be greater than or equal to zero and less than the number of minutes in one day";
	public static final int DEFAULT_SUMMARIZATION_OFFSET = 60;  // Runs one hour after midnight
	public static final int DEFAULT_SUMMARIZATION_OFFSET_MIN = 0; // zero minutes after midnight
	/**
	 * Offset bounds, both inclusive, in minutes after midnight: 1439 is 24 × 60 − 1, so 1440 is
	 * rejected while 90 means 01:30.
	 */
	public static final int DEFAULT_SUMMARIZATION_OFFSET_MAX = 1439; // one minute before the following midnight
	
	public static final boolean DEFAULT_SUMMARIZATION_ON_STARTUP = false;
	public static final boolean DEFAULT_SUMMARIZATION_ENABLED = true;
	
	public static final String SUMMARIZATION_JAR_ERROR = "A summarization jar file path was not provided";
	public static final String SUMMARIZATION_JARCLASS_ERROR = "A summarization jar class was not provided";
	
	public static final String SUMMARIZATION_CONFIGURATION_ERROR = "A summarization configuration file path was not provided";
	
	
    // Database configuration
    public static final String DATABASE_CONNECTION_ERROR = "Database connection information was not provided";
    public static final String DATABASE_HOST_ERROR = "A database host was not provided";
    public static final String DATABASE_NAME_ERROR = "A database name was not provided";
    /**
     * Ends in a colon and space because the rejected type is appended after it.
     */
    public static final String DATABASE_TYPE_ERROR = "The database type is not supported: ";
    public static final String DATABASE_USERNAME_ERROR = "A user was not provided for connecting to the database";
    public static final String DATABASE_PASSWORD_ERROR = "A password was not provided for connecting to the database";
    public static final String DATABASE_TYPE_CASSANDRA = "cassandradb";

    /**
     * Cassandra is the only accepted type and also the default, so a null type passes the type
     * check.
     */
    public static final String DATABASE_DEFAULT_TYPE = DATABASE_TYPE_CASSANDRA;
    
    /**
     * Returned by the data center getter, which also stores it, when no data center is set.
     */
    public static final String DATABASE_DEFAULT_DATA_CENTER = "datacenter1";
    
    public static final int MINIMUM_PORT_VALUE = 0;
    /**
     * Inclusive port bounds: 0 and 65535 pass, -1 and 65536 fail.
     */
    public static final int MAXIMUM_PORT_VALUE = 65535;
    
    /**
     * Milliseconds; the timeout getter substitutes it for any value of zero or less.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
    
	public static final String DEFAULT_DATABASE = "metric_stream";
	public static final String DEFAULT_DATABASE_USERNAME = "admin";
	public static final String DEFAULT_DATABASE_PASSWORD = "admin";
	  
	public static final String SPARK_MISSING_ERROR = "Spark configuration was not provided";
	
	public static final String SPARK_CONNECTION_ERROR = "Spark controller url information was not provided";
	public static final String SPARK_SYNTAX_ERROR = "Spark controller url should start with spark://";
	
	public static final String SPARK_HOME_ERROR = "Spark home location not provided";
	/**
	 * Inclusive minimum, so an unset core count of 0 fails validation.
	 */
	public static final int SPARK_MINIMUM_CORES = 1;
	public static final String SPARK_DRIVER_MEMORY_ERROR = "Spark driver memory information was not provided";
	
	public static final String SPARK_EXECUTOR_CORES_ERROR = "Spark executor cores value must be greater than zero";
	
	public static final String SPARK_EXECUTOR_MEMORY_ERROR = "Spark executor memory information was not provided";
	
	public static final String SPARK_DEPLOY_MODE_MISSING = "Spark deploy mode information was not provided";
	/**
	 * The configured mode is lowercased before this comparison, so Cluster passes and is stored as
	 * cluster.
	 */
	public static final String SPARK_DEPLOY_MODE_CLIENT = "client";
	public static final String SPARK_DEPLOY_MODE_CLUSTER = "cluster";
	public static final String SPARK_DEPLOY_MODE_INVALID = "Spark deploy mode value is invalid.  Valid values: client, cluster";

	/**
	 * Protocols are compared exactly, with no lowercasing, so HTTPS fails; https is also the
	 * initial protocol.
	 */
	public static final String VMA_HTTPS = "https";
	public static final String VMA_HTTP = "http";
	
	/**
	 * Initial values of the VMA fields, kept whenever those fields are not set.
	 */
	public static final String VMA_DEFAULT_USERNAME = "admin";
	public static final String VMA_DEFAULT_PASSWORD = "admin";
	public static final String VMA_DEFAULT_CONNECTION = "localhost";
	
	public static final String VMA_CONNECTION_ERROR = "A hostname or hostname:port was not provided for connecting to VMA";
	
	public static final String VMA_PROTOCOL_MISSING_ERROR = "A protocol for connecting to VMA was not provided.";
	public static final String VMA_PROTOCOL_INVALID_ERROR = "The protocol for connecting to VMA was invalid.  Valid values are 'http' or 'https'";
	
	public static final String VMA_USERNAME_ERROR = "A username was not provided for connecting to VMA";
	public static final String VMA_PASSWORD_ERROR = "A password was not provided for connecting to VMA";
    
	  /**
	 * Default constructor.
	 */
	private ConfigurationConstants() 
	{
		// nothing happens
	}

}
