/*
 * Chooses the value handler for Databricks columns by type name. Names beginning with either the
 * geometry or the geography type constant get the shared geometry handler, and all other names get
 * null. Matching is by prefix, not equality.
 */
package com.renritor.db.databricks.model.data;

import com.renritor.db.databricks.model.DatabricksConstants;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.data.DBDFormatSettings;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.data.DBDValueHandlerProvider;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public class DatabricksValueHandlerProvider implements DBDValueHandlerProvider {

    public DBDValueHandler getValueHandler(DBPDataSource dataSource, DBDFormatSettings preferences, DBSTypedObject typedObject)
    {
        String typeName = typedObject.getTypeName();
        if (!typeName.startsWith(DatabricksConstants.TYPE_GEOMETRY) && !typeName.startsWith(DatabricksConstants.TYPE_GEOGRAPHY)) {
            // Returning null means this provider supplies no handler for the column type.
            return null;
        }
        return DatabricksGeometryValueHandler.INSTANCE;
    }
}
