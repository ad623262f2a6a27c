/*
 * Runs SummaryService on a real Cassandra through one single-threaded Spark session that all tests
 * share. start builds a fresh keyspace with one-minute and five-minute tables for three table
 * families and fills only the one-minute tables. The roll-up tests then read back the five-minute
 * tables the service wrote. The failure test points services at a day or a keyspace that has no
 * tables. stop ends the session, so the static fields are usable only between the two lifecycle
 * methods.
 */
package com.cyrenia.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyrenia.spark.configuration.DatabaseConfiguration;
import com.cyrenia.spark.summarization.SummarizationStatus;
import com.cyrenia.spark.summarization.SummaryService;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SummaryService against Cassandra through a local Spark session. */
class SummaryServiceCassandraTest {

  private static final String KS = "summary_test";
  private static final ZonedDateTime DAY = ZonedDateTime.of(2024, 2, 10, 0, 0, 0, 0, ZoneId.of("UTC"));
  /**
   * This is day 41 of 2024 (31 January days plus 10), in the year_day form that getDayOfYear
   * returns in SummaryServiceTest; the tables must carry this suffix for the service to find DAY's
   * data.
   */
  private static final String SUFFIX = "_2024_41";
  private static SparkSession spark;
  private static DatabaseConfiguration database;
  private static SummaryService service;

  /**
   * Opens a driver session from the Spark configuration, so DDL and inserts reach the same host
   * and port as the Spark reads; spark must be built first.
   */
  private static void cql(String statement) {
    com.datastax.spark.connector.cql.CassandraConnector.apply(spark.sparkContext().getConf())
        .withSessionDo(session -> session.execute(statement));
  }

  @BeforeAll
  static void start() {
    spark = SparkSession.builder().master("local[1]").appName("summary-test")
        .config("spark.ui.enabled", "false")
        .config("spark.driver.host", "127.0.0.1")
        .config("spark.driver.bindAddress", "127.0.0.1")
        .config("spark.cassandra.connection.host", System.getProperty("cassandra.host", "127.0.0.1"))
        .config("spark.cassandra.connection.port", System.getProperty("cassandra.port", "9042"))
        .config("spark.cassandra.read.timeoutMS", "20000")
        .getOrCreate();
    database = new DatabaseConfiguration();
    database.setName(KS);
    service = new SummaryService(database);
    service.setDateToSummarize(DAY);
    // Dropping the keyspace first lets a rerun start from empty tables, since nothing drops it
    // afterwards.
    cql("DROP KEYSPACE IF EXISTS " + KS);
    cql("CREATE KEYSPACE " + KS + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
    cql("CREATE TABLE " + KS + ".meta_properties (name text PRIMARY KEY, v text, updated timestamp)");
    // The families differ in key layout: r is in the partition key for metrics, but is clustered
    // after time for resource_metrics and after time and cid for container_metrics.
    for (String interval : new String[] {"60000", "300000"}) {
      cql("CREATE TABLE " + KS + ".metrics_" + interval + SUFFIX + " (guid text, g text, m text, r text,"
          + " time timestamp, v double, count int, PRIMARY KEY ((guid, g, m, r), time))");
      cql("CREATE TABLE " + KS + ".resource_metrics_" + interval + SUFFIX + " (guid text, g text, m text,"
          + " time timestamp, r text, v double, count int, PRIMARY KEY ((guid, g, m), time, r))");
      cql("CREATE TABLE " + KS + ".container_metrics_" + interval + SUFFIX + " (guid text, g text, m text,"
          + " time timestamp, cid text, r text, v double, count int, PRIMARY KEY ((guid, g, m), time, cid, r))");
    }
    // Only the 60000 tables get rows, so the 300000 tables hold nothing but what the service
    // writes.
    String[] minutes = {"00:01", "00:02", "00:06"};
    double[] values = {1.5, 2.5, 4.0};
    for (int i = 0; i < minutes.length; i++) {
      String time = "'2024-02-10 " + minutes[i] + ":00+0000'";
      cql("INSERT INTO " + KS + ".metrics_60000" + SUFFIX + " (guid, g, m, r, time, v, count)"
          + " VALUES ('h1', 'cpu', 'busy', 'total', " + time + ", " + values[i] + ", 1)");
      cql("INSERT INTO " + KS + ".resource_metrics_60000" + SUFFIX + " (guid, g, m, time, r, v, count)"
          + " VALUES ('h1', 'disk', 'io', " + time + ", 'sda', " + values[i] + ", 1)");
      cql("INSERT INTO " + KS + ".container_metrics_60000" + SUFFIX + " (guid, g, m, time, cid, r, v, count)"
          + " VALUES ('h1', 'mem', 'rss', " + time + ", 'c1', 'total', " + values[i] + ", 1)");
    }
  }

  @AfterAll
  static void stop() {
    spark.stop();
  }

  /**
   * Rows are ordered by time so the list compares in a fixed order; each line is the UTC Instant
   * text, the count and the sum.
   */
  private static List<String> sums(String table) {
    return spark.read().format("org.apache.spark.sql.cassandra").option("keyspace", KS)
        .option("table", table + "_300000" + SUFFIX).load()
        .select("time", "count", "v").orderBy("time").collectAsList().stream()
        .map(row -> row.getTimestamp(0).toInstant() + " " + row.getInt(1) + " " + row.getDouble(2))
        .collect(Collectors.toList());
  }

  /**
   * Minutes 00:01 and 00:02 fall in the 00:00 five-minute bucket and 00:06 falls in 00:05, so the
   * buckets hold 1.5 + 2.5 = 4.0 with count 2, and 4.0 with count 1; an average would have given
   * 2.0.
   */
  private static final List<String> EXPECTED =
      List.of("2024-02-10T00:00:00Z 2 4.0", "2024-02-10T00:05:00Z 1 4.0");

  @Test
  void metricsRollUpIntoFiveMinuteSums() {
    // Each roll-up test writes a different five-minute table, so the tests do not depend on their
    // order.
    service.doSummary(spark, 60000, 300000);
    assertEquals(EXPECTED, sums("metrics"));
  }

  @Test
  void resourceMetricsRollUpIntoFiveMinuteSums() {
    service.doResourceMetricsSummary(spark, 60000, 300000);
    assertEquals(EXPECTED, sums("resource_metrics"));
  }

  @Test
  void containerMetricsRollUpIntoFiveMinuteSums() {
    service.doContainerSummary(spark, 60000, 300000);
    assertEquals(EXPECTED, sums("container_metrics"));
  }

  @Test
  void failuresReachTheCaller() {
    SummaryService dayWithoutTables = new SummaryService(database);
    // The next day has no tables in the keyspace, so each summary call must fail; any Exception
    // subtype satisfies assertThrows.
    dayWithoutTables.setDateToSummarize(DAY.plusDays(1));
    assertThrows(Exception.class, () -> dayWithoutTables.doSummary(spark, 60000, 300000));
    assertThrows(Exception.class, () -> dayWithoutTables.doResourceMetricsSummary(spark, 60000, 300000));
    assertThrows(Exception.class, () -> dayWithoutTables.doContainerSummary(spark, 60000, 300000));
    // A keyspace that was never created makes the meta_properties reads and writes fail as well.
    DatabaseConfiguration missing = new DatabaseConfiguration();
    missing.setName("no_such_keyspace");
    SummaryService noKeyspace = new SummaryService(missing);
    assertThrows(Exception.class, () -> noKeyspace.setSummarizationStatus(spark, SummarizationStatus.RUNNING));
    assertThrows(Exception.class, () -> noKeyspace.setLastSummarizationValue(spark, DAY));
    assertThrows(Exception.class, () -> noKeyspace.getLastSummarizationValue(spark));
  }

  @Test
  void statusAndLastSummarizedDayRoundTrip() {
    service.setSummarizationStatus(spark, SummarizationStatus.RUNNING);
    service.setLastSummarizationValue(spark, DAY);
    Row status = spark.read().format("org.apache.spark.sql.cassandra").option("keyspace", KS)
        .option("table", "meta_properties").load().where("name = 'summarization_status'").first();
    assertEquals("RUNNING", status.getString(status.fieldIndex("v")));
    // Timestamp equality compares milliseconds and nanoseconds, so the stored day must come back
    // at DAY's exact epoch millisecond.
    assertEquals(new Timestamp(DAY.toInstant().toEpochMilli()), service.getLastSummarizationValue(spark));
  }
}
