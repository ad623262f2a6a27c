/*
 * Holds the Kafka bootstrap server list bound from configuration, and returns either one entry
 * picked at random or the whole list joined by commas.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public class Kafka {
    @JsonProperty
    private List<String> bootstrapServers;

    public String getOneServer() {
        int index = ConfigLoader.random(bootstrapServers.size());
        index = index % bootstrapServers.size();

        return bootstrapServers.get(index);
    }

    /**
     * The list must not be empty, because element 0 is read before the loop; e.g. ["a:9092",
     * "b:9092"] gives "a:9092,b:9092".
     */
    public String getAllServers() {
        StringBuilder server = new StringBuilder(bootstrapServers.get(0));

        for (int i = 1; i < bootstrapServers.size(); i++) {
            server.append(",").append(bootstrapServers.get(i));
        }

        return server.toString();
    }

    @Override
    public String toString() {
        return "Kafka {bootstrapServers=" + bootstrapServers + "}";
    }
}
