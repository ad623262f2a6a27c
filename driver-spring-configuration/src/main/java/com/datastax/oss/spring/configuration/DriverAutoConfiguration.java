/*
 * Builds the driver's CqlSession bean from Spring environment properties under the driver prefix,
 * layered over Typesafe config files and the driver's reference configuration. cqlSession first
 * builds one Config through createTypeSafeConfig, which collects matching Spring keys in
 * driverSpringProperties and rewrites list indices with convertSpringToTypeSafe. If any hooks were
 * injected, a short-lived session built from that config minus the session keyspace is handed to
 * each hook in list order and then closed. Only after that is the main session built from the full
 * config, with reloading turned off.
 */
package com.datastax.oss.spring.configuration;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.internal.core.config.typesafe.DefaultDriverConfigLoader;
import com.datastax.oss.driver.shaded.guava.common.annotations.VisibleForTesting;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;

/** The driver {@link CqlSession} bean configuration. */
public class DriverAutoConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(DriverAutoConfiguration.class);
  /**
   * Group 1 takes everything before the last bracketed index and group 2 the digits inside it;
   * being greedy, "a[0][1]" splits into "a[0]" and "1".
   */
  private static final Pattern TYPESAFE_LIST_PATTERN = Pattern.compile("(.+)\\[(\\d+)]");
  /**
   * Serves both as the filter for Spring keys and as the subtree that is finally extracted from
   * the merged config.
   */
  static final String DRIVER_CONFIG_PREFIX = "datastax-java-driver";

  private final List<AdminSessionHook> adminSessionHooks;
  private final ConfigurableEnvironment env;

  @Autowired
  public DriverAutoConfiguration(
      List<AdminSessionHook> adminSessionHooks, ConfigurableEnvironment env) {
    this.adminSessionHooks = adminSessionHooks;
    this.env = env;
  }

  @Bean
  public CqlSession cqlSession() {
    Config config = createTypeSafeConfig();

    // A null or empty hook list skips the admin session entirely, so no extra connection is
    // opened.
    if (adminSessionHooks != null && !adminSessionHooks.isEmpty()) {
      // Temporary admin session without the session keyspace, closed once the hooks have run.
      try (CqlSession adminSession =
          CqlSession.builder()
              .withConfigLoader(
                  new DefaultDriverConfigLoader(
                      () -> config.withoutPath(DefaultDriverOption.SESSION_KEYSPACE.getPath())))
              .build()) {
        // The try-with-resources closes the admin session once this returns, before the main
        // session is built below.
        executeAdminSessionHooks(adminSession);
      }
    }
    LOGGER.trace("creating cqlSession");
    // The same Config object is reused here, so the main session sees the keyspace that the admin
    // session left out.
    return CqlSession.builder()
        .withConfigLoader(
            new DefaultDriverConfigLoader(() -> config) {
              // The config is built once from the Spring environment and never reloaded.
              @Override
              public boolean supportsReloading() {
                return false;
              }
            })
        .build();
  }

  private void executeAdminSessionHooks(final CqlSession adminSession) {
    LOGGER.trace(
        "executing {} adminSessionHooks on the adminSession", adminSessionHooks.size());

    for (AdminSessionHook hook : adminSessionHooks) {
      try {
        // Only RuntimeException is caught; an Error thrown by a hook still escapes and stops
        // cqlSession.
        hook.executeOnAdminSession(adminSession);
      } catch (RuntimeException e) {
        // Log instead of propagating, so the remaining hooks still run.
        LOGGER.error(
            String.format(
                "AdminSessionHook instance %s threw from executeOnAdminSession(). Please check that the Driver is configured correctly, particularly the contact points and local datacenter name",
                hook.getClass().getCanonicalName()),
            e);
      }
    }
  }

  private Config createTypeSafeConfig() {
    Map<String, String> properties = driverSpringProperties();

    // Clears Typesafe's cached defaults so the override and reference configs below are built
    // fresh instead of taken from the cache.
    ConfigFactory.invalidateCaches();

    // Configuration cascading: overrides, then Spring properties, then application.conf,
    // application.json and finally the driver's reference configuration.
    Config config =
        ConfigFactory.defaultOverrides()
            .withFallback(ConfigFactory.parseMap(properties, "Spring properties"))
            .withFallback(ConfigFactory.parseResources("application.conf"))
            .withFallback(ConfigFactory.parseResources("application.json"))
            .withFallback(ConfigFactory.defaultReference())
            .resolve();

    // Returns only the driver subtree, so keys become relative, for example
    // "basic.contact-points.0".
    return config.getConfig(DRIVER_CONFIG_PREFIX);
  }

  private Map<String, String> driverSpringProperties() {

    // distinct keeps a key that several property sources share from being added twice, and
    // env.getProperty then returns the value from the source Spring ranks highest.
    return Collections.unmodifiableMap(
        env.getPropertySources().stream()
            // Only enumerable property sources can list their property names.
            .filter(EnumerablePropertySource.class::isInstance)
            .map(EnumerablePropertySource.class::cast)
            .flatMap(propertySource -> Arrays.stream(propertySource.getPropertyNames()))
            .filter(key -> key.startsWith(DRIVER_CONFIG_PREFIX + "."))
            .distinct()
            .map(
                key ->
                    new AbstractMap.SimpleEntry<>(convertSpringToTypeSafe(key), env.getProperty(key)))
            .collect(
                Collectors.toMap(
                    AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue)));
  }

  /**
   * Spring stores list properties flattened like so:
   * "datastax-java-driver.basic.contact-points[0]".
   *
   * <p>Translate the presentation of Spring lists for Typesafe lists, namely a trailing index in
   * square brackets to an index with dot separator. Transforms
   * "datastax-java-driver.basic.contact-points[0]" to
   * "datastax-java-driver.basic.contact-points.0"
   */
  @VisibleForTesting
  static String convertSpringToTypeSafe(String key) {
    // matches requires the whole key to fit the pattern, so an index not at the very end is left
    // alone.
    Matcher matcher = TYPESAFE_LIST_PATTERN.matcher(key);

    if (matcher.matches()) {
      // For "a[0][1]" only the last index is rewritten, giving "a[0].1".
      key = String.format("%s.%s", matcher.group(1), matcher.group(2));
    }
    // Keys without a trailing index, such as "datastax-java-driver.basic.request.timeout", come
    // back unchanged.
    return key;
  }
}
