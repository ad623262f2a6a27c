/*
 * Checks how the generated ProfileIT mapper caches SimpleDao instances and which execution profile
 * each one carries. The session defines a 20-second default request timeout plus a "slow" profile
 * of 60 seconds and a "fast" profile of 1 second. The name or profile object given to the factory
 * is read back from the DAO's MapperContext through reflection.
 */
package com.datastax.oss.driver.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.config.DriverExecutionProfile;
import com.datastax.oss.driver.api.mapper.MapperContext;
import com.datastax.oss.driver.internal.mapper.DaoBase;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProfileMapperTest {

  private static CqlSession session;
  private static ProfileIT.InventoryMapper mapper;

  @BeforeAll
  static void connect() {
    session = CqlSession.builder()
        .addContactPoint(new InetSocketAddress(System.getProperty("cassandra.host", "127.0.0.1"),
            Integer.getInteger("cassandra.port", 9042)))
        .withLocalDatacenter("datacenter1")
        .withConfigLoader(DriverConfigLoader.programmaticBuilder()
            .withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(20))
            .startProfile("slow").withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(60)).endProfile()
            .startProfile("fast").withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(1)).endProfile()
            .build())
        .build();
    mapper = new ProfileIT_InventoryMapperBuilder(session).build();
  }

  @AfterAll
  static void close() {
    session.close();
  }

  /**
   * Reads the private context field the DAO inherits from DaoBase; the read fails if the DAO is
   * not a DaoBase.
   */
  private static MapperContext contextOf(ProfileIT.SimpleDao dao) throws Exception {
    Field context = DaoBase.class.getDeclaredField("context");
    context.setAccessible(true);
    return (MapperContext) context.get(dao);
  }

  @Test
  void daoByProfileNameIsCachedPerNameAndCarriesTheName() throws Exception {
    ProfileIT.SimpleDao slow = mapper.simpleDao("slow");
    assertSame(slow, mapper.simpleDao("slow"));
    // A different profile name must give a different instance, so the cache is keyed by name.
    assertNotSame(slow, mapper.simpleDao("fast"));
    assertEquals("slow", contextOf(slow).getExecutionProfileName());
  }

  @Test
  void daoByProfileIsCachedPerNameAndCarriesTheProfile() throws Exception {
    DriverExecutionProfile slow = session.getContext().getConfig().getProfile("slow");
    ProfileIT.SimpleDao dao = mapper.simpleDao(slow);
    // Looking the profile up again is expected to hit the same cached DAO.
    assertSame(dao, mapper.simpleDao(session.getContext().getConfig().getProfile("slow")));
    assertNotSame(dao, mapper.simpleDao(session.getContext().getConfig().getProfile("fast")));
    // The name-based and profile-based factory methods are expected to keep separate DAOs, even
    // for the same name "slow".
    assertNotSame(dao, mapper.simpleDao("slow"));
    assertSame(slow, contextOf(dao).getExecutionProfile());
    // withDuration builds a new profile with a 5-second timeout, and the DAO built from it must
    // hold that exact object rather than the named "slow" profile.
    DriverExecutionProfile derived = slow.withDuration(DefaultDriverOption.REQUEST_TIMEOUT, Duration.ofSeconds(5));
    assertSame(derived, contextOf(mapper.simpleDao(derived)).getExecutionProfile());
  }
}
