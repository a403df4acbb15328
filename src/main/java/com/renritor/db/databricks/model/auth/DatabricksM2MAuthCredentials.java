/*
 * Credentials for the client id and secret flow. They add a client id and a password-flagged
 * secret on top of the inherited HTTP path.
 */
package com.renritor.db.databricks.model.auth;

import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

public class DatabricksM2MAuthCredentials extends DatabricksBaseAuthCredentials {
    private String clientId;
    private String clientSecret;

    @Property
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Property(password = true)
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    @Override
    public boolean isComplete() {
        // Complete only when the HTTP path, client id and secret are all non-empty; an empty
        // string counts as missing.
        return super.isComplete() && CommonUtils.isNotEmpty(clientId) && CommonUtils.isNotEmpty(clientSecret);
    }
}
