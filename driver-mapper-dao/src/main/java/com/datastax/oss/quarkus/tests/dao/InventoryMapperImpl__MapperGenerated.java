package com.datastax.oss.quarkus.tests.dao;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.internal.mapper.DaoCacheKey;
import com.datastax.oss.driver.internal.mapper.DefaultMapperContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** <strong>Warning:</strong> this class is generated, do not edit. */
public class InventoryMapperImpl__MapperGenerated implements InventoryMapper {
  private final DefaultMapperContext context;
  private final ConcurrentMap<DaoCacheKey, ProductDao> productDaoCache =
      new ConcurrentHashMap<DaoCacheKey, ProductDao>();
  private final ConcurrentMap<DaoCacheKey, ProductDaoReactive> productDaoReactiveCache =
      new ConcurrentHashMap<DaoCacheKey, ProductDaoReactive>();

  public InventoryMapperImpl__MapperGenerated(DefaultMapperContext context) {
    this.context = context;
  }

  @Override
  public ProductDao productDao(CqlIdentifier keyspace) {
    DaoCacheKey key = new DaoCacheKey(keyspace, (CqlIdentifier) null, null, null);
    return productDaoCache.computeIfAbsent(
        key,
        k ->
            ProductDaoImpl__MapperGenerated.init(
                context.withDaoParameters(
                    k.getKeyspaceId(),
                    k.getTableId(),
                    k.getExecutionProfileName(),
                    k.getExecutionProfile())));
  }

  @Override
  public ProductDaoReactive productDaoReactive(CqlIdentifier keyspace) {
    DaoCacheKey key = new DaoCacheKey(keyspace, (CqlIdentifier) null, null, null);
    return productDaoReactiveCache.computeIfAbsent(
        key,
        k ->
            ProductDaoReactiveImpl__MapperGenerated.init(
                context.withDaoParameters(
                    k.getKeyspaceId(),
                    k.getTableId(),
                    k.getExecutionProfileName(),
                    k.getExecutionProfile())));
  }
}
