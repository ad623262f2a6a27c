/*
 * Reads a YAML configuration, runs one identification query on the first configured relational
 * database, then runs a few string and hash commands on Redis, printing each result. The SQL
 * manager must be initialized with the rdbms section before getInstance is called. It is closed
 * before the Redis part begins.
 */
package com.cyrenia.examples.connectors;

import com.elvalio.rdbms.connection.SQLConnectionManager;
import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.config.YamlConfig;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

/** Loads connectors.yaml (or the path given), queries PostgreSQL and uses the Redis cluster. */
public class ConnectorsExample {

  public static void main(String[] args) throws Exception {
    // The first argument, if given, replaces the default file name.
    YamlConfig config = ConfigLoader.load(args.length > 0 ? args[0] : "connectors.yaml");
    System.out.println("Loaded " + config);

    SQLConnectionManager.initialize(config.getRdbms());
    SQLConnectionManager manager = SQLConnectionManager.getInstance();
    // Only the first rdbms entry is used, looked up by its id.
    try (Connection connection = manager.getConnection(config.getRdbms().get(0).id())) {
      ResultSet rs = connection.createStatement()
          .executeQuery("SELECT current_database(), current_user, version()");
      rs.next();
      System.out.println("SQL: database=" + rs.getString(1) + " user=" + rs.getString(2)
          + " server=" + rs.getString(3));
    }
    manager.close();

    RedisConnector redis = RedisConnector.getConnector(config.getRedis());
    redis.set("example:greeting", "hello");
    System.out.println("Redis get example:greeting = " + redis.get("example:greeting"));
    // Both fields go into one hash, so hgetAll below prints name and role together.
    redis.hset("example:user", Map.of("name", "alice", "role", "admin"));
    System.out.println("Redis hgetAll example:user = " + redis.hgetAll("example:user"));
    redis.close();
  }
}
