package com.datastax.oss.driver.mapper;

import com.datastax.oss.driver.api.core.config.DriverExecutionProfile;
import com.datastax.oss.driver.api.mapper.annotations.Dao;
import com.datastax.oss.driver.api.mapper.annotations.DaoFactory;
import com.datastax.oss.driver.api.mapper.annotations.DaoProfile;

/** Holds the inventory mapper whose DAOs are built per execution profile. */
public class ProfileIT {

  /** Its builder and implementation are ProfileIT_InventoryMapperBuilder and its Impl. */
  public interface InventoryMapper {

    @DaoFactory
    SimpleDao simpleDao(@DaoProfile String executionProfile);

    @DaoFactory
    SimpleDao simpleDao(@DaoProfile DriverExecutionProfile executionProfile);
  }

  @Dao
  public interface SimpleDao {
  }
}
