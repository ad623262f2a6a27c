/*
 * Checks CassandraCollectionService against a live Cassandra keyspace named data_test. It creates
 * the metadata and per-day tables, drops days that fall outside the retention, removes container
 * metadata and stores the summarization status. Setup drops every table in the keyspace and then
 * creates collections for DAY, so each run starts from the same set of tables. All tests share
 * that single service and session.
 */
package com.cyrenia.data.management.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrenia.data.configuration.DatabaseConfiguration;
import com.cyrenia.data.configuration.HostPortPair;
import com.cyrenia.data.management.Retention;
import com.cyrenia.data.management.SummarizationStatus;
import com.datastax.oss.driver.api.core.CqlSession;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against Cassandra; the connection is one per JVM, on keyspace data_test. */
class CassandraCollectionServiceTest {

  /**
   * January 10th is day 10 of the year, so the day tables created for DAY end in _2030_10.
   */
  private static final ZonedDateTime DAY = ZonedDateTime.of(2030, 1, 10, 12, 0, 0, 0, ZoneId.of("UTC"));
  private static CassandraCollectionService service;
  private static CqlSession session;

  @BeforeAll
  static void create() {
    DatabaseConfiguration database = new DatabaseConfiguration();
    // The cassandra.host and cassandra.port system properties override the local default address.
    database.setConnection(List.of(new HostPortPair(System.getProperty("cassandra.host", "127.0.0.1"),
        Integer.getInteger("cassandra.port", 9042))));
    database.setName("data_test");
    database.setConnectionRetryAttempts(0);
    service = new CassandraCollectionService(database);
    session = CassandraDBConnection.getInstance(database, true).getSession();
    // Drops whatever an earlier run left behind, so the table counts below hold on every run.
    for (String table : service.getCollections()) {
      CassandraDBSchema.dropTableName(session, table);
    }
    service.createCollections(DAY);
  }

  @Test
  void createCollectionsMakesTheMetadataAndDayTables() {
    List<String> tables = service.getCollections();
    for (String name : List.of("meta_data", "meta_data_metrics", "meta_data_collection_rates",
        "meta_data_high_res_calendar", "meta_properties", "process_data_2030_10", "properties_data_2030_10")) {
      assertTrue(tables.contains(name), name);
    }
    for (String kind : List.of("metrics_", "resource_metrics_", "container_metrics_")) {
      for (int interval : new int[] {1000, 60000, 300000, 900000, 3600000}) {
        assertTrue(tables.contains(kind + interval + "_2030_10"), kind + interval);
      }
    }
    // 22 tables: the 7 named above, plus 3 metric kinds times 5 intervals (15) for day 10.
    assertEquals(22, tables.size());
  }

  @Test
  void dropCollectionsDropsTheExpiredAndOlderDaysAndStoresTheRetentions() {
    // Adds older one-second metric tables for days 6 to 9, which dropCollections should remove.
    for (int day : new int[] {6, 7, 8, 9}) {
      CassandraDBSchema.createMetrics(session, "metrics_1000_2030_" + day);
    }
    session.execute("INSERT INTO meta_data_high_res_calendar (guid, time) VALUES ('h1', '2030-01-01 00:00:00+0000')");
    session.execute("INSERT INTO meta_data_high_res_calendar (guid, time) VALUES ('h1', '2030-01-10 06:00:00+0000')");

    // Runs with "now" set to January 11th and a one-second retention of 1 day, while the other
    // retentions are 3 days. metrics_1000 tables for days 9 and earlier are dropped, day 10 is
    // kept, and day 10 of metrics_60000 survives under its 3-day retention.
    service.dropCollections(new Retention(1, 3, 3, 3, 3, 3), DAY.plusDays(1));

    List<String> tables = service.getCollections();
    assertFalse(tables.contains("metrics_1000_2030_9"));
    assertFalse(tables.contains("metrics_1000_2030_6"));
    assertTrue(tables.contains("metrics_1000_2030_10"));
    assertTrue(tables.contains("metrics_60000_2030_10"));
    // Each retention is stored in meta_properties as a string under retentions_ followed by its
    // interval in milliseconds: 60000 holds the one-minute value 3, and 1000 holds the one-second
    // value 1.
    assertEquals("3", session.execute("SELECT v FROM meta_properties WHERE name = 'retentions_60000'").one().getString(0));
    assertEquals("1", session.execute("SELECT v FROM meta_properties WHERE name = 'retentions_1000'").one().getString(0));
    // Of the two calendar rows for h1, one on January 1st and one on January 10th, only one is
    // expected to remain after the drop.
    assertEquals(1, session.execute("SELECT time FROM meta_data_high_res_calendar WHERE guid = 'h1'").all().size());
  }

  @Test
  void deleteContainerMetaDataKeepsHosts() {
    // c1 is marked Container and h1 Host. The delete is expected to clear c1 from meta_data,
    // meta_data_metrics and meta_data_collection_rates, and to leave h1.
    session.execute("INSERT INTO meta_data (guid, host, g, virtual_type) VALUES ('c1', 'h1', {'mem'}, {'Container'})");
    session.execute("INSERT INTO meta_data (guid, host, g, virtual_type) VALUES ('h1', 'h1', {'cpu'}, {'Host'})");
    session.execute("INSERT INTO meta_data_metrics (guid, g, r) VALUES ('c1', 'mem', {'total'})");
    session.execute("INSERT INTO meta_data_collection_rates (guid, time, g, interval) VALUES ('c1', '2030-01-10', 'mem', 60000)");

    service.deleteContainerMetaData();

    assertNull(session.execute("SELECT guid FROM meta_data WHERE guid = 'c1'").one());
    assertNull(session.execute("SELECT guid FROM meta_data_metrics WHERE guid = 'c1' AND g = 'mem'").one());
    assertNull(session.execute("SELECT guid FROM meta_data_collection_rates WHERE guid = 'c1'").one());
    assertEquals("h1", session.execute("SELECT guid FROM meta_data WHERE guid = 'h1'").one().getString(0));
  }

  @Test
  void summarizationStatusIsWrittenAndReadBack() {
    // Writing PENDING and then COMPLETED shows that each new status replaces the stored one when
    // it is read back.
    service.setSummarizationStatus(SummarizationStatus.PENDING);
    assertEquals(SummarizationStatus.PENDING, service.getSummarizationStatus());
    service.setSummarizationStatus(SummarizationStatus.COMPLETED);
    assertEquals(SummarizationStatus.COMPLETED, service.getSummarizationStatus());
  }
}
