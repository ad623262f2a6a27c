/*
 * Implements the inventory mapper by handing out SimpleDao instances, one per execution profile
 * given either by name or by profile object, each created from the shared mapper context with that
 * profile applied. Two concurrent maps cache the DAOs, so repeated calls with an equal key reuse
 * the first instance.
 */
package com.datastax.oss.driver.mapper;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.config.DriverExecutionProfile;
import com.datastax.oss.driver.internal.mapper.DaoCacheKey;
import com.datastax.oss.driver.internal.mapper.DefaultMapperContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProfileIT_InventoryMapperImpl__MapperGenerated implements ProfileIT.InventoryMapper {
  private final DefaultMapperContext context;
  /**
   * Holds DAOs requested by profile name, kept apart from the object-keyed cache below so the two
   * overloads never share entries.
   */
  private final ConcurrentMap<DaoCacheKey, ProfileIT.SimpleDao> simpleDaoCache =
      new ConcurrentHashMap<>();
  private final ConcurrentMap<DaoCacheKey, ProfileIT.SimpleDao> simpleDaoProfileCache =
      new ConcurrentHashMap<>();

  public ProfileIT_InventoryMapperImpl__MapperGenerated(DefaultMapperContext context) {
    this.context = context;
  }

  @Override
  public ProfileIT.SimpleDao simpleDao(String executionProfile) {
    // Keyspace and table ids are null, so only the profile name tells keys apart; computeIfAbsent
    // on a ConcurrentHashMap runs init at most once per key, even under concurrent calls.
    DaoCacheKey key = new DaoCacheKey((CqlIdentifier) null, (CqlIdentifier) null, executionProfile, null);
    return simpleDaoCache.computeIfAbsent(
        key,
        k ->
            ProfileIT_SimpleDaoImpl__MapperGenerated.init(
                context.withDaoParameters(k.getKeyspaceId(), k.getTableId(), executionProfile, null)));
  }

  @Override
  public ProfileIT.SimpleDao simpleDao(DriverExecutionProfile executionProfile) {
    DaoCacheKey key =
        new DaoCacheKey((CqlIdentifier) null, (CqlIdentifier) null, null, executionProfile);
    // Keyed by the profile object, so a derived profile that keeps its name gets a DAO of its own.
    return simpleDaoProfileCache.computeIfAbsent(
        key,
        k ->
            ProfileIT_SimpleDaoImpl__MapperGenerated.init(
                context.withDaoParameters(k.getKeyspaceId(), k.getTableId(), null, executionProfile)));
  }
}
