/*
 * Maps rows of the product table for the driver's object mapper, with id as the partition key and
 * a description. Instances are compared by value on both fields, so rows read back can be checked
 * against the objects that were inserted.
 */
package com.datastax.oss.quarkus.tests.dao;

import com.datastax.oss.driver.api.mapper.annotations.Entity;
import com.datastax.oss.driver.api.mapper.annotations.PartitionKey;

import java.util.Objects;
import java.util.UUID;

/** A row of the product table. */
@Entity
public class Product {

  @PartitionKey private UUID id;
  private String description;

  /**
   * The mapper creates an instance with this no-argument constructor and then fills its fields
   * through the setters.
   */
  public Product() {}

  public Product(UUID id, String description) {
    this.id = id;
    this.description = description;
  }

  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Both fields are compared with Objects.equals, so null ids or descriptions compare as equal.
   * hashCode uses the same two fields, which keeps it consistent with equals.
   */
  @Override
  public boolean equals(Object other) {
    return other instanceof Product
        && Objects.equals(id, ((Product) other).id)
        && Objects.equals(description, ((Product) other).description);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, description);
  }

  @Override
  public String toString() {
    return "Product{id=" + id + ", description=" + description + "}";
  }
}
