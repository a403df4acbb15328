/* Stands in for the host program's type of this name. */
package org.jkiss.dbeaver.model.exec.jdbc;

import java.sql.SQLException;

public interface JDBCResultSet {
    Object getObject(int index) throws SQLException;
}
