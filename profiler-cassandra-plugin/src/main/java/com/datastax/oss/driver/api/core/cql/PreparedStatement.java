/*
 * Supplies the query text and variable definitions that the enhancer's generated methods read.
 */
package com.datastax.oss.driver.api.core.cql;

public interface PreparedStatement {

  String getQuery();

  ColumnDefinitions getVariableDefinitions();

}
