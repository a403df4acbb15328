/*
 * Holds the OAuth client identity for a Databricks connection on top of the base credentials,
 * which carry the HTTP path. The client id is a required property and the secret is a masked one,
 * while the scope is fixed. Completeness requires both the base check and a non-empty client id.
 */
package com.renritor.db.databricks.model.auth.oauth;

import com.renritor.db.databricks.model.auth.DatabricksBaseAuthCredentials;
import com.renritor.model.auth.DBAOAuthCredentials;

import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

public class DatabricksOAuthCredentials extends DatabricksBaseAuthCredentials implements DBAOAuthCredentials {

    private static final String DEFAULT_SCOPE = "offline_access sql";

    private String clientId;
    private String clientSecret;

    @Property(order = 2, required = true)
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Property(order = 3, password = true)
    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * No setter exists, so every connection requests the same fixed scope.
     */
    public String getScope() {
        return DEFAULT_SCOPE;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Override
    public boolean isComplete() {
        // The secret is not checked, so credentials with a client id but no secret still count as
        // complete.
        return super.isComplete() && CommonUtils.isNotEmpty(clientId);
    }
}
