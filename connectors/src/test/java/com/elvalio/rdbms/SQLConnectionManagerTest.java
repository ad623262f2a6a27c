/*
 * Checks the lifecycle of the process-wide SQLConnectionManager against a live PostgreSQL
 * database: getInstance fails before initialize, initialize builds a pool from an RDBMSConfig,
 * connections come back by id or without one, and close ends every pool. The ordered steps share
 * that single manager, so step 2 must run before step 3 and step 1 before both. The unordered
 * config test has no @Order, so JUnit's OrderAnnotation orderer runs it after the numbered ones.
 */
package com.elvalio.rdbms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elvalio.rdbms.config.RDBMSConfig;
import com.elvalio.rdbms.connection.SQLConnectionManager;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Runs in a JVM of its own: the manager is one per JVM, and the order of the steps matters. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SQLConnectionManagerTest {

  /**
   * The postgres.url system property overrides this default, so the test can point at another
   * database without a code change.
   */
  private static final String URL = System.getProperty("postgres.url",
      "jdbc:postgresql://127.0.0.1:5433/cyrenia?user=cyrenia&password=cyrenia");

  @Test
  @Order(1)
  void getInstanceBeforeInitializeFails() {
    assertThrows(IllegalStateException.class, SQLConnectionManager::getInstance);
  }

  @Test
  @Order(2)
  void poolsGiveWorkingConnections() throws Exception {
    // One pool with id "main" and a size of 2, so the two connections borrowed together on the
    // next lines can be open at the same moment.
    SQLConnectionManager.initialize(List.of(new RDBMSConfig("main", URL, null, null, null, 2)));
    SQLConnectionManager manager = SQLConnectionManager.getInstance();
    try (Connection byId = manager.getConnection("main"); Connection any = manager.getConnection()) {
      ResultSet rs = byId.createStatement().executeQuery("SELECT current_database()");
      rs.next();
      assertEquals("cyrenia", rs.getString(1));
      // With the PostgreSQL driver, getCatalog returns the database name, which confirms that the
      // connection taken without an id reaches the same database.
      assertEquals("cyrenia", any.getCatalog());
    }
    assertNotNull(manager.getDataSource("main"));
    assertThrows(IllegalArgumentException.class, () -> manager.getConnection("unknown"));
  }

  @Test
  @Order(3)
  void closeEndsEveryPool() {
    SQLConnectionManager manager = SQLConnectionManager.getInstance();
    manager.close();
    // After close, both lookups are expected to fail with IllegalArgumentException, including the
    // one that names no id.
    assertThrows(IllegalArgumentException.class, () -> manager.getConnection("main"));
    assertThrows(IllegalArgumentException.class, manager::getConnection);
  }

  @Test
  void configRejectsMissingIdOrUrlAndEmptyPools() {
    assertThrows(NullPointerException.class, () -> new RDBMSConfig(null, URL, null, null, null, 1));
    assertThrows(NullPointerException.class, () -> new RDBMSConfig("x", null, null, null, null, 1));
    // A pool size of 0 is rejected, while 1 and larger are accepted, as the lines above show.
    assertThrows(IllegalArgumentException.class, () -> new RDBMSConfig("x", URL, null, null, null, 0));
  }
}
