/*
 * Declares lookup by id and insert for the entity; the id's bind-marker name comes from a name
 * converter.
 */
package com.datastax.oss.quarkus.tests.dao.nameconverters;

import com.datastax.oss.driver.api.mapper.annotations.Dao;
import com.datastax.oss.driver.api.mapper.annotations.Insert;
import com.datastax.oss.driver.api.mapper.annotations.Select;

@Dao
public interface NameConverterEntityDao {

  @Select
  NameConverterEntity findById(int id);

  @Insert
  void save(NameConverterEntity entity);
}
