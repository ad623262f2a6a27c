/*
 * Reports a fixed library version through Versioned: the version string and group and artifact ids
 * are parsed once into a static constant, and version() returns that same object.
 */
package com.datastax.oss.driver.shaded.fasterxml.jackson.databind.cfg;

import com.datastax.oss.driver.shaded.fasterxml.jackson.core.Version;
import com.datastax.oss.driver.shaded.fasterxml.jackson.core.Versioned;
import com.datastax.oss.driver.shaded.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    public final static Version VERSION = VersionUtil.parseVersion(
            "2.13.4.2", "com.datastax.oss.driver.shaded.fasterxml.jackson.core", "jackson-databind");

    @Override
    public Version version() {
        return VERSION;
    }
}
