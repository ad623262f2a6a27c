/*
 * Indexed variable definitions, which parseBinds$profiler walks from index 0 up to size.
 */
package com.datastax.oss.driver.api.core.cql;

public interface ColumnDefinitions {

  int size();

  ColumnDefinition get(int index);
}
