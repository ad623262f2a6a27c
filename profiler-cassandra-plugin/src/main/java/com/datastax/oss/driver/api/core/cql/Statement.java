package com.datastax.oss.driver.api.core.cql;

/**
 * A request to execute a CQL query.
 */
public interface Statement {
}
