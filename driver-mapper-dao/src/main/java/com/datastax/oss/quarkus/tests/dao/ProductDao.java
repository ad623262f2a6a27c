/*
 * Declares the blocking mapper operations on Product: insert one row, read one by its partition
 * key, and read all rows.
 */
package com.datastax.oss.quarkus.tests.dao;

import com.datastax.oss.driver.api.core.PagingIterable;
import com.datastax.oss.driver.api.mapper.annotations.Dao;
import com.datastax.oss.driver.api.mapper.annotations.Insert;
import com.datastax.oss.driver.api.mapper.annotations.Select;

import java.util.UUID;

/** The blocking twin of ProductDaoReactive. */
@Dao
public interface ProductDao {

  @Insert
  void create(Product product);

  /**
   * The single parameter is matched to the entity's partition key, id, and the query returns the
   * matching row.
   */
  @Select
  Product findById(UUID productId);

  @Select
  PagingIterable<Product> findAll();
}
