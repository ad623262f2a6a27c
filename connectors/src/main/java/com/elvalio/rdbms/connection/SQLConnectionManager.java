package com.elvalio.rdbms.connection;

import com.elvalio.rdbms.config.RDBMSConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the lifecycle of HikariCP connection pools as a thread-safe Singleton.
 * MUST be initialized with a list of configurations via the {@link #initialize(List)}
 * method before {@link #getInstance()} can be called.
 * Provides access to pooled connections via database ID.
 * Provides a close() method to allow for proper shutdown of all data sources.
 */
public final class SQLConnectionManager {

    private static final Logger log = LoggerFactory.getLogger(SQLConnectionManager.class);

    private static volatile List<RDBMSConfig> initialConfigs = null;
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private final Map<String, HikariDataSource> dataSources;

    private SQLConnectionManager() {
        // This is reached only through SingletonHelper. If it throws, the holder class fails to
        // initialize and every later getInstance() fails with it.
        if (initialConfigs == null) {
            throw new IllegalStateException("SQLConnectionManager cannot be instantiated before initialize() is called.");
        }
        log.info("Instantiating the SQLConnectionManager Singleton...");
        this.dataSources = new ConcurrentHashMap<>(initialConfigs.size());
        initializeDataSources(initialConfigs);
        log.info("SQLConnectionManager Singleton instantiated successfully.");
    }

    /**
     * Initializes the SQLConnectionManager singleton with the provided database configurations.
     * This method MUST be called before any attempt to use {@link #getInstance()}.
     * This method is idempotent: it only performs initialization on the first call.
     * @param configs The list of database configurations.
     */
    public static void initialize(List<RDBMSConfig> configs) {
        Objects.requireNonNull(configs, "Database configurations list cannot be null for initialization.");
        // Only the first call's list is kept. Later calls with different configs are ignored, not
        // merged.
        if (initialized.compareAndSet(false, true)) {
            // The list is copied into an immutable list, so later changes to the caller's list
            // have no effect. A null element makes this call throw.
            initialConfigs = List.copyOf(configs);
            log.info("SQLConnectionManager initialized successfully with {} configurations. Ready to provide instance.", initialConfigs.size());
        } else {
            log.warn("SQLConnectionManager initialize() called multiple times. Ignoring subsequent calls.");
        }
    }

    /**
     * Static Inner Class Holder for the Singleton instance.
     */
    private static class SingletonHelper {
        /**
         * Created lazily on the first getInstance() that passes the initialized check. JVM class
         * initialization makes this happen exactly once across threads.
         */
        private static final SQLConnectionManager INSTANCE = new SQLConnectionManager();
    }

    public static SQLConnectionManager getInstance() {
        // Checking first keeps SingletonHelper from loading, and the constructor from running,
        // before configs exist.
        // The configs are checked too: initialize() sets the flag before it stores them.
        if (!initialized.get() || initialConfigs == null) {
            throw new IllegalStateException("SQLConnectionManager must be initialized using initialize() before calling getInstance().");
        }
        return SingletonHelper.INSTANCE;
    }

    private void initializeDataSources(List<RDBMSConfig> configs) {
        if (configs.isEmpty()) {
            log.warn("No database configurations provided during initialization. Manager has no active pools.");
            return;
        }

        log.info("Initializing {} database connection pool(s) for the Singleton instance...", configs.size());
        for (RDBMSConfig dbConfig : configs) {
            try {
                log.info("Setting up pool for ID: '{}' (URL: {})", dbConfig.id(), dbConfig.jdbcUrl());
                HikariConfig hikariConfig = new HikariConfig();
                hikariConfig.setPoolName("HikariPool-Singleton-" + dbConfig.id());

                hikariConfig.setJdbcUrl(dbConfig.jdbcUrl());
                hikariConfig.setUsername(dbConfig.username());
                hikariConfig.setPassword(dbConfig.password());
                // A null or blank driver is left unset so Hikari can pick the driver from the JDBC
                // URL.
                if (dbConfig.driverClassName() != null && !dbConfig.driverClassName().isBlank()) {
                    hikariConfig.setDriverClassName(dbConfig.driverClassName());
                }
                hikariConfig.setMaximumPoolSize(dbConfig.maxPoolSize());
                // The minimum idle is a quarter of the maximum, never below 1. For example, 20
                // gives 5 and 3 gives 1.
                hikariConfig.setMinimumIdle(Math.max(1, dbConfig.maxPoolSize() / 4));
                hikariConfig.setMaxLifetime(TimeUnit.MINUTES.toMillis(30));
                hikariConfig.setConnectionTimeout(TimeUnit.SECONDS.toMillis(30));
                hikariConfig.setIdleTimeout(TimeUnit.MINUTES.toMillis(10));
                // A connection held longer than two minutes is logged by Hikari as a possible
                // leak.
                hikariConfig.setLeakDetectionThreshold(TimeUnit.MINUTES.toMillis(2));
                hikariConfig.setValidationTimeout(TimeUnit.SECONDS.toMillis(5));

                HikariDataSource dataSource = new HikariDataSource(hikariConfig);
                // If two configs share an ID, the later pool replaces the earlier one, which is closed.
                HikariDataSource replaced = this.dataSources.put(dbConfig.id(), dataSource);
                if (replaced != null) {
                    replaced.close();
                }
                log.info("Successfully initialized connection pool for ID: '{}'", dbConfig.id());

            } catch (Exception e) {
                log.error("FAILED to initialize connection pool for ID: '{}'. URL: {}. Reason: {}",
                        dbConfig.id(), dbConfig.jdbcUrl(), e.getMessage(), e);
            }
        }
        log.info("Singleton instance pool initialization finished. {} pool(s) active.", this.dataSources.size());
    }

    /**
     * Gets a JDBC connection from the pool associated with the given database ID.
     * @param databaseId The unique identifier of the database configuration.
     * @return A JDBC Connection object from the pool.
     * @throws IllegalArgumentException if no pool exists for the given ID.
     */
    public Connection getConnection(String databaseId) throws SQLException {
        Objects.requireNonNull(databaseId, "Database ID cannot be null when requesting a connection.");
        HikariDataSource dataSource = getDataSource(databaseId);
        // Null covers both an ID never configured and one whose pool failed to start.
        if (dataSource == null) {
             log.error("Attempted to get connection for unknown database ID: {}", databaseId);
            throw new IllegalArgumentException("No connection pool configured for database ID: " + databaseId);
        }
        log.debug("Requesting connection for pool ID: {}", databaseId);
        Connection connection = dataSource.getConnection();
        log.debug("Obtained connection for pool ID: {}", databaseId);
        return connection;
    }

     /**
     * Gets a JDBC connection from the first pool found among the managed pools.
     * @return A JDBC Connection object from the pool.
     * @throws IllegalArgumentException if no pool exists.
     */
    public Connection getConnection() throws SQLException {
        // The index is always 0 and appears only in log and exception text.
        int dbIndex = 0;
        // ConcurrentHashMap has no defined iteration order, so this is any pool, not necessarily
        // the first configured.
        HikariDataSource dataSource = this.dataSources.values().stream().findFirst().orElse(null);
        if (dataSource == null) {
             log.error("Attempted to get connection for unknown database at index: {}", dbIndex);
            throw new IllegalArgumentException("No connection pool configured for database at index: " + dbIndex);
        }
        log.debug("Requesting connection for pool at index: {}", dbIndex);
        Connection connection = dataSource.getConnection();
        log.debug("Obtained connection for pool at index: {}", dbIndex);
        return connection;
    }

    /**
     * Gets the HikariDataSource for the given database ID.
     * Use with caution - prefer getConnection() for most use cases.
     * @param databaseId The unique identifier of the database configuration.
     * @return The HikariDataSource instance, or null if not found.
     */
    public HikariDataSource getDataSource(String databaseId) {
        Objects.requireNonNull(databaseId, "Database ID cannot be null when requesting a data source.");
        return dataSources.get(databaseId);
    }

    /**
     * Closes all managed HikariCP connection pools held by this singleton instance.
     */
    public void close() {
        log.info("Shutting down SQLConnectionManager Singleton and closing all connection pools ({})", dataSources.size());
        dataSources.forEach((id, dataSource) -> {
            try {
                // Pools already closed elsewhere are skipped so each is closed at most once here.
                if (dataSource != null && !dataSource.isClosed()) {
                    log.info("Closing connection pool for ID: '{}'...", id);
                    dataSource.close();
                    log.info("Connection pool for ID: '{}' closed.", id);
                }
            } catch (Exception e) {
                log.error("Error closing connection pool for ID: '{}'. Reason: {}", id, e.getMessage(), e);
            }
        });
        // After this, every getConnection call throws IllegalArgumentException. The singleton is
        // never rebuilt, and initialize() ignores repeat calls.
        dataSources.clear();
        log.info("SQLConnectionManager Singleton shutdown complete.");
    }
}
