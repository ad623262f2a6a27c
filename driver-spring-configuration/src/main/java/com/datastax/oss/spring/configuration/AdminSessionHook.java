package com.datastax.oss.spring.configuration;

import com.datastax.oss.driver.api.core.CqlSession;

/** Provide hooks on the CqlSession */
public interface AdminSessionHook {

  /**
   * Notify an instance of {@link AdminSessionHook} that the library has temporarily created an admin
   * session, before the application's main session is created. The admin session uses the driver
   * configuration without the session keyspace and is closed once all hooks have run.
   *
   * @param adminSession the temporary {@link CqlSession} without a session keyspace.
   */
  void executeOnAdminSession(CqlSession adminSession);
}
