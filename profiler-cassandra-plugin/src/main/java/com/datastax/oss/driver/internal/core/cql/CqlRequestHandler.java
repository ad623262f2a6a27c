package com.datastax.oss.driver.internal.core.cql;

/**
 * The profiler plug-in writes sendRequest$profiler and parseBinds$profiler into this class.
 */
public class CqlRequestHandler {

}
