/*
 * Implements the CollectionService storage operations against Cassandra. It lists the tables of
 * the configured keyspace, creates and drops tables through CassandraDBSchema, and purges
 * container metadata. It stores the summarization status and the retention settings as name/value
 * rows in meta_properties. One CqlSession is fetched lazily from CassandraDBConnection and cached,
 * and each prepared statement is prepared on first use and reused. Dropping a metrics_1000_ table
 * sets a flag so the next deleteHighResolutionCalendarData call purges old calendar rows. The
 * query and write methods log exceptions and fall back to an empty list or UNKNOWN, while the
 * schema methods let exceptions through.
 */
package com.cyrenia.data.management.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.ColumnDefinition;
import com.datastax.oss.driver.api.core.cql.PreparedStatement;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.metadata.Node;
import com.datastax.oss.driver.api.core.metadata.NodeState;
import com.cyrenia.data.configuration.DatabaseConfiguration;
import com.cyrenia.data.management.CollectionService;
import com.cyrenia.data.management.Retention;
import com.cyrenia.data.management.SummarizationStatus;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main functionality for retrieving and cleaning the Cassandra database.
 * 
 * This uses, among others, the following Cassandra tables:
 * 
 * - meta_data
 * - meta_data_collection_rates
 * - meta_data_metrics
 * - meta_data_high_res_calendar
 * - meta_properties
 * - metrics_#
 * - process_data_#
 */
public class CassandraCollectionService extends CollectionService {
    private static final Logger LOG = LoggerFactory.getLogger(CassandraCollectionService.class);
    
    /**
     * Cached session, null until getSession first obtains one; several methods declare a local of
     * the same name that shadows this field.
     */
    private CqlSession session = null;

    /**
     * The status is one row keyed by name; getSummarizationStatus reads its updated timestamp and
     * its v text, which setSummarizationStatus writes.
     */
    private static final String summarizationStatusQuery = "SELECT updated,v FROM meta_properties WHERE name = 'summarization_status'";
    private static final String highResCalDistinctQuery = "SELECT DISTINCT guid FROM meta_data_high_res_calendar";
    /**
     * Columns are read by position in deleteContainerMetaData: 0 is the guid, 1 is the set of
     * groups, 2 is the set of virtual types.
     */
    private static final String metaDataQuery = "SELECT guid, g, virtual_type FROM meta_data";

    /**
     * Each statement stays null until its getter first runs with a live session, then that one
     * prepared instance is reused for every bind.
     */
    private PreparedStatement _metaPropertiesInsertStatement = null;
    private PreparedStatement _highResolutionCalendarDeleteStatement = null;
    private PreparedStatement _deleteContainerMetaDataMetricsStatement = null;
    private PreparedStatement _deleteContainerMetaDataStatement = null;
    private PreparedStatement _deleteContainerCollectionRatesStatement = null;

    /**
     * Set by dropCollection when a metrics_1000_ table is dropped and cleared only after a
     * successful purge; a new instance starts with false, so the flag does not survive a restart.
     */
    private boolean deleteHighResolutionCalendarData = false;

    public CassandraCollectionService(DatabaseConfiguration configuration) {
        super(configuration);
    }

    @Override
    // Returns a list of the collection (table) names found in the database selected from the
    // configuration file given to the constructor.
    public List<String> getCollections() {
        List<String> collections = new ArrayList<>();
        CqlSession session = getSession();
        if (null != session) {
            try {
                // The keyspace name is bound as a positional parameter; a failure part way through
                // the rows returns whatever names were collected before it, possibly an empty
                // list.
                ResultSet rs = session.execute("select table_name from system_schema.tables where keyspace_name = ?",
                                               getDatabaseConfiguration().getName());
                for (Row row : rs) {
                    collections.add(row.getString("table_name"));
                }
            } catch (Exception e) {
                LOG.error(e.toString());
            }
        }
        return collections;
    }

    @Override
    // 1. Iterate over all container meta_data and delete the following:
    //     - meta_data_metrics with the given guid and partitioned by group ('g') for that container.
    //     - collection_rates for the given guid
    //     - meta_data for the given guid
    public void deleteContainerMetaData() {
        CqlSession session = getSession();
        if (null != session) {
            try {
                ResultSet rs = session.execute(metaDataQuery);
                for (Row row : rs) {
                    // Rows whose virtual_type set is null or lacks the exact string "Container"
                    // are skipped, so only container entries are ever deleted.
                    Set <String> virtualTypes = row.getSet(2, String.class);
                    if ((virtualTypes == null) || (!virtualTypes.contains("Container"))) {
                        continue;
                    }
                    // The meta_data row is deleted last, after its metrics and rates, so a failure
                    // part way leaves it in place for a later call to find again; any exception
                    // ends the whole loop and leaves the remaining containers for the next call.
                    String guid = row.getString(0);
                    Set <String> groups = row.getSet(1, String.class);
                    // 1.  Delete all meta_data_metrics for the given container and group.
                    if (groups != null) {
                        for (String group: groups) {
                            // One delete per group, matching the guid and g key of the delete
                            // statement; a container with groups {a, b} issues two deletes, and a
                            // null group set issues none.
                            session.execute(getDeleteContainerMetaDataMetricsStatement().bind().setString("guid", guid).setString("g", group));
                        }
                    }
                    // 2.  Delete all collection rates for the given container.
                    session.execute(getDeleteContainerCollectionRatesStatement().bind().setString("guid", guid));
                    // 3.  Delete the meta_data information for the container.
                    session.execute(getDeleteContainerMetaDataStatement().bind().setString("guid", guid));
                    LOG.info("Deleted meta data for container: " + guid);
                }
            }
            catch(Exception e) {
                LOG.error("Failed to delete container meta data.");
                LOG.error(e.toString());
            }
        }
    }

    private void logRowColumnDefinitions(Row r) {
        LOG.info("Row columns: " + r.getColumnDefinitions().toString());
        for (ColumnDefinition d: r.getColumnDefinitions()) {
            LOG.info("Field: " + d.getName() + " type: " + d.getType().toString());
        }
    }

    @Override
    protected SummarizationStatus getSummarizationStatus() {
        CqlSession session = getSession();
        if (null != session) {
            try {
                ResultSet rs = session.execute(summarizationStatusQuery);
                Iterator<Row> iterator = rs.iterator();
                // Only the first row is used; with no row the method falls through and returns
                // UNKNOWN.
                if (iterator.hasNext()) {
                    Row r = iterator.next();
                    // The timestamp text is built only for the log line and stays empty when
                    // updated is null.
                    String updateTime = "";
                    if (!r.isNull("updated")) {
                        Instant updatedValue = r.getInstant("updated");
                        ZonedDateTime timestamp = ZonedDateTime.ofInstant(updatedValue, ZoneId.of("UTC"));
                        updateTime = " " + timestamp.toString() + " (epoch: " + updatedValue.toString() + ")";
                    }
                    if(r.isNull("v")) {
                        // Thrown so the catch below logs it and the method returns UNKNOWN, just
                        // like a missing row.
                        throw new RuntimeException("Summarization status was not found");
                    }
                    String status = r.getString("v");
                    LOG.info("Summarization status: " + status + updateTime);
                    // valueOf needs the exact enum name; any other text throws
                    // IllegalArgumentException, which is caught and turned into UNKNOWN.
                    return SummarizationStatus.valueOf(status);
                }
            } catch (Exception e) {
                LOG.error(e.toString());
            }
        }
        return SummarizationStatus.UNKNOWN;
    }

    private PreparedStatement getMetaPropertiesInsertStatement() {
        if (_metaPropertiesInsertStatement != null) {
            return _metaPropertiesInsertStatement;
        }
        CqlSession session = getSession();
        if (null != session) {
            // Shared by setSummarizationStatus and setRetentions; each call binds n, v and u by
            // name.
            String query = "INSERT INTO meta_properties(name, v, updated) VALUES (:n, :v, :u)";
            _metaPropertiesInsertStatement = session.prepare(query);
        }
        return _metaPropertiesInsertStatement;
    }

    private PreparedStatement getHighResolutionCalendarDeleteStatement() {
        if (_highResolutionCalendarDeleteStatement != null) {
            return _highResolutionCalendarDeleteStatement;
        }
        CqlSession session = getSession();
        if (null != session) {
            String query = "DELETE FROM meta_data_high_res_calendar WHERE guid= :g AND time< :t";
            _highResolutionCalendarDeleteStatement = session.prepare(query);
        }
        return _highResolutionCalendarDeleteStatement;
    }

    private PreparedStatement getDeleteContainerMetaDataMetricsStatement() {
        if (_deleteContainerMetaDataMetricsStatement != null) {
            return _deleteContainerMetaDataMetricsStatement;
        }
        CqlSession session = getSession();
        if (null != session) {
            String query = "DELETE FROM meta_data_metrics WHERE guid= :guid AND g= :g";
            _deleteContainerMetaDataMetricsStatement = session.prepare(query);
        }
        return _deleteContainerMetaDataMetricsStatement;
    }

    private PreparedStatement getDeleteContainerMetaDataStatement() {
        if (_deleteContainerMetaDataStatement != null) {
            return _deleteContainerMetaDataStatement;
        }
        CqlSession session = getSession();
        if (null != session) {
            String query = "DELETE FROM meta_data WHERE guid= :guid";
            _deleteContainerMetaDataStatement = session.prepare(query);
        }
        return _deleteContainerMetaDataStatement;
    }

    private PreparedStatement getDeleteContainerCollectionRatesStatement() {
        if (_deleteContainerCollectionRatesStatement != null) {
            return _deleteContainerCollectionRatesStatement;
        }
        CqlSession session = getSession();
        if (null != session) {
            String query = "DELETE FROM meta_data_collection_rates WHERE guid= :guid";
            _deleteContainerCollectionRatesStatement = session.prepare(query);
        }
        return _deleteContainerCollectionRatesStatement;
    }

    @Override
    protected void setSummarizationStatus(SummarizationStatus status) {
        CqlSession session = getSession();
        if (null != session) {
            try {
                PreparedStatement ps = getMetaPropertiesInsertStatement();
                // The current time goes into updated, which getSummarizationStatus later logs next
                // to the status.
                BoundStatement bs = ps.bind()
                    .setString("n", "summarization_status")
                    .setString("v", status.toString())
                    .setInstant("u", Instant.now());
                session.execute(bs);
            } catch (Exception e) {
                LOG.error(e.toString());
            }
        }
    }

    @Override
    protected boolean isDatabaseConnected() {
        // There is not an exposed method to check the connection available.  The solution is less elegant, but just loop through the nodes to ensure at least one
        // is up.
        CqlSession session = getSession();
        if (session != null) {
            // The driver's node metadata is the only signal checked; the first node in state UP
            // returns true, and an empty node map or a null session falls through to false.
            for (Node n: session.getMetadata().getNodes().values()) {
                if (n.getState() == NodeState.UP) {
                    return true;
                }
            }
        }
        LOG.info("No connections available to the database.");
        return false;
    }
    
    @Override
    protected void createIndex(String collectionName) {
        // Tables that already exist are left as they are, so an existing meta_properties table
        // never has its status reset below.
        if (collectionExists(collectionName)) {
            return;
        }
        // Exact names are matched first, then prefixes; any name matching none of them, such as
        // metrics_60000_x, gets the generic metrics table from the final branch.
        if (collectionName.equals("meta_data")) {
            CassandraDBSchema.createMetaData(getSession());  // Create the indexing in the database.
        }
        else if (collectionName.equals("meta_data_metrics")) {
            CassandraDBSchema.createMetaDataMetrics(getSession());
        }
        else if (collectionName.equals("meta_data_collection_rates")) {
            CassandraDBSchema.createMetaDataCollectionRates(getSession());
        }
        else if (collectionName.equals("meta_data_high_res_calendar")) {
            CassandraDBSchema.createMetaDataHighResolutionCalendar(getSession());
        }
        else if (collectionName.equals("meta_properties")) {
            CassandraDBSchema.createMetaProperties(getSession());
            // A newly created meta_properties table gets an UNKNOWN status row, so status reads
            // find a row from the start.
            setSummarizationStatus(SummarizationStatus.UNKNOWN);
        }
        else if (collectionName.startsWith("process_data")) {
            CassandraDBSchema.createProcessData(getSession(), collectionName);
        }
        else if (collectionName.startsWith("properties_data")) {
            CassandraDBSchema.createPropertiesTable(getSession(), collectionName);
        }
        else if (collectionName.startsWith("container_metrics")) {
            CassandraDBSchema.createContainerMetrics(getSession(), collectionName);
        }
        else if (collectionName.startsWith("resource_metrics")) {
            CassandraDBSchema.createResourceMetrics(getSession(), collectionName);
        }
        else {
            CassandraDBSchema.createMetrics(getSession(), collectionName);
        }
    }

    @Override
    protected void alterMetadataTables() {
        CassandraDBSchema.alterMetaData(getSession(), getDatabaseConfiguration().getName());
    }

    @Override
    protected void dropCollection(String collectionName) {
        // A missing table is ignored, so the purge flag is only set when a table is actually
        // dropped.
        if (!collectionExists(collectionName)) {
            return;
        }
        // The trailing underscore is part of the match: metrics_1000_x sets the flag, while
        // metrics_10000_x or metrics_60000_x do not.
        if (collectionName.startsWith("metrics_1000_")) {
            // Mark the high resolution calendar data for deletion.
            deleteHighResolutionCalendarData = true;
        }
        CassandraDBSchema.dropTableName(getSession(), collectionName);
    }

    @Override
    protected boolean addPropertiesTable() {
        // Always true for this backend.
        return true;
    }

    private CqlSession getSession() {
        if (null != session) {
            return session;
        }
        // When no session can be obtained the field stays null, and the next call tries again.
        session = CassandraDBConnection.getInstance(getDatabaseConfiguration(), true).getSession();
        return session;
    }

    @Override
    protected void setRetentions(Retention retentions) {
        CqlSession session = getSession();
        if (null != session) {
            try {
                PreparedStatement ps = getMetaPropertiesInsertStatement();
                // All six rows share one updated instant, so they carry the same timestamp.
                Instant updated = Instant.now();
                BoundStatement bs = ps.bind()
                    .setString("n", "retentions_1000")
                    .setString("v", "" + retentions.getOneSecondRetention())
                    .setInstant("u", updated);
                session.execute(bs);
                bs = ps.bind()
                    .setString("n", "retentions_60000")
                    .setString("v", "" + retentions.getOneMinuteRetention())
                    .setInstant("u", updated);
                session.execute(bs);
                bs = ps.bind()
                    .setString("n", "retentions_300000")
                    .setString("v", "" + retentions.getFiveMinuteRetention())
                    .setInstant("u", updated);
                session.execute(bs);
                bs = ps.bind()
                    .setString("n", "retentions_900000")
                    .setString("v", "" + retentions.getFifteenMinuteRetention())
                    .setInstant("u", updated);
                session.execute(bs);
                bs = ps.bind()
                    .setString("n", "retentions_3600000")
                    .setString("v", "" + retentions.getOneHourRetention())
                    .setInstant("u", updated);
                session.execute(bs);
                bs = ps.bind()
                    .setString("n", "retentions_process_data")
                    .setString("v", "" + retentions.getProcessDataRetention())
                    .setInstant("u", updated);
                session.execute(bs);
            }
            catch(Exception e) {
                LOG.error(e.toString());
            }
        }
    }
    
    @Override
    protected void deleteHighResolutionCalendarData(ZonedDateTime timestamp) {
        CqlSession session = getSession();
        // Only purge once a 'metrics_1000_' table has been dropped.
        if ((null != session) && deleteHighResolutionCalendarData) {
            LOG.info("Delete high resolution calendar data before: " + timestamp + " (" + timestamp.toInstant().toString() + ")");
            try {
                PreparedStatement deleteStatement = getHighResolutionCalendarDeleteStatement();
                Instant timeToDelete = timestamp.toInstant();
                // Every distinct guid in the calendar table gets one delete bound with the same
                // cutoff instant; three guids mean three deletes.
                ResultSet rs = session.execute(highResCalDistinctQuery);
                for (Row row: rs) {
                    session.execute(deleteStatement.bind()
                        .setString("g", row.getString("guid"))
                        .setInstant("t", timeToDelete));
                }
                // Cleared only after every delete has run; an exception leaves the flag set, so
                // the next call repeats the purge.
                deleteHighResolutionCalendarData = false;
            }
            catch(Exception e) {
                LOG.error(e.toString());
            }
        }
    }
}
