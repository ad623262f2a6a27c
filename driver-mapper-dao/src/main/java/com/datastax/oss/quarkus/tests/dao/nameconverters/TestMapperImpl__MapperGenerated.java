package com.datastax.oss.quarkus.tests.dao.nameconverters;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.internal.mapper.DaoCacheKey;
import com.datastax.oss.driver.internal.mapper.DefaultMapperContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** <strong>Warning:</strong> this class is generated, do not edit. */
public class TestMapperImpl__MapperGenerated implements TestMapper {
  private final DefaultMapperContext context;
  private final ConcurrentMap<DaoCacheKey, NameConverterEntityDao> nameConverterEntityDaoCache =
      new ConcurrentHashMap<DaoCacheKey, NameConverterEntityDao>();

  public TestMapperImpl__MapperGenerated(DefaultMapperContext context) {
    this.context = context;
  }

  @Override
  public NameConverterEntityDao nameConverterEntityDao(CqlIdentifier keyspace) {
    DaoCacheKey key = new DaoCacheKey(keyspace, (CqlIdentifier) null, null, null);
    return nameConverterEntityDaoCache.computeIfAbsent(
        key,
        k ->
            NameConverterEntityDaoImpl__MapperGenerated.init(
                context.withDaoParameters(
                    k.getKeyspaceId(),
                    k.getTableId(),
                    k.getExecutionProfileName(),
                    k.getExecutionProfile())));
  }
}
