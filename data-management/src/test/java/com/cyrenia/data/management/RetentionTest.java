/*
 * Covers how collection names are parsed and ordered by day, the rule that retentions must be
 * positive, and how RetentionConfiguration reads its policy over HTTP. A stub VMA server returns
 * the contents of a temporary JSON file on each request. That lets each step change the answer and
 * check that a bad answer keeps the last good policy.
 */
package com.cyrenia.data.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrenia.data.configuration.VMAConfiguation;
import com.cyrenia.stubs.vma.VmaRetentionApi;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class RetentionTest {

  @Test
  void collectionNamesParseAndCompareByDay() {
    // A name ends in _year_dayOfYear. Those two parts are split off, and everything before them is
    // the collection name, even when it contains underscores and digits, as with
    // "resource_metrics_60000".
    CollectionInformation resource = new CollectionInformation("resource_metrics_60000_2024_45");
    assertEquals("resource_metrics_60000", resource.getCollectionName());
    assertEquals(2024, resource.getCollectionYear());
    assertEquals(45, resource.getCollectionDayOfYear());
    assertEquals("process_data", new CollectionInformation("process_data_2024_5").getCollectionName());
    assertEquals("metrics_1000", new CollectionInformation("metrics_1000_2024_5").getCollectionName());
    assertTrue(new CollectionInformation("metrics_1000_2024_9").isOlderThan(new CollectionInformation("metrics_1000_2024_10")));
    // Age compares the year first, so day 300 of 2023 is older than day 1 of 2024.
    assertTrue(new CollectionInformation("metrics_1000_2023_300").isOlderThan(new CollectionInformation("metrics_1000_2024_1")));
    // The same day is not older, and the comparison is strict.
    assertFalse(new CollectionInformation("metrics_1000_2024_10").isOlderThan(new CollectionInformation("metrics_1000_2024_10")));
    // False even though day 1 comes before day 10, so a collection with a different name does not
    // count as older.
    assertFalse(new CollectionInformation("metrics_60000_2024_1").isOlderThan(new CollectionInformation("metrics_1000_2024_10")));
    assertThrows(IllegalArgumentException.class, () -> new CollectionInformation("meta_data"));
    // A name without the year and day suffix is rejected, and so is one whose year is not a
    // number.
    assertThrows(IllegalArgumentException.class, () -> new CollectionInformation("metrics_1000_x_10"));
  }

  @Test
  void retentionsMustBePositive() {
    // The retentions go in as one-second, one-minute, five-minute, fifteen-minute, one-hour and
    // process-data, so one-minute is 2 and one-hour is 5.
    Retention retention = new Retention(1, 2, 3, 4, 5, 6);
    assertEquals(2, retention.getOneMinuteRetention());
    assertThrows(RuntimeException.class, () -> new Retention(1, 2, 3, 4, 5, 0));
    // A rejected setter leaves the old value in place: one-hour stays 5 after the attempt to set
    // -1.
    assertThrows(RuntimeException.class, () -> retention.setOneHourRetention(-1));
    assertEquals(5, retention.getOneHourRetention());
  }

  @Test
  void policyIsReadFromTheApiAndTheLastGoodOneStays() throws Exception {
    Path policy = Files.createTempFile("retentions", ".json");
    // Port 0 lets the system choose a free port, which the connection string then reads from the
    // server's address. The user is left at its VMAConfiguation default, which the stub must
    // accept for the first read to succeed.
    HttpServer server = VmaRetentionApi.start(0, "admin", "secret", policy);
    try {
      VMAConfiguation vma = new VMAConfiguation();
      vma.setProtocol("http");
      vma.setConnectionString("127.0.0.1:" + server.getAddress().getPort());
      vma.setPassword("secret");
      RetentionConfiguration configuration = new RetentionConfiguration(vma);

      // A complete answer is a one-element array holding all six summary keys. This answer becomes
      // the current policy, with process data at 6.
      Files.writeString(policy, "[{\"one_sec_summary\": 1, \"one_min_summary\": 2, \"five_min_summary\": 3,"
          + " \"fifteen_min_summary\": 4, \"one_hr_summary\": 5, \"process_data_summary\": 6}]");
      Retention retention = configuration.getRetentionPolicy();
      assertEquals(6, retention.getProcessDataRetention());

      // A two-element array, a bare object and an array missing most keys are all rejected, and
      // each time the previous policy (one-second 1) is returned.
      Files.writeString(policy, "[{\"one_sec_summary\": 9}, {\"one_sec_summary\": 9}]");
      assertEquals(1, configuration.getRetentionPolicy().getOneSecondRetention());
      Files.writeString(policy, "{\"one_sec_summary\": 9}");
      assertEquals(1, configuration.getRetentionPolicy().getOneSecondRetention());
      Files.writeString(policy, "[{\"one_sec_summary\": 9}]");
      assertEquals(1, configuration.getRetentionPolicy().getOneSecondRetention());

      // A failed login also leaves the last good policy in place. Once the password is restored,
      // the new file's values (9) take effect.
      vma.setPassword("wrong");
      Files.writeString(policy, "[{\"one_sec_summary\": 9, \"one_min_summary\": 9, \"five_min_summary\": 9,"
          + " \"fifteen_min_summary\": 9, \"one_hr_summary\": 9, \"process_data_summary\": 9}]");
      assertEquals(1, configuration.getRetentionPolicy().getOneSecondRetention());
      vma.setPassword("secret");
      assertEquals(9, configuration.getRetentionPolicy().getOneSecondRetention());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void noPolicyBeforeTheFirstGoodAnswer() {
    VMAConfiguation vma = new VMAConfiguation();
    vma.setProtocol("http");
    // Nothing is listening on port 1, so with no good answer ever received the policy is null.
    vma.setConnectionString("127.0.0.1:1");
    assertNull(new RetentionConfiguration(vma).getRetentionPolicy());
  }
}
