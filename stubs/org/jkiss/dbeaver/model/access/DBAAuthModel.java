/* Stands in for the host program's type of this name. */
package org.jkiss.dbeaver.model.access;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Turns the credentials stored with a connection into driver properties.
 */
public interface DBAAuthModel<C extends DBAAuthCredentials> {
    C createCredentials();

    C loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration);

    void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, C credentials);

    Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, C credentials, DBPConnectionConfiguration configuration, Properties connProperties) throws DBException;

    void refreshCredentials(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, C credentials) throws DBException;

    void collectConnectionProperties(DBPDataSourceContainer dataSourceContainer, C credentials, DBPConnectionConfiguration configuration, Properties connProperties, boolean collectSecuredProps) throws DBException;
}
