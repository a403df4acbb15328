/*
 * Names of the driver connection properties. The auth models use the same key both to store a
 * value in the saved auth configuration and to pass it to the driver, so renaming a constant
 * changes both the stored setting and what the driver receives.
 */
package com.renritor.db.databricks.model.auth;

public class DatabricksAuthConstants {
    public static final String AUTH_PROP_TRANSPORT_MODE = "transportMode";

    public static final String AUTH_PROP_SSL = "ssl";

    public static final String AUTH_PROP_HTTP_PATH = "httpPath";

    public static final String AUTH_PROP_AUTH_MECH = "AuthMech";

    public static final String AUTH_PROP_AUTH_UID = "UID";

    /**
     * The personal access token travels under the password key; the token model pairs it with a
     * fixed user id.
     */
    public static final String AUTH_PROP_PERSONAL_ACCESS_TOKEN = "PWD";

    public static final String AUTH_PROP_TOKEN_CACHE_PASSPHRASE = "TokenCachePassPhrase";

    public static final String AUTH_PROP_ENABLE_TOKEN_CACHE = "EnableTokenCache";

    public static final String AUTH_PROP_AUTH_FLOW = "Auth_Flow";

    public static final String AUTH_PROP_CLIENT_ID = "OAuth2ClientId";

    public static final String AUTH_PROP_CLIENT_SECRET = "OAuth2Secret";

    public static final String AUTH_PROP_ACCESS_TOKEN = "Auth_AccessToken";
}
