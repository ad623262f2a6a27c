/*
 * Checks two things: that ConfigLoader reads a test YAML resource into YamlConfig, with its kafka,
 * redis, cassandra, presence and rdbms sections, and that Kafka and Redis pick servers from their
 * lists. The first test depends on the connectors-test.yaml resource, whose values the assertions
 * repeat.
 */
package com.solnetro.srk.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.rdbms.config.RDBMSConfig;
import com.solnetro.srk.connector.config.ConfigLoader;
import com.solnetro.srk.connector.config.Kafka;
import com.solnetro.srk.connector.config.Redis;
import com.solnetro.srk.connector.config.YamlConfig;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConfigTest {

  @Test
  void yamlLoadsIntoItsSections() throws Exception {
    // getResource finds the file on the test classpath, and getPath turns it into the file path
    // that ConfigLoader.load expects.
    YamlConfig config = ConfigLoader.load(getClass().getResource("/connectors-test.yaml").getPath());
    assertEquals("kafka-a:9092,kafka-b:9092", config.getKafka().getAllServers());
    assertEquals(List.of("127.0.0.1:7000"), config.getRedis().getServers());
    assertEquals(8, config.getRedis().getMaxConnectionSize());
    assertNotNull(config.getCassandra());
    // A section that is present but empty still loads as an object, like cassandra here. A section
    // left out of the file stays null, as debugConfig does.
    assertNull(config.getDebugConfig());
    assertTrue(config.getPresenceConfig().isSendAutomaticNotifyForPublishInfoChange());
    List<RDBMSConfig> rdbms = config.getRdbms();
    assertEquals(2, rdbms.size());
    // RDBMSConfig is compared by value, in the order id, url, username, password, driver, pool
    // size.
    assertEquals(new RDBMSConfig("main", "jdbc:postgresql://127.0.0.1:5433/cyrenia", "cyrenia",
        "cyrenia", "org.postgresql.Driver", 4), rdbms.get(0));
    // The second rdbms entry gives no username, so that field comes back null.
    assertNull(rdbms.get(1).username());
  }

  @Test
  void serversArePickedFromTheirLists() {
    List<String> brokers = List.of("a:9092", "b:9093", "c:9094");
    Kafka kafka = new Kafka(brokers);
    // getOneServer chooses at random, so it is called 20 times to show that every result comes
    // from the list.
    for (int i = 0; i < 20; i++) {
      assertTrue(brokers.contains(kafka.getOneServer()));
    }
    // getAllServers joins the list with commas, so a single broker comes back alone, with no
    // separator.
    assertEquals("a:9092", new Kafka(List.of("a:9092")).getAllServers());
    Redis redis = new Redis(List.of("redis-host:7001"), null);
    String server = redis.getOneServer();
    // "redis-host:7001" splits into the IP "redis-host" and the numeric port 7001.
    assertEquals("redis-host", redis.getServerIP(server));
    assertEquals(7001, redis.getServerPort(server));
  }
}
