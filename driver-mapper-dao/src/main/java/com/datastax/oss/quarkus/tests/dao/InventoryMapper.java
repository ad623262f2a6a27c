/*
 * Declares a mapper whose two factory methods each return a DAO bound to the given keyspace; each
 * DAO is built once per keyspace.
 */
package com.datastax.oss.quarkus.tests.dao;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.mapper.annotations.DaoFactory;
import com.datastax.oss.driver.api.mapper.annotations.DaoKeyspace;
import com.datastax.oss.driver.api.mapper.annotations.Mapper;

@Mapper
public interface InventoryMapper {

  @DaoFactory
  ProductDao productDao(@DaoKeyspace CqlIdentifier keyspace);

  @DaoFactory
  ProductDaoReactive productDaoReactive(@DaoKeyspace CqlIdentifier keyspace);
}
