package com.solnetro.srk.connector.config;

/**
 * The debugConfig section of the YAML file; nothing reads its members yet.
 */
public class DebugConfig {
}
