/*
 * Holds shared string constants for the geometry and geography type names and for a driver
 * interface class name; the private constructor blocks instantiation.
 */
package com.renritor.db.databricks.model;

public final class DatabricksConstants {

    public static final String TYPE_GEOMETRY = "GEOMETRY";
    public static final String TYPE_GEOGRAPHY = "GEOGRAPHY";
    public static final String CLASS_DATABRICKS_GEOSPATIAL = "com.databricks.jdbc.api.IDatabricksGeospatial";

    private DatabricksConstants() {
    }
}
