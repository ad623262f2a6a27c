/*
 * Declares the native query accessor that generated sendRequest$profiler calls on simple
 * statements.
 */
package com.datastax.oss.driver.internal.core.cql;

public class DefaultSimpleStatement {


    public native String getQuery();

}
