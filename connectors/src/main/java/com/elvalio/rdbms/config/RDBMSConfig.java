package com.elvalio.rdbms.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Represents a configuration for a single relational database connection pool.
 * Uses Jackson annotations for direct JSON deserialization.
 */
public record RDBMSConfig(
        @JsonProperty String id,
        @JsonProperty String jdbcUrl,
        @JsonProperty String username,
        @JsonProperty String password,
        @JsonProperty String driverClassName,
        @JsonProperty int maxPoolSize) {
    /**
     * Canonical Constructor.
     * Using a compact constructor here allows for validation logic.
     * The fields are implicitly assigned to the private final fields after this block.
     */
    public RDBMSConfig {
        // Only id and jdbcUrl are required here. Username, password and driverClassName may be
        // null, and a null or blank driver is left to the pool to resolve.
        Objects.requireNonNull(id, "Database ID cannot be null");
        Objects.requireNonNull(jdbcUrl, "JDBC URL cannot be null for ID: " + id);
        // Rejecting zero and negatives keeps the pool's derived minimum idle, max(1, maxPoolSize /
        // 4), from ever exceeding the maximum. For example, 1 gives 1 and 10 gives 2.
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("Max pool size must be positive for ID: " + id);
        }
    }
}
