/*
 * Starts small Spring Boot contexts to check two things: DriverAutoConfiguration runs the
 * AdminSessionHook beans and then builds the CqlSession from datastax-java-driver.* properties,
 * and a failing hook does not stop the hooks after it. The static flags record which hooks ran;
 * only ThrowingHookApp sets them, and nothing resets them. The last test calls the key conversion
 * directly.
 */
package com.datastax.oss.spring.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.CqlSession;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.cassandra.CassandraAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

class DriverAutoConfigurationTest {

  static final AtomicBoolean THROWING_HOOK_RAN = new AtomicBoolean();
  static final AtomicBoolean NEXT_HOOK_RAN = new AtomicBoolean();

  @Configuration
  @EnableAutoConfiguration(exclude = CassandraAutoConfiguration.class)
  static class KeyspaceHookApp {
    @Bean
    AdminSessionHook createKeyspace() {
      // The keyspace has to exist before the main session opens it, because start names it as the
      // session keyspace.
      return admin ->
          admin.execute(
              "CREATE KEYSPACE IF NOT EXISTS spring_hook_test WITH replication ="
                  + " {'class': 'SimpleStrategy', 'replication_factor': 1}");
    }
  }

  @Configuration
  static class ThrowingHookApp extends KeyspaceHookApp {
    @Bean
    @Order(0)
    AdminSessionHook throwingHook() {
      return admin -> {
        THROWING_HOOK_RAN.set(true);
        throw new IllegalStateException("hook failure");
      };
    }

    @Bean
    @Order(1)
    AdminSessionHook nextHook() {
      return admin -> NEXT_HOOK_RAN.set(true);
    }
  }

  private static ConfigurableApplicationContext start(Class<?> app) {
    // The contact point uses Spring's indexed-list key contact-points[0], which must be turned
    // into a path that the driver's Typesafe config accepts.
    return new SpringApplicationBuilder(app)
        .web(WebApplicationType.NONE)
        .properties(
            "datastax-java-driver.basic.contact-points[0]="
                + System.getProperty("cassandra.host", "127.0.0.1")
                + ":"
                + System.getProperty("cassandra.port", "9042"),
            "datastax-java-driver.basic.load-balancing-policy.local-datacenter=datacenter1",
            "datastax-java-driver.basic.session-keyspace=spring_hook_test",
            "datastax-java-driver.basic.request.timeout=20 seconds")
        .run();
  }

  @Test
  void sessionIsBuiltFromSpringPropertiesAfterTheHooks() {
    try (ConfigurableApplicationContext context = start(KeyspaceHookApp.class)) {
      CqlSession session = context.getBean(CqlSession.class);
      assertEquals("spring_hook_test", session.getKeyspace().get().asInternal());
    }
  }

  @Test
  void throwingHookDoesNotStopTheNext() {
    try (ConfigurableApplicationContext context = start(ThrowingHookApp.class)) {
      // Reaching this line means the exception from the first hook did not abort context startup.
      assertTrue(THROWING_HOOK_RAN.get());
      assertTrue(NEXT_HOOK_RAN.get());
    }
  }

  @Test
  void springListKeysConvertToTypesafePaths() {
    // Only a bracketed index that follows a key becomes a dotted segment: "[0]" with no key before
    // it is kept, and in "a[0][1]" only the last index changes.
    assertEquals("x.12", DriverAutoConfiguration.convertSpringToTypeSafe("x[12]"));
    assertEquals("[0]", DriverAutoConfiguration.convertSpringToTypeSafe("[0]"));
    assertEquals("a[0].1", DriverAutoConfiguration.convertSpringToTypeSafe("a[0][1]"));
    assertEquals("a.b", DriverAutoConfiguration.convertSpringToTypeSafe("a.b"));
  }
}
