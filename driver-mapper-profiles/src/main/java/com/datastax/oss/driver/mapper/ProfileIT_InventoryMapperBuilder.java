/*
 * Builds the inventory mapper by packing the session and the builder's default keyspace, execution
 * profile name or object, and custom state into one context that the generated mapper
 * implementation keeps.
 */
package com.datastax.oss.driver.mapper;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.mapper.MapperBuilder;
import com.datastax.oss.driver.internal.mapper.DefaultMapperContext;

public class ProfileIT_InventoryMapperBuilder extends MapperBuilder<ProfileIT.InventoryMapper> {
  public ProfileIT_InventoryMapperBuilder(CqlSession session) {
    super(session);
  }

  @Override
  public ProfileIT.InventoryMapper build() {
    DefaultMapperContext context = new DefaultMapperContext(session, defaultKeyspaceId, defaultExecutionProfileName, defaultExecutionProfile, customState);
    return new ProfileIT_InventoryMapperImpl__MapperGenerated(context);
  }
}
