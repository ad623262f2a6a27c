package com.solnetro.srk.connector.config;

/**
 * The cassandra section of the YAML file; nothing reads its members yet.
 */
public class Cassandra {
}
