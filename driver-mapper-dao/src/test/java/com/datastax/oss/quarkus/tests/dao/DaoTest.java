/*
 * Integration tests for the mapper-generated inventory DAOs and the name-converter DAO against a
 * live Cassandra node. One session and one InventoryMapper are built in connect and shared by
 * every test. Each product test writes a row under a random UUID, then reads it back by key and
 * through a full scan. The last test reads the row with plain CQL to check the column names that
 * TestNameConverter produces.
 */
package com.datastax.oss.quarkus.tests.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.quarkus.tests.dao.nameconverters.NameConverterEntity;
import com.datastax.oss.quarkus.tests.dao.nameconverters.NameConverterEntityDao;
import com.datastax.oss.quarkus.tests.dao.nameconverters.TestMapperBuilder;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DaoTest {

  private static final CqlIdentifier KEYSPACE = CqlIdentifier.fromCql("dao_test");
  /**
   * Serves both as the driver request timeout and as the longest each reactive result is awaited.
   */
  private static final Duration WAIT = Duration.ofSeconds(20);
  private static CqlSession session;
  private static InventoryMapper inventory;

  @BeforeAll
  static void connect() {
    session = CqlSession.builder()
        .addContactPoint(new InetSocketAddress(System.getProperty("cassandra.host", "127.0.0.1"),
            Integer.getInteger("cassandra.port", 9042)))
        .withLocalDatacenter("datacenter1")
        .withConfigLoader(DriverConfigLoader.programmaticBuilder()
            .withDuration(DefaultDriverOption.REQUEST_TIMEOUT, WAIT).build())
        .build();
    session.execute("CREATE KEYSPACE IF NOT EXISTS dao_test"
        + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
    // The product table is dropped and recreated so that findAll only sees rows written by this
    // run.
    session.execute("DROP TABLE IF EXISTS dao_test.product");
    session.execute("CREATE TABLE dao_test.product (id uuid PRIMARY KEY, description text)");
    // Columns follow TestNameConverter, so entityId becomes test_entityid. This table is never
    // dropped, so the row for key 42 can remain from an earlier run, and save overwrites it.
    session.execute("CREATE TABLE IF NOT EXISTS dao_test.test_nameconverterentity"
        + " (test_entityid int PRIMARY KEY, test_entityvalue text)");
    inventory = new InventoryMapperBuilder(session).build();
  }

  @AfterAll
  static void close() {
    session.close();
  }

  @Test
  void blockingDaoCreatesFindsAndListsProducts() {
    ProductDao dao = inventory.productDao(KEYSPACE);
    // The factory is expected to cache one DAO per keyspace and return the same instance.
    assertSame(dao, inventory.productDao(KEYSPACE));
    Product product = new Product(UUID.randomUUID(), "blocking");
    dao.create(product);
    assertEquals(product, dao.findById(product.getId()));
    assertTrue(dao.findAll().all().contains(product));
    // A key that was never written yields null rather than an exception.
    assertNull(dao.findById(UUID.randomUUID()));
  }

  @Test
  void reactiveDaoCreatesFindsAndListsProducts() {
    ProductDaoReactive dao = inventory.productDaoReactive(KEYSPACE);
    assertSame(dao, inventory.productDaoReactive(KEYSPACE));
    Product product = new Product(UUID.randomUUID(), "reactive");
    // Each Uni or Multi is resolved by blocking for at most WAIT, and the test fails if that takes
    // longer.
    dao.create(product).await().atMost(WAIT);
    assertEquals(product, dao.findById(product.getId()).await().atMost(WAIT));
    List<Product> all = dao.findAll().collect().asList().await().atMost(WAIT);
    assertTrue(all.contains(product));
    assertNull(dao.findById(UUID.randomUUID()).await().atMost(WAIT));
  }

  @Test
  void createLeavesNullFieldsUnset() {
    ProductDao dao = inventory.productDao(KEYSPACE);
    UUID id = UUID.randomUUID();
    dao.create(new Product(id, "kept"));
    // Writing the same key again with a null description must not erase the stored value, so
    // create is expected to leave null properties unset rather than write nulls.
    dao.create(new Product(id, null));
    assertEquals("kept", dao.findById(id).getDescription());
  }

  @Test
  void nameConverterEntityIsStoredUnderConvertedNames() {
    NameConverterEntityDao dao = new TestMapperBuilder(session).build().nameConverterEntityDao(KEYSPACE);
    dao.save(new NameConverterEntity(42, "answer"));
    assertEquals("answer", dao.findById(42).getEntityValue());
    assertEquals("answer", session.execute(
        "SELECT test_entityvalue FROM dao_test.test_nameconverterentity WHERE test_entityid = 42")
        .one().getString(0));
  }
}
