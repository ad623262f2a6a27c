package com.datastax.oss.driver.api.core.type;

/**
 * A CQL data type that can be the type of a column, a field in a UDT, an argument or return type
 * for a function or aggregate.
 */
public class DataType {

}
