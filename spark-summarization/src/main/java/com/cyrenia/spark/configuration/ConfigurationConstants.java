/*
 * Error messages, defaults and limits shared by the configuration classes, exposed as static
 * constants.
 */
package com.cyrenia.spark.configuration;

public final class ConfigurationConstants {

	/**
	 * The private constructor keeps the holder from being instantiated.
	 */
	private ConfigurationConstants() {
	}

	public static final String DBCONFIG_MISSING_ERROR = "Database configuration was not provided";
	public static final String SPARK_CONFIG_MISSING_ERROR = "Spark configuration was not provided";
	public static final String SPARK_CONNECTION_ERROR = "Spark controller url information was not provided";
	public static final String SPARK_SYNTAX_ERROR = "Spark controller url should start with spark://";
	public static final String DATABASE_CONNECTION_ERROR = "Database connection information was not provided";
	public static final String DATABASE_HOST_ERROR = "A database host was not provided";
	public static final String DATABASE_NAME_ERROR = "A database name was not provided";
	/**
	 * Ends with a colon and space because DatabaseConfiguration.validate appends the rejected type
	 * name to it.
	 */
	public static final String DATABASE_TYPE_ERROR = "The database type is not supported: ";
	public static final String DATABASE_USERNAME_ERROR = "A user was not provided for connecting to the database";
	public static final String DATABASE_PASSWORD_ERROR = "A password was not provided for connecting to the database";

	public static final String DATABASE_TYPE_CASSANDRA = "cassandradb";

	/**
	 * Substituted by DatabaseConfiguration.getType when the JSON omits a type, so an omitted type
	 * always passes the supported-type check.
	 */
	public static final String DATABASE_DEFAULT_TYPE = DATABASE_TYPE_CASSANDRA;
	/**
	 * The minimum and maximum form an inclusive range that each configured port must fall within,
	 * so port 0 and port 65535 are both accepted.
	 */
	public static final int MINIMUM_PORT_VALUE = 0;
	public static final int MAXIMUM_PORT_VALUE = 65535;
	/**
	 * Replaces any configured connection timeout that is zero or negative on the first read
	 * through getConnectionTimeout.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;

	public static final String DEFAULT_DATABASE = "metric_stream";
	public static final String DEFAULT_DATABASE_USERNAME = "admin";
	public static final String DEFAULT_DATABASE_PASSWORD = "admin";
}
