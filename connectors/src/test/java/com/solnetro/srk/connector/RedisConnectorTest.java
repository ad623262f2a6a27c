/*
 * Runs each RedisConnector operation (strings, expiry, sets, hashes, pattern lookup and multi-key
 * delete) against a local Redis cluster. A single connector is created once and shared by every
 * test. flushAll runs first, so keys from earlier runs cannot change the results.
 */
package com.solnetro.srk.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.srk.connector.config.Redis;
import com.solnetro.srk.connector.redis.RedisConnector;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against the local Redis cluster; the connector is one per JVM. */
class RedisConnectorTest {

  private static RedisConnector redis;

  @BeforeAll
  static void connect() throws Exception {
    // The redis.servers system property, a comma-separated list of host:port entries, overrides
    // the default list of three local nodes.
    List<String> servers = Arrays.asList(System.getProperty("redis.servers",
        "127.0.0.1:7000,127.0.0.1:7001,127.0.0.1:7002").split(","));
    redis = RedisConnector.getConnector(new Redis(servers, null));
    redis.getJedisCluster().flushAll();
  }

  @Test
  void stringsWithAndWithoutExpiry() {
    redis.set("plain", "v1");
    assertEquals("v1", redis.get("plain"));
    // Expiry times are in milliseconds. pttl also reports milliseconds, so the key's remaining
    // time must lie between 1 and 60000.
    redis.setWithExpirationTime("expiring", "v2", 60000);
    long ttl = redis.getJedisCluster().pttl("expiring");
    assertTrue(ttl > 0 && ttl <= 60000);
    // An expiry of 0 leaves the key with no expiry, and pttl then returns -1, which in Redis means
    // the key exists but has no time limit.
    redis.setWithExpirationTime("expiring", "v3", 0);
    assertEquals(-1, redis.getJedisCluster().pttl("expiring"));
    redis.addExpirationTimeToKey("plain", 30000);
    assertTrue(redis.getJedisCluster().pttl("plain") > 0);
    redis.del("plain");
    assertNull(redis.get("plain"));
    // Reading a key that was deleted returns null, the same as reading a key that was never set.
    assertNull(redis.get("never-set"));
  }

  @Test
  void sets() {
    redis.sadd("set", "a");
    // sadd and srem each take one value, a Set or a String array, and the final members check
    // covers all four of these calls.
    redis.sadd("set", new HashSet<>(List.of("b", "c", "d")));
    redis.srem("set", "a");
    redis.srem("set", new String[] {"b"});
    assertEquals(Set.of("c", "d"), redis.smembers("set"));
  }

  @Test
  void hashes() {
    redis.hset("hash", Map.of("f1", "1", "f2", "2", "f3", "3"));
    redis.hset("hash", "f4", "4");
    redis.hdel("hash", "f1");
    redis.hdel("hash", "f2", "f3");
    assertTrue(redis.hexists("hash", "f4"));
    assertFalse(redis.hexists("hash", "f1"));
    assertEquals("4", redis.hget("hash", "f4"));
    assertEquals(Map.of("f4", "4"), redis.hgetAll("hash"));
  }

  @Test
  void keysByPatternAndMultiKeyDeleteWithinOneSlot() {
    // The {user} hash tag puts both keys in the same cluster slot, which a multi-key delete in
    // Redis Cluster requires. {other}:1 lies outside the pattern and must survive the delete.
    redis.set("{user}:1", "x");
    redis.set("{user}:2", "y");
    redis.set("{other}:1", "z");
    assertEquals(Set.of("{user}:1", "{user}:2"), new HashSet<>(redis.getKeyListByPattern("{user}:*")));
    redis.del("{user}:1", "{user}:2");
    assertTrue(redis.getKeyListByPattern("{user}:*").isEmpty());
    assertEquals("z", redis.get("{other}:1"));
    // These keys have no hash tag, so they may land on different nodes, and the lookup is still
    // expected to find all three.
    redis.set("plain:a", "1");
    redis.set("plain:b", "2");
    redis.set("plain:c", "3");
    assertEquals(Set.of("plain:a", "plain:b", "plain:c"), new HashSet<>(redis.getKeyListByPattern("plain:*")));
  }
}
