/*
 * Connects to a local node, creates the schema and prints what the generated mappers do. It shows
 * whether ProfileIT's SimpleDao factory caches per profile name and per profile object, and
 * whether the blocking and reactive product DAOs read back what they wrote. It also shows the
 * columns NameConverterEntity is stored under. The session has a 20-second default timeout and a
 * 60-second "slow" profile, and try-with-resources closes it after the last step. createSchema
 * runs first because the DAOs need the keyspace and both tables.
 */
package com.cyrenia.examples.mapper;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.mapper.ProfileIT;
import com.datastax.oss.driver.mapper.ProfileIT_InventoryMapperBuilder;
import com.datastax.oss.quarkus.tests.dao.InventoryMapper;
import com.datastax.oss.quarkus.tests.dao.InventoryMapperBuilder;
import com.datastax.oss.quarkus.tests.dao.Product;
import com.datastax.oss.quarkus.tests.dao.ProductDao;
import com.datastax.oss.quarkus.tests.dao.ProductDaoReactive;
import com.datastax.oss.quarkus.tests.dao.nameconverters.NameConverterEntity;
import com.datastax.oss.quarkus.tests.dao.nameconverters.NameConverterEntityDao;
import com.datastax.oss.quarkus.tests.dao.nameconverters.TestMapperBuilder;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.UUID;

/**
 * Runs the driver-mapper-profiles and driver-mapper-dao modules against the Cassandra on
 * 127.0.0.1:9042.
 */
public class MapperExample {

  public static void main(String[] args) {
    CqlIdentifier keyspace = CqlIdentifier.fromCql("mapper_example");
    try (CqlSession session = CqlSession.builder()
        .addContactPoint(new InetSocketAddress("127.0.0.1", 9042))
        .withLocalDatacenter("datacenter1")
        .withConfigLoader(DriverConfigLoader.programmaticBuilder()
            .withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(20))
            .startProfile("slow")
            .withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(60))
            .endProfile()
            .build())
        .build()) {
      // Tables are created if absent and never dropped, so rows from earlier runs remain and
      // appear in findAll.
      createSchema(session, keyspace);

      ProfileIT.InventoryMapper profiles = new ProfileIT_InventoryMapperBuilder(session).build();
      ProfileIT.SimpleDao slow = profiles.simpleDao("slow");
      // All three values are reference comparisons; "default" is the driver's built-in profile
      // name, which is expected to give a DAO different from the "slow" one.
      System.out.println("simpleDao(\"slow\") cached: " + (slow == profiles.simpleDao("slow"))
          + ", differs from \"default\": " + (slow != profiles.simpleDao("default"))
          + ", by profile object cached: " + (profiles.simpleDao(session.getContext().getConfig()
              .getProfile("slow")) == profiles.simpleDao(session.getContext().getConfig().getProfile("slow"))));

      InventoryMapper inventory = new InventoryMapperBuilder(session).build();
      ProductDao products = inventory.productDao(keyspace);
      Product pen = new Product(UUID.randomUUID(), "pen");
      products.create(pen);
      System.out.println("blocking DAO stored " + pen + ", found " + products.findById(pen.getId()));
      ProductDaoReactive reactive = inventory.productDaoReactive(keyspace);
      Product ink = new Product(UUID.randomUUID(), "ink");
      // The reactive calls return Uni and Multi values, resolved here by blocking for at most 20
      // seconds each.
      reactive.create(ink).await().atMost(Duration.ofSeconds(20));
      System.out.println("reactive DAO stored " + ink + ", found "
          + reactive.findById(ink.getId()).await().atMost(Duration.ofSeconds(20)));
      System.out.println("reactive DAO findAll: "
          + reactive.findAll().collect().asList().await().atMost(Duration.ofSeconds(20)));

      // The row printed below shows the entity under test_entityid and test_entityvalue, the names
      // TestNameConverter produces.
      NameConverterEntityDao entities = new TestMapperBuilder(session).build().nameConverterEntityDao(keyspace);
      entities.save(new NameConverterEntity(7, "seven"));
      System.out.println("name converter found entityValue=" + entities.findById(7).getEntityValue()
          + " from row " + session.execute("SELECT * FROM mapper_example.test_nameconverterentity WHERE test_entityid = 7")
              .one().getFormattedContents());
    }
  }

  /** The tables that Product and NameConverterEntity map to. */
  public static void createSchema(CqlSession session, CqlIdentifier keyspace) {
    // asCql(true) leaves an identifier unquoted when CQL allows it, so mapper_example is used as
    // is, while a name that needs quotes would be quoted.
    String ks = keyspace.asCql(true);
    session.execute("CREATE KEYSPACE IF NOT EXISTS " + ks
        + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
    session.execute("CREATE TABLE IF NOT EXISTS " + ks + ".product (id uuid PRIMARY KEY, description text)");
    // The column names are "test_" followed by the lower-cased Java field name, matching
    // TestNameConverter.
    session.execute("CREATE TABLE IF NOT EXISTS " + ks
        + ".test_nameconverterentity (test_entityid int PRIMARY KEY, test_entityvalue text)");
  }
}
