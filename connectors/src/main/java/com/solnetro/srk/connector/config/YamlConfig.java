/*
 * Root of the YAML configuration: Jackson binds each top-level section to its own settings object,
 * and a section absent from the file stays null.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.elvalio.rdbms.config.RDBMSConfig;

import java.util.List;

import lombok.Getter;

@Getter
public class YamlConfig {
    @JsonProperty
    private Kafka kafka;

    @JsonProperty
    private Redis redis;

    @JsonProperty
    private Cassandra cassandra;

    @JsonProperty
    private List<RDBMSConfig> rdbms;

    @JsonProperty
    private DebugConfig debugConfig;

    @JsonProperty
    private PresenceConfig presenceConfig;

    /**
     * debugConfig is left out of this text.
     */
    @Override
    public String toString () {
        return "YamlConfig {"
                + "redis=" + redis
                + ", cassandra=" + cassandra
                + ", rdbms=" + rdbms
                + ", kafka=" + kafka
                + ", presenceConfig=" + presenceConfig
                + "}";
    }
}
