/*
 * Credentials for personal access token login. They add a password-flagged token to the inherited
 * HTTP path.
 */
package com.renritor.db.databricks.model.auth;

import org.jkiss.dbeaver.model.meta.Property;

public class DatabricksPersonalAccessTokenAuthCredentials extends DatabricksBaseAuthCredentials {
    private String personalAccessToken;

    @Property(password = true)
    public String getPersonalAccessToken() {
        return personalAccessToken;
    }

    public void setPersonalAccessToken(String personalAccessToken) {
        this.personalAccessToken = personalAccessToken;
    }

    @Override
    public boolean isComplete() {
        // Only null counts as a missing token here, so an empty token passes. An empty HTTP path
        // still fails the base check.
        return super.isComplete() && personalAccessToken != null;
    }

}
