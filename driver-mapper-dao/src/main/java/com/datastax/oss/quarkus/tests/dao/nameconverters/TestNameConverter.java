package com.datastax.oss.quarkus.tests.dao.nameconverters;

import com.datastax.oss.driver.api.mapper.entity.naming.NameConverter;

/** Prefixes "test_" to the lower-cased Java name: entityId is stored as test_entityid. */
public class TestNameConverter implements NameConverter {

  @Override
  public String toCassandraName(String javaName) {
    return "test_" + javaName.toLowerCase();
  }
}
