/* Stands in for the host program's type of this name. */
package org.jkiss.dbeaver.data.gis.handlers;

import java.sql.SQLException;

import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.jdbc.JDBCResultSet;
import org.jkiss.dbeaver.model.gis.DBGeometry;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

/**
 * The generic spatial handler: wraps the column's value as it comes in a DBGeometry.
 */
public class GISGeometryValueHandler implements DBDValueHandler {
    @Override
    public Object fetchValueObject(DBCSession session, JDBCResultSet resultSet, DBSTypedObject type, int index) throws DBCException {
        try {
            return fetchColumnValue(session, resultSet, type, index);
        } catch (SQLException e) {
            throw new DBCException("Can't fetch column " + index, e);
        }
    }

    protected Object fetchColumnValue(DBCSession session, JDBCResultSet resultSet, DBSTypedObject type, int index)
        throws DBCException, SQLException {
        Object value = resultSet.getObject(index);
        return value == null ? null : new DBGeometry(value);
    }
}
