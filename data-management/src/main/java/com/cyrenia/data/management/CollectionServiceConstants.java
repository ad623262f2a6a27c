/*
 * Holds the shared names used across data management: schema field keys, metadata table names,
 * base names of day-stamped collections and interval lengths. The class only holds constants and
 * cannot be instantiated.
 */
package com.cyrenia.data.management;

public final class CollectionServiceConstants {
	//Tags
	public static final String SCHEMA_KEY_GUID = "guid";
	public static final String SCHEMA_KEY_CONTAINER_ID = "cid";
	public static final String SCHEMA_KEY_HOST = "host";

	//Metrics
	public static final String SCHEMA_KEY_GROUP = "g";
	public static final String SCHEMA_KEY_METRIC = "m";
	public static final String SCHEMA_KEY_RESOURCE = "r";

	//Properties
	public static final String SCHEMA_KEY_PROPERTIES = "props";
	public static final String SCHEMA_KEY_STRINGS = "s";
	
	//Summarized values
	public static final String SCHEMA_KEY_VALUE = "v";
	public static final String SCHEMA_KEY_COUNT = "count";

	//Virtual host translation
	public static final String SCHEMA_KEY_VIRTUAL_HOST = "virtual_host_id";
	public static final String SCHEMA_KEY_VIRTUAL_TYPE = "virtual_type";

	//Process Data
	public static final String SCHEMA_KEY_PROCESS_ID = "PID";
	public static final String SCHEMA_KEY_INTERVAL = "interval";
	public static final String SCHEMA_KEY_PROCESS_BEGIN_TIME = "Start_Time";
	public static final String SCHEMA_KEY_PROCESS_TIME = "time";
	public static final String SCHEMA_KEY_NAME = "name";
	public static final String SCHEMA_KEY_UPDATED = "updated";
	
	//meta_data table
	public static final String META_DATA_COLLECTION = "meta_data";
	public static final String META_DATA_COLL_RATES_TABLE = "meta_data_collection_rates";
	public static final String META_DATA_HIGH_RES_CALENDAR_TABLE = "meta_data_high_res_calendar";
	public static final String META_DATA_METRICS_COLLECTION = "meta_data_metrics";	
	public static final String META_DATA_PROPERTIES = "meta_properties";
	public static final String META_DATA_SUMMARIZATION_STATUS = "summarization_status";

	//table names
	public static final String PROCESS_DATA_COLLECTION = "process_data";
	public static final String METRICS_COLLECTION = "metrics";
	public static final String RESOURCE_METRICS_COLLECTION = "resource_metrics";
	public static final String CONTAINER_METRICS_COLLECTION = "container_metrics";
	public static final String PROPERTIES_DATA_COLLECTION = "properties_data";

	/**
	 * Intervals are in milliseconds and appear in collection names, e.g. metrics_1000; ONE_HOUR is
	 * also the sleep passed to reschedule between runs.
	 */
	public static final int ONE_SECOND = 1000;
	public static final int ONE_MINUTE = 1000*60;
	public static final int FIVE_MINUTE = 1000*60*5;
	public static final int FIFTEEN_MINUTE = 1000*60*15;
	public static final int ONE_HOUR = 1000*60*60;
	
	//meta_data table names
	public static final String META_DATA_COLLECTION_SYSTEM_TYPE_NAME = "system_type";
	/**
	 * A set-of-text column type string for the system type field.
	 */
	public static final String META_DATA_COLLECTION_SYSTEM_TYPE_DATATYPE = "set<text>";
	public static final String VIRTUAL_TYPE_CONTAINER = "Container";

	/**
	 * The private constructor stops instantiation, so the class is used only through its static
	 * fields.
	 */
	private CollectionServiceConstants() {

	}
}
