/*
 * Auth model whose only saved setting is the HTTP path. loadCredentials and saveCredentials move
 * that path between the auth configuration and a credentials object. initAuthentication fills
 * driver connection properties through collectConnectionProperties. Defaults are added only where
 * neither the properties nor the URL's ;key=value tail already set the key. The path and a
 * token-cache passphrase are added only when secrets are collected. No state is kept, as
 * refreshCredentials and endAuthentication are empty.
 */
package com.renritor.db.databricks.model.auth;

import com.renritor.db.databricks.model.DatabricksUtils;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class DatabricksU2MAuthModel implements DBAAuthModel<DatabricksU2MAuthCredentials> {
    @Override
    public DatabricksU2MAuthCredentials createCredentials() {
        return new DatabricksU2MAuthCredentials();
    }

    @Override
    public DatabricksU2MAuthCredentials loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        DatabricksU2MAuthCredentials credentials = createCredentials();

        credentials.setHttpPath(configuration.getAuthProperty(DatabricksAuthConstants.AUTH_PROP_HTTP_PATH));

        return credentials;
    }

    @Override
    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, DatabricksU2MAuthCredentials credentials) {
        configuration.setAuthProperty(DatabricksAuthConstants.AUTH_PROP_HTTP_PATH, credentials.getHttpPath());
    }

    @Override
    public Object initAuthentication(DBRProgressMonitor monitor, DBPDataSource dataSource, DatabricksU2MAuthCredentials credentials, DBPConnectionConfiguration configuration, Properties props) {
        // Passes true so the HTTP path and the passphrase are included. The returned object is the
        // same credentials instance.
        collectConnectionProperties(dataSource.getContainer(), credentials, configuration, props, true);

        return credentials;
    }

    public void endAuthentication(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, Properties connProperties) {

    }

    @Override
    public void refreshCredentials(DBRProgressMonitor monitor, DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, DatabricksU2MAuthCredentials credentials) {

    }

    @Override
    public void collectConnectionProperties(DBPDataSourceContainer dataSourceContainer, DatabricksU2MAuthCredentials credentials, DBPConnectionConfiguration configuration, Properties props, boolean collectSecuredProps) {
        Map<String, String> urlParams = DatabricksUtils.extractUrlParameters(configuration);

        // These are the client-credentials model's defaults, except that Auth_Flow is 2 instead of
        // 1 and EnableTokenCache also defaults to 0.
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_TRANSPORT_MODE, "http");
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_SSL, "1");
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_AUTH_MECH, "11");
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_AUTH_FLOW, "2");
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_ENABLE_TOKEN_CACHE, "0");

        // Without secrets, only the five defaults above are offered.
        if (!collectSecuredProps) {
            return;
        }

        String httpPath = credentials.getHttpPath();

        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_HTTP_PATH, httpPath);

        // A new random UUID is created on every call. It is used only when the user has not set a
        // passphrase in the properties or the URL, and this class does not store it, so later
        // calls get a different value.
        String randomPassphrase = UUID.randomUUID().toString();
        DatabricksUtils.setPropIfNotSet(props, urlParams, DatabricksAuthConstants.AUTH_PROP_TOKEN_CACHE_PASSPHRASE, randomPassphrase);
    }
}
