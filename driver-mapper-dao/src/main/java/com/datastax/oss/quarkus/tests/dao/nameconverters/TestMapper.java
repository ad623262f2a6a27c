/*
 * Declares a mapper whose one factory method returns the entity DAO for a keyspace, built once per
 * keyspace and then cached.
 */
package com.datastax.oss.quarkus.tests.dao.nameconverters;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.mapper.annotations.DaoFactory;
import com.datastax.oss.driver.api.mapper.annotations.DaoKeyspace;
import com.datastax.oss.driver.api.mapper.annotations.Mapper;

@Mapper
public interface TestMapper {

  @DaoFactory
  NameConverterEntityDao nameConverterEntityDao(@DaoKeyspace CqlIdentifier keyspace);
}
