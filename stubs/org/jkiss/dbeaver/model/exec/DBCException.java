/* Stands in for the host program's type of this name. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;

public class DBCException extends DBException {
    public DBCException(String message, Throwable cause) {
        super(message, cause);
    }
}
