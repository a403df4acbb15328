/*
 * Reads Databricks geometry and geography column values into DBGeometry objects. The driver's
 * value is recognised by class name, and its WKB bytes and SRID are pulled out reflectively. The
 * bytes are parsed with the JTS WKBReader and the geometry is tagged with that SRID. Any other
 * object, or any failure on that path, falls through to the generic GIS handler.
 */
package com.renritor.db.databricks.model.data;

import com.renritor.db.databricks.model.DatabricksConstants;

import java.sql.SQLException;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.data.gis.handlers.GISGeometryValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.gis.DBGeometry;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;
import org.jkiss.utils.BeanUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBReader;

public final class DatabricksGeometryValueHandler extends GISGeometryValueHandler {

    /**
     * This shared instance is the only one, because the constructor is private, and the provider
     * hands it out for every matching column.
     */
    public static final DatabricksGeometryValueHandler INSTANCE = new DatabricksGeometryValueHandler();

    private static final Log log = Log.getLog(DatabricksGeometryValueHandler.class);

    private DatabricksGeometryValueHandler() {
    }

    @Override
    protected Object fetchColumnValue(DBCSession session, JDBCResultSet resultSet, DBSTypedObject type, int index)
        throws DBCException, SQLException {
        try {
            Object object = resultSet.getObject(index);
            // Matching by class name means this code has no compile-time reference to the driver's
            // geospatial type.
            if (BeanUtils.isInstanceOf(object, DatabricksConstants.CLASS_DATABRICKS_GEOSPATIAL)) {
                byte[] wkb = (byte[]) BeanUtils.invokeObjectMethod(object, "getWKB");
                // If getSRID returned null, unboxing would throw here, and the catch below would
                // route the value to the fallback.
                int srid = (Integer) BeanUtils.invokeObjectMethod(object, "getSRID");
                Geometry geometry = new WKBReader().read(wkb);
                geometry.setSRID(srid);

                return new DBGeometry(geometry);
            }
        } catch (Throwable e) {
            log.debug("Can't read geometry value", e);
        }
        return super.fetchColumnValue(session, resultSet, type, index);
    }
}
