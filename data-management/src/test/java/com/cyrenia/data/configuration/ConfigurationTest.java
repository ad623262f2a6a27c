/*
 * Checks the command-line parser and the validate rules of every configuration section. Each
 * validate throws a RuntimeException whose message is one of the ConfigurationConstants messages.
 * The tests fix a section one field at a time, so each step shows which check comes next. The
 * order of the checks, and the first check to fail, therefore matter.
 */
package com.cyrenia.data.configuration;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrenia.data.commandline.ArgumentParser;
import com.cyrenia.data.commandline.Arguments;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

  /**
   * Runs a validate call that is expected to throw and returns the exception's message, so each
   * assertion can name the exact check that failed.
   */
  private static String error(Runnable validate) {
    return assertThrows(RuntimeException.class, validate::run).getMessage();
  }

  @Test
  void argumentParser() throws Exception {
    // With no arguments, the parser falls back to "./configuration.json" in the working directory.
    assertEquals("./configuration.json", new ArgumentParser(null).getArguments().getConfigurationFilePath());
    Arguments arguments = new ArgumentParser(new String[] {"configuration.json", "-n", "3"}).getArguments();
    assertEquals(3, arguments.getDaysBack());
    assertEquals("configuration.json", arguments.getConfigurationFilePath());
    assertEquals("The days back argument was not specified.", assertThrows(Exception.class,
        () -> new ArgumentParser(new String[] {"configuration.json", "-n"})).getMessage());
    // A path that does not exist is rejected, and so is ".", a directory rather than a file.
    assertThrows(Exception.class, () -> new ArgumentParser(new String[] {"missing.json"}));
    assertThrows(Exception.class, () -> new ArgumentParser(new String[] {"."}));
  }

  @Test
  void shippedConfigurationIsValid() throws Exception {
    // Reads configuration.json from the module's working directory, so this test needs the file
    // shipped with the module to be present there.
    Configuration configuration = new ConfigReader("configuration.json").getConfiguration();
    assertDoesNotThrow(configuration::validate);
    // The connection list prints in List form: brackets around each HostPortPair in its
    // "host:port" form.
    assertEquals("[127.0.0.1:9042]", configuration.getDatabase().getConnection().toString());
  }

  @Test
  void sectionsAreCheckedInOrder() throws Exception {
    Configuration configuration = new Configuration();
    // Sections are validated in this order: summarization, then database, then VMA. Each step
    // fills in one section to reach the next error.
    assertEquals(ConfigurationConstants.SUMMARIZATION_MISSING_ERROR, error(configuration::validate));
    Configuration shipped = new ConfigReader("configuration.json").getConfiguration();
    configuration.setSummarization(shipped.getSummarization());
    assertEquals(ConfigurationConstants.DBCONFIG_MISSING_ERROR, error(configuration::validate));
    configuration.setDatabase(shipped.getDatabase());
    assertEquals(ConfigurationConstants.VMA_MISSING_ERROR, error(configuration::validate));
  }

  @Test
  void summarizationRules() {
    SummarizationConfiguration summarization = new SummarizationConfiguration();
    // A new SummarizationConfiguration fails first on its offset. 1440 is also rejected and 1439
    // accepted, so the daily offset must stay below 1440 minutes, the number of minutes in a day.
    assertEquals(ConfigurationConstants.SUMMARIZATION_OFFSET_ERROR, error(summarization::validate));
    summarization.setDailyExecutionOffsetInMinutes(1440);
    assertEquals(ConfigurationConstants.SUMMARIZATION_OFFSET_ERROR, error(summarization::validate));
    summarization.setDailyExecutionOffsetInMinutes(1439);
    assertEquals(ConfigurationConstants.SUMMARIZATION_JAR_ERROR, error(summarization::validate));
    summarization.setJar("job.jar");
    assertEquals(ConfigurationConstants.SUMMARIZATION_JARCLASS_ERROR, error(summarization::validate));
    summarization.setJarClass("Main");
    assertEquals(ConfigurationConstants.SUMMARIZATION_CONFIGURATION_ERROR, error(summarization::validate));
    summarization.setConfiguration("job.json");
    // With jar, jarClass and configuration set, the last check fails because no Spark section is
    // present.
    assertEquals(ConfigurationConstants.SPARK_MISSING_ERROR, error(summarization::validate));
  }

  @Test
  void sparkRules() {
    SparkConfiguration spark = new SparkConfiguration();
    assertEquals(ConfigurationConstants.SPARK_CONNECTION_ERROR, error(spark::validate));
    spark.setControllerURL("local");
    assertEquals(ConfigurationConstants.SPARK_SYNTAX_ERROR, error(spark::validate));
    spark.setControllerURL("spark://127.0.0.1:7077");
    assertEquals(ConfigurationConstants.SPARK_HOME_ERROR, error(spark::validate));
    spark.setHome("/opt/spark");
    assertEquals(ConfigurationConstants.SPARK_DRIVER_MEMORY_ERROR, error(spark::validate));
    spark.setDriverMemory("1g");
    assertEquals(ConfigurationConstants.SPARK_EXECUTOR_CORES_ERROR, error(spark::validate));
    spark.setExecutorCores(1);
    assertEquals(ConfigurationConstants.SPARK_EXECUTOR_MEMORY_ERROR, error(spark::validate));
    spark.setExecutorMemory("1g");
    assertEquals(ConfigurationConstants.SPARK_DEPLOY_MODE_MISSING, error(spark::validate));
    // "yarn" is not an accepted deploy mode.
    spark.setDeployMode("yarn");
    assertEquals(ConfigurationConstants.SPARK_DEPLOY_MODE_INVALID, error(spark::validate));
    // Deploy mode is matched regardless of case and stored in lower case: "Cluster" passes and is
    // read back as "cluster".
    spark.setDeployMode("Cluster");
    assertDoesNotThrow(spark::validate);
    assertEquals("cluster", spark.getDeployMode());
  }

  @Test
  void databaseRules() {
    DatabaseConfiguration database = new DatabaseConfiguration();
    assertEquals(ConfigurationConstants.DATABASE_CONNECTION_ERROR, error(database::validate));
    // A host that is null fails. For a port of -1, the error message contains the bad value.
    database.setConnection(List.of(new HostPortPair(null, 9042)));
    assertEquals(ConfigurationConstants.DATABASE_HOST_ERROR, error(database::validate));
    database.setConnection(List.of(new HostPortPair("db", -1)));
    assertTrue(error(database::validate).contains("-1"));
    database.setConnection(List.of(new HostPortPair("db", 9042)));
    assertEquals(ConfigurationConstants.DATABASE_NAME_ERROR, error(database::validate));
    database.setName("ks");
    database.setType("mongodb");
    // The type error message ends with the rejected value. A null type, set on the next line, is
    // accepted.
    assertEquals(ConfigurationConstants.DATABASE_TYPE_ERROR + "mongodb", error(database::validate));
    database.setType(null);
    // When authentication is on, both a user and a password are required, and the user is checked
    // first.
    database.setAuthentication(true);
    assertEquals(ConfigurationConstants.DATABASE_USERNAME_ERROR, error(database::validate));
    database.setUser("u");
    assertEquals(ConfigurationConstants.DATABASE_PASSWORD_ERROR, error(database::validate));
    database.setPassword("p");
    assertDoesNotThrow(database::validate);
    // With no data center set, validation leaves "datacenter1".
    assertEquals("datacenter1", database.getDataCenter());
  }

  @Test
  void vmaRules() {
    VMAConfiguation vma = new VMAConfiguation();
    // A fresh VMAConfiguation already passes validation, so its defaults are complete.
    assertDoesNotThrow(vma::validate);
    vma.setProtocol("HTTP");
    // Protocol matching depends on case here, unlike the Spark deploy mode: "HTTP" is invalid, an
    // empty protocol counts as missing, and "http" is accepted.
    assertEquals(ConfigurationConstants.VMA_PROTOCOL_INVALID_ERROR, error(vma::validate));
    vma.setProtocol("");
    assertEquals(ConfigurationConstants.VMA_PROTOCOL_MISSING_ERROR, error(vma::validate));
    vma.setProtocol("http");
    // Each later step breaks a field that is checked earlier, which shows the order of the checks.
    // With a null password, the password error appears. An empty user then takes precedence, and a
    // null connection string takes precedence over both. The order is therefore connection, then
    // user, then password.
    vma.setPassword(null);
    assertEquals(ConfigurationConstants.VMA_PASSWORD_ERROR, error(vma::validate));
    vma.setUser("");
    assertEquals(ConfigurationConstants.VMA_USERNAME_ERROR, error(vma::validate));
    vma.setConnectionString(null);
    assertEquals(ConfigurationConstants.VMA_CONNECTION_ERROR, error(vma::validate));
  }
}
