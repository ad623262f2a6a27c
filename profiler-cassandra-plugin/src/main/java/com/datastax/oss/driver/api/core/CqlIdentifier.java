/*
 * Empty type whose instances name bound variables in the profiler's bind text.
 */
package com.datastax.oss.driver.api.core;

public class CqlIdentifier {

}
