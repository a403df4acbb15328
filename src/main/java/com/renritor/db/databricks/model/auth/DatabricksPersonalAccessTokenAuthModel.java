/*
 * Auth model for personal access token login. The HTTP path and token are saved under the driver's
 * own property names and loaded back into a credentials object. initAuthentication hands those
 * credentials to collectConnectionProperties, which writes fixed transport, SSL, mechanism and
 * user-id values, and writes the path and token too when secrets are requested. Unlike the
 * client-credentials and user-login models, it does not consult URL parameters and it overwrites
 * existing entries. refreshCredentials and endAuthentication are empty.
 */
package com.renritor.db.databricks.model.auth;

import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DatabricksPersonalAccessTokenAuthModel implements DBAAuthModel<DatabricksPersonalAccessTokenAuthCredentials> {
    @Override
    public DatabricksPersonalAccessTokenAuthCredentials createCredentials() {
        return new DatabricksPersonalAccessTokenAuthCredentials();
    }

    @Override
    public DatabricksPersonalAccessTokenAuthCredentials loadCredentials(
            DBPDataSourceContainer dataSource,
            DBPConnectionConfiguration configuration
    ) {
        DatabricksPersonalAccessTokenAuthCredentials credentials = createCredentials();

        credentials.setHttpPath(configuration.getAuthProperty(DatabricksAuthConstants.AUTH_PROP_HTTP_PATH));
        credentials.setPersonalAccessToken(
                configuration.getAuthProperty(DatabricksAuthConstants.AUTH_PROP_PERSONAL_ACCESS_TOKEN)
        );

        return credentials;
    }

    @Override
    public void saveCredentials(
            DBPDataSourceContainer dataSource,
            DBPConnectionConfiguration configuration,
            DatabricksPersonalAccessTokenAuthCredentials credentials
    ) {
        configuration.setAuthProperty(DatabricksAuthConstants.AUTH_PROP_HTTP_PATH, credentials.getHttpPath());
        configuration.setAuthProperty(
                DatabricksAuthConstants.AUTH_PROP_PERSONAL_ACCESS_TOKEN,
                credentials.getPersonalAccessToken()
        );
    }

    @Override
    public Object initAuthentication(
            DBRProgressMonitor monitor,
            DBPDataSource dataSource,
            DatabricksPersonalAccessTokenAuthCredentials credentials,
            DBPConnectionConfiguration configuration,
            Properties connProperties
    ) throws DBException {
        // Passes true so the path and token are included. The returned object is the credentials
        // instance that was passed in.
        collectConnectionProperties(dataSource.getContainer(), credentials, configuration, connProperties, true);
        return credentials;
    }

    public void endAuthentication(
            DBPDataSourceContainer dataSource,
            DBPConnectionConfiguration configuration,
            Properties connProperties
    ) {

    }

    @Override
    public void refreshCredentials(
            DBRProgressMonitor monitor,
            DBPDataSourceContainer dataSource,
            DBPConnectionConfiguration configuration,
            DatabricksPersonalAccessTokenAuthCredentials credentials
    ) throws DBException {

    }

    @Override
    public void collectConnectionProperties(
            DBPDataSourceContainer dataSourceContainer,
            DatabricksPersonalAccessTokenAuthCredentials credentials,
            DBPConnectionConfiguration configuration,
            Properties connProperties,
            boolean collectSecuredProps
    ) throws DBException {
        String pwd = credentials.getPersonalAccessToken();
        String httpPath = credentials.getHttpPath();
        // If either value is null, nothing is written, not even the non-secret values. For
        // example, a saved path with no token leaves connProperties exactly as the caller built
        // it.
        if (pwd == null || httpPath == null) {
            return;
        }

        // put replaces any value already in connProperties, and a ;key=value setting in the URL
        // does not stop it.
        connProperties.put(DatabricksAuthConstants.AUTH_PROP_TRANSPORT_MODE, "http");
        connProperties.put(DatabricksAuthConstants.AUTH_PROP_SSL, "1");
        connProperties.put(DatabricksAuthConstants.AUTH_PROP_AUTH_MECH, "3");
        // The token is sent as the password, with the fixed user name "token".
        connProperties.put(DatabricksAuthConstants.AUTH_PROP_AUTH_UID, "token");

        // Without secrets, only the four fixed values above are written.
        if (collectSecuredProps) {

            connProperties.put(DatabricksAuthConstants.AUTH_PROP_HTTP_PATH, httpPath);
            connProperties.put(DatabricksAuthConstants.AUTH_PROP_PERSONAL_ACCESS_TOKEN, pwd);
        }
    }
}
