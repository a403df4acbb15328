/*
 * Converts Databricks OAuth settings between the stored connection configuration and a credentials
 * object, and gives the base OAuth model its endpoints and driver properties. loadCredentials
 * reads the HTTP path, client id and client secret from the auth properties, and saveCredentials
 * writes the same three keys back, trimmed. setConnectionProperties receives the obtained tokens
 * and fills the driver properties with the access token, two constant settings and the HTTP path.
 * The authorization and token URLs are both built from the configured host name.
 */
package com.renritor.db.databricks.model.auth.oauth;

import com.renritor.db.databricks.model.auth.DatabricksAuthConstants;
import com.renritor.db.oauth.DBOAuthAuthModel;

import java.util.Properties;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.oauth.OAuthTokens;

public class DatabricksOAuthAuthModel extends DBOAuthAuthModel<DatabricksOAuthCredentials> {

    @Override
    public DatabricksOAuthCredentials createCredentials() {
        return new DatabricksOAuthCredentials();
    }

    @Override
    public DatabricksOAuthCredentials loadCredentials(
        DBPDataSourceContainer dataSourceContainer,
        DBPConnectionConfiguration configuration
    ) {
        DatabricksOAuthCredentials credentials = new DatabricksOAuthCredentials();

        // Values are taken exactly as stored, with no trimming, because saveCredentials already
        // trimmed them before writing.
        credentials.setHttpPath(configuration.getAuthProperty(DatabricksAuthConstants.AUTH_PROP_HTTP_PATH));
        credentials.setClientId(configuration.getAuthProperty(DatabricksAuthConstants.AUTH_PROP_CLIENT_ID));
        credentials.setClientSecret(configuration.getAuthProperty(DatabricksAuthConstants.AUTH_PROP_CLIENT_SECRET));

        return credentials;
    }

    @Override
    public void saveCredentials(
        DBPDataSourceContainer dataSourceContainer,
        DBPConnectionConfiguration configuration,
        DatabricksOAuthCredentials credentials
    ) {
        // Trimming on save keeps whitespace entered in the form out of the stored configuration,
        // so the next load returns the cleaned values.
        configuration.setAuthProperty(DatabricksAuthConstants.AUTH_PROP_HTTP_PATH, CommonUtils.trim(credentials.getHttpPath()));
        configuration.setAuthProperty(DatabricksAuthConstants.AUTH_PROP_CLIENT_ID, CommonUtils.trim(credentials.getClientId()));
        configuration.setAuthProperty(DatabricksAuthConstants.AUTH_PROP_CLIENT_SECRET, CommonUtils.trim(credentials.getClientSecret()));
    }

    @Override
    protected Properties setConnectionProperties(
        DBPConnectionConfiguration configuration,
        DatabricksOAuthCredentials credentials,
        Properties connProperties,
        OAuthTokens tokens
    ) {
        // Only the access token goes to the driver, not the refresh token, and it is written into
        // the caller's Properties object, which is also the return value.
        connProperties.put(DatabricksAuthConstants.AUTH_PROP_ACCESS_TOKEN, tokens.accessToken());
        // The mechanism and flow values are constant strings, the same for every connection.
        connProperties.put(DatabricksAuthConstants.AUTH_PROP_AUTH_MECH, "11");
        connProperties.put(DatabricksAuthConstants.AUTH_PROP_AUTH_FLOW, "0");
        // The HTTP path comes from the credentials object, so the driver receives the path that
        // was saved for this connection.
        connProperties.put(DatabricksAuthConstants.AUTH_PROP_HTTP_PATH, credentials.getHttpPath());
        return connProperties;
    }

    @Override
    protected String getAuthUrl(DBPConnectionConfiguration configuration, DatabricksOAuthCredentials credentials) {
        // The fixed path is appended directly to the bare host name, and normalizeUrl is applied
        // to the combined string.
        return normalizeUrl(configuration.getHostName() + "/oidc/v1/authorize");
    }

    @Override
    protected String getTokenUrl(DBPConnectionConfiguration configuration, DatabricksOAuthCredentials credentials) {
        return normalizeUrl(configuration.getHostName() + "/oidc/v1/token");
    }
}
