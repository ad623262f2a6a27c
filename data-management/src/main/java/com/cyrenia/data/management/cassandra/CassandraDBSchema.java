package com.cyrenia.data.management.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that run CQL schema statements. Keyspace, table, column and type names are
 * concatenated into the text unquoted, so they must be valid CQL identifiers and types.
 */
public class CassandraDBSchema {
    private static final Logger LOG = LoggerFactory.getLogger(CassandraDBSchema.class);

    /**
     * Drop the key space (i.e. delete the database)
     * @param session the session object
     * @param keySpaceName the key space(database) name
     */
    public static void dropKeySpace(CqlSession session, String keySpaceName) {
        // IF EXISTS makes dropping a missing keyspace a no-op.
        String command = "DROP KEYSPACE IF EXISTS " + keySpaceName;
        execute(session, command, "KEYSPACE '" + keySpaceName + "' has been deleted.");
    }

    /**
     * Create the key space (i.e. the database)
     * @param session the session object
     * @param keySpaceName the key space(database) name
     * @param replicationFactor the replication factor of the key space
     */
    public static void createKeySpace(CqlSession session, String keySpaceName, int replicationFactor) {
        // IF NOT EXISTS leaves the replication settings of an existing keyspace unchanged.
        String command = "CREATE KEYSPACE IF NOT EXISTS " + keySpaceName +
                " WITH replication = {'class': 'SimpleStrategy', 'replication_factor' : " + replicationFactor + "}";
        execute(session, command, "KEYSPACE '" + keySpaceName + "' has been created.");
    }

    /**
     * Drop the table
     * @param session  the session object
     * @param tableName the table name
     */
    public static void dropTableName(CqlSession session, String tableName) {
        String command = "DROP TABLE IF EXISTS " + tableName;
        execute(session, command, tableName + " has been deleted.");
    }

    /**
     * Test to see if a table contains a column
     * @param session  the session object
     * @param keySpaceName the name of the key space
     * @param tableName the table name
     * @param columnName the column name
     * @return true if the table has the column name
     */
    public static boolean tableHasColumn(CqlSession session, String keySpaceName, String tableName, String columnName) {
        // A missing keyspace or table makes Optional.get throw, and that is caught here. So false
        // means either the column is absent or the lookup failed.
        boolean hasColumn = false;
        try {
            hasColumn = session.getMetadata().getKeyspace(keySpaceName).get()
                    .getTable(tableName).get().getColumn(columnName).isPresent();
        } catch (Exception e) {
            LOG.error(e.toString());
        }
        return hasColumn;
    }

    /**
     * Add a column to a table
     * @param session the session object
     * @param tableName the name of the table
     * @param columnName the name of the column being added
     * @param columnType the type of the column
     */
    public static void addColumnToTable(CqlSession session, String tableName, String columnName, String columnType) {
        // CQL rejects adding a column that already exists. That error is logged, not thrown.
        String command = "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType;
        execute(session, command, tableName + " has been altered: Added column " + columnName + " with type " + columnType + ".");
    }

    /**
     * Create a MetaData table
     * @param session the session object
     */
    public static void createMetaData(CqlSession session) {
        // Keyed by guid alone, so writing the same guid again overwrites that row.
        String command = "CREATE TABLE IF NOT EXISTS meta_data (" +
                "guid text," +
                "host text," +
                "g set<text>," +
                "virtual_host_id text," +
                "virtual_type set<text>," +
                "system_type set<text>," +
                "PRIMARY KEY (guid));";
        execute(session, command, "meta_data has been created.");
    }

    /**
     * Add the system_type column to the meta_data table if it is missing
     * @param session the session object
     * @param keySpaceName the name of the key space
     */
    public static void alterMetaData(CqlSession session, String keySpaceName) {
        // A failed lookup also yields false, so the ALTER may run on a table that already has the
        // column. In that case execute just logs the error.
        if (!tableHasColumn(session, keySpaceName, "meta_data", "system_type")) {
            addColumnToTable(session, "meta_data", "system_type", "set<text>");
        }
    }

    /**
     * Create a meta data metrics table
     * @param session the session object
     */
    public static void createMetaDataMetrics(CqlSession session) {
        // The double parentheses make (guid, g) a composite partition key with no clustering
        // column, giving one row per pair.
        String command = "CREATE TABLE IF NOT EXISTS meta_data_metrics (" +
                "guid text," +
                "g text," +
                "m map<text, boolean>," +
                "r set<text>," +
                "PRIMARY KEY ((guid, g)));";
        execute(session, command, "meta_data_metrics has been created.");
    }

    /**
     * Create a  meta data  collection rates table
     * @param session the session object
     */
    public static void createMetaDataCollectionRates(CqlSession session) {
        // There is one partition per guid, with rows ordered by time and then g.
        String command = "CREATE TABLE IF NOT EXISTS meta_data_collection_rates (" +
                "guid text," +
                "time timestamp," +
                "g text," +
                "interval int," +
                "PRIMARY KEY (guid, time, g));";
        execute(session, command, "meta_data_collection_rates has been created.");
    }

    /**
     * Create a  meta data high resolution calendar table
     * @param session the session object
     */
    public static void createMetaDataHighResolutionCalendar(CqlSession session) {
        String command = "CREATE TABLE IF NOT EXISTS meta_data_high_res_calendar (" +
                "guid text," +
                "time timestamp," +
                "PRIMARY KEY (guid, time));";
        execute(session, command, "meta_data_high_res_calendar has been created.");
    }

    /**
     * Create a meta property table
     * @param session the session object
     */
    public static void createMetaProperties(CqlSession session) {
        String command = "CREATE TABLE IF NOT EXISTS meta_properties (" +
                "name text," +
                "v text," +
                "updated timestamp," +
                "PRIMARY KEY (name));";
        execute(session, command, "meta_properties has been created.");
    }

    /**
     * Create a metric table
     * @param session the session object
     * @param name the name of the metrics table
     */
    public static void createMetrics(CqlSession session, String name) {
        // Each (guid, g, m, r) series is its own partition, with rows ordered by time.
        String command = "CREATE TABLE IF NOT EXISTS " + name + " (" +
                "guid text," +
                "g text," +
                "m text," +
                "r text," +
                "time timestamp," +
                "v double," +
                "count int," +
                "PRIMARY KEY ((guid, g, m, r), " +
                "time))";
        execute(session, command, name + " has been created.");
    }

    /**
     * Here r is a clustering column, so all r values for one (guid, g, m) share a partition,
     * ordered by time and then r.
     */
    public static void createResourceMetrics(CqlSession session, String name) {
        String command = "CREATE TABLE IF NOT EXISTS " + name + " (" +
                "guid text," +
                "g text," +
                "m text," +
                "time timestamp," +
                "r text," +
                "v double," +
                "count int," +
                "PRIMARY KEY ((guid, g, m), " +
                "time, r))";
        execute(session, command, name + " has been created.");
    }

    /**
     * Same layout as resource metrics, with cid clustered between time and r.
     */
    public static void createContainerMetrics(CqlSession session, String name) {
        String command = "CREATE TABLE IF NOT EXISTS " + name + " (" +
                "guid text," +
                "g text," +
                "m text," +
                "time timestamp," +
                "cid text," +
                "r text," +
                "v double," +
                "count int," +
                "PRIMARY KEY ((guid, g, m), " +
                "time, cid, r))";
        execute(session, command, name + " has been created.");
    }

    /**
     * Create a process data table
     *
     * @param session the session object
     * @param name    the name of the process data table
     */
    public static void createProcessData(CqlSession session, String name) {
        // CQL folds the unquoted names PID and Start_Time to lowercase. The partition is guid, and
        // rows are ordered by time, PID, then Start_Time.
        String command = "CREATE TABLE IF NOT EXISTS " + name + " (" +
                "guid text," +
                "time timestamp," +
                "PID int," +
                "Start_Time timestamp," +
                "s map<text, text>," +
                "v map<text, double>," +
                "PRIMARY KEY (guid, time, PID, Start_Time))";
        execute(session, command, name + " has been created.");
    }

    /**
     * Create a properties table
     * @param session the session object
     * @param name the name of the properties table
     */
    public static void createPropertiesTable(CqlSession session, String name) {
        String command = "CREATE TABLE IF NOT EXISTS " + name + " (" +
                "guid text," +
                "g text," +
                "r text," +
                "time timestamp," +
                "props map<text, text>," +
                "PRIMARY KEY ((guid, g, r), " +
                "time))";
        execute(session, command, name + " has been created.");
    }

    /**
     * Each statement gets its own 60 second timeout. Errors are logged and not rethrown, so
     * callers cannot tell failure from success. The success message is logged only after execute
     * returns.
     */
    private static void execute(CqlSession session, String command, String successMessage) {
        try {
            SimpleStatement statement = SimpleStatement.newInstance(command).setTimeout(Duration.ofMillis(60000L));
            session.execute(statement);
            LOG.info(successMessage);
        } catch (Exception e) {
            LOG.error(e.toString());
        }
    }
}
