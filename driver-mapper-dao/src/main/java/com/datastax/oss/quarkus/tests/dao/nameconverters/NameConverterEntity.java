/*
 * A mapper entity whose table and column names are produced by TestNameConverter rather than the
 * default naming. It holds an int partition key and a string value, read and written through
 * setters.
 */
package com.datastax.oss.quarkus.tests.dao.nameconverters;

import com.datastax.oss.driver.api.mapper.annotations.Entity;
import com.datastax.oss.driver.api.mapper.annotations.NamingStrategy;
import com.datastax.oss.driver.api.mapper.annotations.PartitionKey;

/** Its table and column names come from TestNameConverter. */
@Entity
@NamingStrategy(customConverterClass = TestNameConverter.class)
public class NameConverterEntity {

  /**
   * The partition key column's name is also produced by the custom converter.
   */
  @PartitionKey private int entityId;
  private String entityValue;

  /**
   * The mapper builds instances with this no-argument constructor and fills them through the
   * setters.
   */
  public NameConverterEntity() {}

  public NameConverterEntity(int entityId, String entityValue) {
    this.entityId = entityId;
    this.entityValue = entityValue;
  }

  public int getEntityId() {
    return entityId;
  }

  public void setEntityId(int entityId) {
    this.entityId = entityId;
  }

  public String getEntityValue() {
    return entityValue;
  }

  public void setEntityValue(String entityValue) {
    this.entityValue = entityValue;
  }
}
