package com.cyrenia.data.management.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.cyrenia.data.configuration.DatabaseConfiguration;
import com.cyrenia.data.configuration.HostPortPair;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Wrapper class for DataStax Java driver for Apache Cassandra
 */
public class CassandraDBConnection {
    private static final Logger LOG = LoggerFactory.getLogger(CassandraDBConnection.class);

    private static DatabaseConfiguration configuration;
    private static boolean createDatabase;
    private volatile CqlSession session;

    /**
     * A failed connect is only logged, leaving the session null for the life of the singleton.
     */
    private CassandraDBConnection() {
        try {
            connectToDatabase();
        } catch (Exception e) {
            LOG.error("Failed to create Cassandra connection: " + e);
        }
    }

    /**
     * The holder class is initialized once, on the first getInstance call. The JVM's class
     * initialization makes that a single connection attempt even when threads race.
     */
    private static class SingletonHelper {
        private static final CassandraDBConnection instance = new CassandraDBConnection();
    }

    /**
     *  Threading safe getInstance pattern for the connection object
     *  Connection object is null until the class is accessed
     * @return a single instance of the connection to Cassandra
     */
    public static CassandraDBConnection getInstance(DatabaseConfiguration configuration, boolean createDatabase) {
        // These statics are read by the constructor, so only the values given on the first call
        // are used to connect. Later calls overwrite the fields but return the existing instance
        // without reconnecting.
        CassandraDBConnection.configuration = configuration;
        CassandraDBConnection.createDatabase = createDatabase;
        return SingletonHelper.instance;
    }

    /**
     *  Get the Cassandra session object
     * @return the session object
     */
    public CqlSession getSession() {
        // Returns null when the connection attempt failed.
        return session;
    }

    /**
     *  Connect to the Cassandra database
     * @throws NullPointerException if any of the database configuration information is missing
     */
    private void connectToDatabase() throws NullPointerException {
        if (configuration == null || configuration.getConnection() == null || configuration.getConnection().isEmpty()) {
            throw new NullPointerException("Cassandra database configuration is missing information.");
        }

        // The driver's warning on keyspace switches is turned off because the USE statement below
        // would trigger it.
        DriverConfigLoader driverConfig = DriverConfigLoader.programmaticBuilder()
                .withDuration(DefaultDriverOption.CONNECTION_CONNECT_TIMEOUT, Duration.ofMillis(configuration.getConnectionTimeout()))
                .withBoolean(DefaultDriverOption.REQUEST_WARN_IF_SET_KEYSPACE, false)
                .build();
        CqlSessionBuilder builder = CqlSession.builder().addContactPoints(getConnection())
                .withConfigLoader(driverConfig)
                .withLocalDatacenter(configuration.getDataCenter());
        if (configuration.getAuthentication()) {
            builder = builder.withAuthCredentials(configuration.getUser(), configuration.getPassword());
        }

        // With N retry attempts, build runs up to N+1 times with 60 seconds between tries. For
        // example, 3 gives 4 attempts and up to 3 minutes of waiting. Zero or less gives one
        // attempt, and its exception is rethrown.
        int retryAttempts = configuration.getConnectionRetryAttempts();
        while (session == null) {
            try {
                session = builder.build();
            } catch (Exception exception) {
                if (retryAttempts-- <= 0)
                    throw exception;
                try {
                    LOG.info("No Cassandra hosts currently available...retry in 60 seconds");
                    Thread.sleep(60000); //1000 milliseconds is one second.
                } catch (InterruptedException ex) {
                    // An interrupt ends the retries with the last failure.
                    Thread.currentThread().interrupt();
                    throw exception;
                }
            }
        }

        // The keyspace must exist and be selected first, since the table names that follow are
        // unqualified.
        if (createDatabase) {
            CassandraDBSchema.createKeySpace(session, configuration.getName(), 1);
            session.execute("USE " + configuration.getName());
            CassandraDBSchema.createMetaData(session);
            CassandraDBSchema.createMetaDataMetrics(session);
            CassandraDBSchema.createMetaDataCollectionRates(session);
            CassandraDBSchema.createMetaDataHighResolutionCalendar(session);
        }
    }

    /**
     *  Transfer the configuration list of socket address into the format used by the Cassandra driver.
     * @return list of host/port address objects
     */
    private List<InetSocketAddress> getConnection() {
        List<InetSocketAddress> socketAddresses = new ArrayList<>();
        for (HostPortPair hp : configuration.getConnection()) {
            socketAddresses.add(new InetSocketAddress(hp.getHost(), hp.getPort()));
        }
        return socketAddresses;
    }
}
