package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Loads the YAML configuration file into YamlConfig and picks random server indexes.
 */
public final class ConfigLoader {

    private ConfigLoader() {
    }

    /**
     * Sections whose classes declare no members (cassandra, debugConfig) still load, so unknown
     * keys are skipped.
     */
    public static YamlConfig load(String path) throws IOException {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(new File(path), YamlConfig.class);
    }

    /**
     * A random index from 0 to bound - 1.
     */
    public static int random(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }
}
