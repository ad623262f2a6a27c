/*
 * Root of the JSON configuration, holding a database section and a spark section. validate checks
 * them in a fixed order (database present, database contents, spark present, spark contents) and
 * throws RuntimeException at the first problem.
 */
package com.cyrenia.spark.configuration;

import static com.cyrenia.spark.configuration.ConfigurationConstants.DBCONFIG_MISSING_ERROR;
import static com.cyrenia.spark.configuration.ConfigurationConstants.SPARK_CONFIG_MISSING_ERROR;

import java.io.Serializable;

public class Configuration implements Serializable {

	private static final long serialVersionUID = 1L;
	private DatabaseConfiguration database;
	private SparkConfiguration spark;

	public DatabaseConfiguration getDatabase() {
		return database;
	}

	public void setDatabase(DatabaseConfiguration database) {
		this.database = database;
	}

	public SparkConfiguration getSpark() {
		return spark;
	}

	public void setSpark(SparkConfiguration spark) {
		this.spark = spark;
	}

	/**
	 * Because the first failing check ends validation, a missing spark section is reported only
	 * once the database section passes all of its own checks.
	 */
	public void validate() {
		if (database == null) {
			throw new RuntimeException(DBCONFIG_MISSING_ERROR);
		}
		database.validate();
		if (spark == null) {
			throw new RuntimeException(SPARK_CONFIG_MISSING_ERROR);
		}
		spark.validate();
	}

	@Override
	public String toString() {
		return "Configuration [database=" + getDatabase() + ", spark=" + getSpark() + "]";
	}

}
