/*
 * Redis connection settings bound by Jackson: servers as "host:port" strings, a password, idle
 * pool bounds and an optional keystore that turns on TLS. getOneServer picks one entry at random,
 * and the two split helpers turn that entry into the host and port that seed the cluster client.
 */
package com.solnetro.srk.connector.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class Redis {
    @JsonProperty
    private List<String> servers;

    @JsonProperty
    private String password;

    @JsonProperty
    private int minConnectionSize;

    @JsonProperty
    private int maxConnectionSize;

    /**
     * With a keystore file the connector talks TLS; the keystore holds the client key and the
     * trusted certificates.
     */
    @JsonProperty
    private String keyStoreFilePath;

    @JsonProperty
    private String keyStorePassword;

    /**
     * Leaves both pool bounds at 0 and the keystore fields null, so a connector built from this
     * object uses plain sockets.
     */
    public Redis(List<String> servers, String password) {
        this.servers = servers;
        this.password = password;
    }

    public String getOneServer () {
        int index = ConfigLoader.random(servers.size());
        index = index % servers.size();

        return servers.get(index);
    }

    public String getServerIP(String server) { return server.split(":")[0]; }

    public int getServerPort(String server) { return Integer.parseInt(server.split(":")[1]); }

    @Override
    public String toString () {
        return "Redis {" + "servers=" + servers + ", password='" + password + "', minConnectionSize='" + minConnectionSize + "', maxConnectionSize='" + maxConnectionSize + "', keyStoreFilePath='" + keyStoreFilePath + "'}";
    }
}
