/*
 * Declares reactive product access with Mutiny types: a Uni for the insert and the single-id
 * lookup, and a Multi streaming all rows.
 */
package com.datastax.oss.quarkus.tests.dao;

import com.datastax.oss.driver.api.mapper.annotations.Dao;
import com.datastax.oss.driver.api.mapper.annotations.Insert;
import com.datastax.oss.driver.api.mapper.annotations.Select;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import java.util.UUID;

@Dao
public interface ProductDaoReactive {

  @Insert
  Uni<Void> create(Product product);

  @Select
  Uni<Product> findById(UUID productId);

  @Select
  Multi<Product> findAll();
}
