/*
 * Empty type that generated sendRequest$profiler only tests statements against with instanceof.
 */
package com.datastax.oss.driver.internal.core.cql;

public class DefaultBatchStatement {

}
