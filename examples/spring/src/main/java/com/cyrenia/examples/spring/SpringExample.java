/*
 * A Spring Boot application that creates the spring_example keyspace through an admin-session hook
 * at startup. A command-line runner then prints the server's release version and the session
 * keyspace. Excluding Spring Boot's Cassandra auto-configuration leaves DriverAutoConfiguration to
 * supply the CqlSession.
 */
package com.cyrenia.examples.spring;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.spring.configuration.AdminSessionHook;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.cassandra.CassandraAutoConfiguration;
import org.springframework.context.annotation.Bean;

/** Starts a Spring Boot application whose CqlSession comes from DriverAutoConfiguration. */
@SpringBootApplication(exclude = CassandraAutoConfiguration.class)
public class SpringExample {

  public static void main(String[] args) {
    // The context is closed as soon as run returns, after the runner has printed, so the
    // application exits.
    SpringApplication.run(SpringExample.class, args).close();
  }

  /** Creates the session keyspace on the admin session, before the main session opens it. */
  @Bean
  public AdminSessionHook createKeyspace() {
    return admin ->
        admin.execute(
            "CREATE KEYSPACE IF NOT EXISTS spring_example WITH replication ="
                + " {'class': 'SimpleStrategy', 'replication_factor': 1}");
  }

  @Bean
  public CommandLineRunner report(CqlSession session) {
    // getKeyspace is empty unless the driver configuration sets a session keyspace, and in that
    // case "none" is printed.
    return args ->
        System.out.println(
            "release_version="
                + session.execute("SELECT release_version FROM system.local").one().getString(0)
                + " keyspace="
                + session.getKeyspace().map(Object::toString).orElse("none"));
  }
}
