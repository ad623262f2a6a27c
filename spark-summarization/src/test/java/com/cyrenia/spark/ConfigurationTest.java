/*
 * Tests the configuration validators and the argument parser. Each validator throws a
 * RuntimeException whose message is one of the ConfigurationConstants texts. The tests fill an
 * object step by step so that each assertion reaches the next check, so the order of the
 * assertions mirrors the order of the checks.
 */
package com.cyrenia.spark;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrenia.spark.commandline.ArgumentParser;
import com.cyrenia.spark.commandline.Arguments;
import com.cyrenia.spark.configuration.ConfigReader;
import com.cyrenia.spark.configuration.Configuration;
import com.cyrenia.spark.configuration.ConfigurationConstants;
import com.cyrenia.spark.configuration.DatabaseConfiguration;
import com.cyrenia.spark.configuration.HostPortPair;
import com.cyrenia.spark.configuration.SparkConfiguration;
import java.io.File;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

  private static String error(Runnable validate) {
    // Runs the validation, requires a RuntimeException or subclass, and returns that exception's
    // message.
    return assertThrows(RuntimeException.class, validate::run).getMessage();
  }

  @Test
  void shippedSettingsAreValid() throws Exception {
    // The file name is relative, so it is read from the working directory.
    Configuration configuration = new ConfigReader("application.conf.json").getConfiguration();
    assertDoesNotThrow(configuration::validate);
    assertEquals("[127.0.0.1:9042]", configuration.getDatabase().getConnection().toString());
  }

  @Test
  void configurationNeedsBothSections() {
    Configuration configuration = new Configuration();
    // An empty configuration fails on the missing database section before the Spark section is
    // checked.
    assertEquals(ConfigurationConstants.DBCONFIG_MISSING_ERROR, error(configuration::validate));
    DatabaseConfiguration database = new DatabaseConfiguration();
    database.setConnection(List.of(new HostPortPair("db", 9042)));
    database.setName("ks");
    configuration.setDatabase(database);
    assertEquals(ConfigurationConstants.SPARK_CONFIG_MISSING_ERROR, error(configuration::validate));
  }

  @Test
  void databaseRules() {
    DatabaseConfiguration database = new DatabaseConfiguration();
    assertEquals(ConfigurationConstants.DATABASE_CONNECTION_ERROR, error(database::validate));
    database.setConnection(List.of(new HostPortPair("", 9042)));
    assertEquals(ConfigurationConstants.DATABASE_HOST_ERROR, error(database::validate));
    database.setConnection(List.of(new HostPortPair("db", 65536)));
    // 65536 is one past the largest TCP port, and the message is expected to contain the rejected
    // value.
    assertTrue(error(database::validate).contains("65536"));
    // Port 0 is not rejected: the next failure is the missing name.
    database.setConnection(List.of(new HostPortPair("db", 0)));
    assertEquals(ConfigurationConstants.DATABASE_NAME_ERROR, error(database::validate));
    database.setName("ks");
    database.setType("CassandraDB");
    // The rejected type is appended to the message.
    assertEquals(ConfigurationConstants.DATABASE_TYPE_ERROR + "CassandraDB", error(database::validate));
    database.setType(null);
    // A null type passes, so leaving the type unset is allowed.
    assertDoesNotThrow(database::validate);
    database.setAuthentication(true);
    // With authentication on, a user and then a password become required, in that order.
    assertEquals(ConfigurationConstants.DATABASE_USERNAME_ERROR, error(database::validate));
    database.setUser("u");
    assertEquals(ConfigurationConstants.DATABASE_PASSWORD_ERROR, error(database::validate));
    database.setPassword("p");
    assertDoesNotThrow(database::validate);
    // No timeout was set, so the default is expected.
    assertEquals(ConfigurationConstants.DEFAULT_CONNECTION_TIMEOUT, database.getConnectionTimeout());
  }

  @Test
  void sparkRules() {
    SparkConfiguration spark = new SparkConfiguration();
    assertEquals(ConfigurationConstants.SPARK_CONNECTION_ERROR, error(spark::validate));
    spark.setControllerURL("http://127.0.0.1:7077");
    assertEquals(ConfigurationConstants.SPARK_SYNTAX_ERROR, error(spark::validate));
    spark.setControllerURL("spark://127.0.0.1:7077");
    assertDoesNotThrow(spark::validate);
  }

  @Test
  void argumentParser() throws Exception {
    // With no arguments the parser selects local mode and the default path
    // ./application.conf.json.
    Arguments local = new ArgumentParser(new String[0]).getArguments();
    assertTrue(local.isLocalmode());
    assertEquals("./application.conf.json", local.getConfigurationFilePath());
    assertEquals("application.conf.json",
        new ArgumentParser(new String[] {"application.conf.json"}).getArguments().getConfigurationFilePath());
    // A path that does not exist and a path to a directory are both rejected when the parser is
    // constructed.
    assertThrows(Exception.class, () -> new ArgumentParser(new String[] {"missing.json"}));
    assertThrows(Exception.class, () -> new ArgumentParser(new String[] {new File(".").getPath()}));
  }
}
