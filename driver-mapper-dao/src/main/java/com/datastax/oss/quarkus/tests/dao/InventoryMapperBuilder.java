/*
 * Builds the mapper from a session, putting the builder's default keyspace, execution profile and
 * custom state into one shared context.
 */
package com.datastax.oss.quarkus.tests.dao;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.mapper.MapperBuilder;
import com.datastax.oss.driver.internal.mapper.DefaultMapperContext;

public class InventoryMapperBuilder extends MapperBuilder<InventoryMapper> {
  public InventoryMapperBuilder(CqlSession session) {
    super(session);
  }

  @Override
  public InventoryMapper build() {
    // Custom state needs a Boolean schema-validation flag, because DAO init unboxes it.
    DefaultMapperContext context =
        new DefaultMapperContext(
            session,
            defaultKeyspaceId,
            defaultExecutionProfileName,
            defaultExecutionProfile,
            customState);
    return new InventoryMapperImpl__MapperGenerated(context);
  }
}
