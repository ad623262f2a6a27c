/*
 * Checks the date helpers of SummaryService without Spark or Cassandra, using one service built
 * from a default DatabaseConfiguration.
 */
package com.cyrenia.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cyrenia.spark.configuration.DatabaseConfiguration;
import com.cyrenia.spark.summarization.SummaryService;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import org.junit.jupiter.api.Test;

class SummaryServiceTest {

  private final SummaryService service = new SummaryService(new DatabaseConfiguration());

  @Test
  void timestampsFloorToTheirIntervalStart() {
    // 1,000,130,000 ms is 50,000 ms past the minute start 1,000,080,000, which is returned;
    // 1,000,200,000 is already a multiple of 300000 and stays as it is.
    assertEquals(1_000_080_000L, service.getStartTimeOfTimestamp(new Timestamp(1_000_130_000L), 60000).getTime());
    assertEquals(1_000_200_000L, service.getStartTimeOfTimestamp(new Timestamp(1_000_200_000L), 300000).getTime());
    assertNull(service.getStartTimeOfTimestamp(null, 60000));
  }

  @Test
  void dayDifferenceCountsWholeDays() {
    ZonedDateTime start = ZonedDateTime.of(2024, 2, 10, 0, 0, 0, 0, ZoneId.of("UTC"));
    // 216,000 s is 60 hours, or 2.5 days, which counts as 2 whole days; 23 hours gives 0.
    assertEquals(2, service.getDayDifference(start, start.plusSeconds(216_000)));
    assertEquals(0, service.getDayDifference(start, start.plusHours(23)));
    // An end before the start gives 0 rather than a negative count.
    assertEquals(0, service.getDayDifference(start, start.minusDays(3)));
  }

  @Test
  void dayOfYearIsNotPadded() {
    assertEquals("2024_5", service.getDayOfYear(ZonedDateTime.of(2024, 1, 5, 12, 0, 0, 0, ZoneId.of("UTC"))));
    assertEquals("2024_366", service.getDayOfYear(ZonedDateTime.of(2024, 12, 31, 0, 0, 0, 0, ZoneId.of("UTC"))));
  }
}
