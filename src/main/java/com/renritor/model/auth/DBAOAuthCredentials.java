package com.renritor.model.auth;

import org.jkiss.dbeaver.model.access.DBAAuthCredentials;

/**
 * Credentials of an OAuth client: what the sign-in sends to the authorization server.
 */
public interface DBAOAuthCredentials extends DBAAuthCredentials {
    String getClientId();

    /**
     * May be empty for a public client; then no secret is sent.
     */
    String getClientSecret();

    String getScope();
}
