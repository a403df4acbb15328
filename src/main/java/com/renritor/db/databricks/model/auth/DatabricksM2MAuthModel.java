/*
 * Auth model for the client id and secret flow. loadCredentials and saveCredentials move the HTTP
 * path, client id and secret between the saved auth properties and a credentials object.
 * initAuthentication turns those credentials into driver connection properties through
 * collectConnectionProperties. Non-secret defaults are always offered, and secrets only when
 * collectSecuredProps is true. Each value is added only if neither the properties nor the URL's
 * ;key=value tail already name it. refreshCredentials and endAuthentication do nothing, so the
 * model keeps no state between calls.
 */
package com.renritor.db.databricks.model.auth;

import com.renritor.db.databricks.model.DatabricksUtils;

import java.util.Map;
import java.util.Properties;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DatabricksM2MAuthModel implements DBAAuthModel<DatabricksM2MAuthCredentials> {
    @Override
    public DatabricksM2MAuthCredentials createCredentials() {
        return new DatabricksM2MAuthCredentials();
    }

    @Override
    public DatabricksM2MAuthCredentials loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        DatabricksM2MAuthCredentials credentials = createCredentials();

        credentials.setHttpPath(configuration.getAuthProperty(DatabricksAuthConstants.AUTH_PROP_HTTP_PATH));
        credentials.setClientId(configuration.getAuthProperty(DatabricksAuthConstants.AUTH_PROP_CLIENT_ID));
        credentials.setClientSecret(configuration.getAuthProperty(DatabricksAuthConstants.AUTH_PROP_CLIENT_SECRET));

        return credentials;
    }

    @Override
    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, DatabricksM2MAuthCredentials credentials) {
        configuration.setAuthProperty(DatabricksAuthConstants.AUTH_PROP_HTTP_PATH, credentials.getHttpPath());
        configuration.setAuthProperty(DatabricksAuthConstants.AUTH_PROP_CLIENT_ID, credentials.getClientId());
        configuration.setAuthProperty(DatabricksAuthConstants.AUTH_PROP_CLIENT_SECRET, credentials.getClientSecret());

    }

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, DatabricksM2MAuthCredentials credentials, DBPConnectionConfiguration configuration, Properties props) {
        // Always passes true, so the path, client id and secret reach the driver. The returned
        // object is the same credentials instance that was passed in.
        collectConnectionProperties(dataSource.getContainer(), credentials, configuration, props, true);

        return credentials;
    }

    /**
     * Has no cleanup to do: initAuthentication leaves nothing behind beyond the properties it
     * filled.
     */
    public void endAuthentication(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, Properties connProperties) {

    }

    @Override
    public void refreshCredentials(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, DatabricksM2MAuthCredentials credentials) {

    }

    @Override
    public void collectConnectionProperties(DBPDataSourceContainer dataSourceContainer, DatabricksM2MAuthCredentials credentials, DBPConnectionConfiguration configuration, Properties props, boolean collectSecuredProps) {
        // Parsed once, so every setPropIfNotSet call below sees the same URL overrides. For
        // example, AuthMech=3 in the URL keeps the default 11 out of props.
        Map<String, String> urlParams = DatabricksUtils.extractUrlParameters(configuration);

        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_TRANSPORT_MODE, "http");
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_SSL, "1");
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_AUTH_MECH, "11");
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_AUTH_FLOW, "1");

        // Returns before any secret is read. Callers that collect only non-secret properties
        // therefore get the transport, SSL, mechanism and flow defaults without the path, client
        // id or secret.
        if (!collectSecuredProps) {
            return;
        }

        String clientId = credentials.getClientId();
        String clientSecret = credentials.getClientSecret();
        String httpPath = credentials.getHttpPath();

        // A missing saved value, such as a null client id, adds nothing, because setPropIfNotSet
        // never stores nulls.
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_HTTP_PATH, httpPath);
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_CLIENT_ID, clientId);
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_CLIENT_SECRET, clientSecret);
    }
}
