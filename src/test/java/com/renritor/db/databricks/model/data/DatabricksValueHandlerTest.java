/*
 * Checks the value handler provider. It gives a handler for "GEOMETRY(4326)" but none for "STRING"
 * or lowercase "geometry". The handler turns a driver geometry into a JTS geometry that keeps its
 * SRID, returns other values unchanged, and keeps null as null.
 */
package com.renritor.db.databricks.model.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.databricks.jdbc.api.impl.DatabricksGeometry;

import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.gis.DBGeometry;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;

class DatabricksValueHandlerTest {
    /**
     * The lambda serves as the typed object; it carries only a type name.
     */
    private static final DBSTypedObject GEOMETRY_4326 = () -> "GEOMETRY(4326)";

    private static Object fetch(Object columnValue) throws Exception {
        DBDValueHandler handler = new DatabricksValueHandlerProvider().getValueHandler(null, null, GEOMETRY_4326);
        return ((DBGeometry) handler.fetchValueObject(null, index -> columnValue, GEOMETRY_4326, 1)).getRawValue();
    }

    @Test
    void driverGeometryBecomesJtsGeometryWithSrid() throws Exception {
        Geometry geometry = (Geometry) fetch(new DatabricksGeometry("POINT(1 2)", 4326));
        // JTS writes a space after the type name, so "POINT(1 2)" comes back as "POINT (1 2)".
        assertEquals("POINT (1 2)", geometry.toText());
        assertEquals(4326, geometry.getSRID());
    }

    @Test
    void otherTypeNamesGetNoHandler() {
        DatabricksValueHandlerProvider provider = new DatabricksValueHandlerProvider();
        assertNull(provider.getValueHandler(null, null, () -> "STRING"));
        assertNull(provider.getValueHandler(null, null, () -> "geometry"));
    }

    @Test
    void otherValuesGoToTheGenericHandler() throws Exception {
        // A plain string is not converted; it comes back as the raw value.
        assertEquals("POINT(1 2)", fetch("POINT(1 2)"));
        DBDValueHandler handler = new DatabricksValueHandlerProvider().getValueHandler(null, null, GEOMETRY_4326);
        assertNull(handler.fetchValueObject(null, index -> null, GEOMETRY_4326, 1));
    }
}
