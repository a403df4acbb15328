/*
 * Drives the personal access token, client ID and secret, and browser sign-in models the way the
 * host does, then checks the exact driver properties each writes. The tests also check which
 * values set in the URL or preset properties are left alone, which secured values are withheld,
 * when credentials count as complete, and which fields saving stores.
 */
package com.renritor.db.databricks.model.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.junit.jupiter.api.Test;

class DatabricksAuthModelsTest {
    private static final DBPDataSourceContainer CONTAINER = new DBPDataSourceContainer() {
    };
    /**
     * This URL carries no parameters, so the models' defaults apply. Tests append ";name=value" to
     * it to simulate values already set in the URL.
     */
    private static final String URL = "jdbc:databricks://h:443/default";

    /**
     * The arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static DBPConnectionConfiguration configuration(String url, String... authProperties) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setUrl(url);
        for (int i = 0; i < authProperties.length; i += 2) {
            configuration.setAuthProperty(authProperties[i], authProperties[i + 1]);
        }
        return configuration;
    }

    // What the host does on connect: load the stored credentials, then initialize the sign-in.
    private static <C extends DBAAuthCredentials> Properties connect(DBAAuthModel<C> model, DBPConnectionConfiguration configuration, Properties props) throws DBException {
        model.initAuthentication(null, () -> CONTAINER, model.loadCredentials(CONTAINER, configuration), configuration, props);
        return props;
    }

    /**
     * Properties is a Hashtable, so assertEquals against a Map compares entries, and any extra key
     * fails the test.
     */
    @Test
    void personalAccessTokenBecomesDriverProperties() throws DBException {
        Properties props = connect(new DatabricksPersonalAccessTokenAuthModel(), configuration(URL, "httpPath", "/p", "PWD", "t"), new Properties());
        assertEquals(Map.of("transportMode", "http", "ssl", "1", "AuthMech", "3", "UID", "token", "httpPath", "/p", "PWD", "t"), props);
    }

    @Test
    void clientIdAndSecretBecomeDriverProperties() throws DBException {
        Properties props = connect(new DatabricksM2MAuthModel(),
            configuration(URL, "httpPath", "/p", "OAuth2ClientId", "i", "OAuth2Secret", "s"), new Properties());
        assertEquals(Map.of("transportMode", "http", "ssl", "1", "AuthMech", "11", "Auth_Flow", "1",
            "httpPath", "/p", "OAuth2ClientId", "i", "OAuth2Secret", "s"), props);
    }

    @Test
    void browserSignInBecomesDriverProperties() throws DBException {
        Properties props = connect(new DatabricksU2MAuthModel(), configuration(URL, "httpPath", "/p"), new Properties());
        // The passphrase is random, so it is checked and removed before the rest of the properties
        // is compared exactly.
        assertNotNull(props.remove("TokenCachePassPhrase"));
        assertEquals(Map.of("transportMode", "http", "ssl", "1", "AuthMech", "11", "Auth_Flow", "2",
            "EnableTokenCache", "0", "httpPath", "/p"), props);
    }

    /**
     * Here the URL already sets AuthMech and a bare httpPath, so the model adds neither. The
     * preset Auth_Flow 2 and OAuth2Secret "own" stay, and only the client ID, set nowhere else, is
     * added.
     */
    @Test
    void valuesInUrlOrPropertiesWinOverDefaults() throws DBException {
        Properties preset = new Properties();
        preset.put("Auth_Flow", "2");
        preset.put("OAuth2Secret", "own");
        // A URL parameter without a value counts as set too.
        Properties props = connect(new DatabricksM2MAuthModel(), configuration(URL + ";AuthMech=3;httpPath",
            "httpPath", "/p", "OAuth2ClientId", "i", "OAuth2Secret", "s"), preset);
        assertEquals(Map.of("transportMode", "http", "ssl", "1", "Auth_Flow", "2", "OAuth2ClientId", "i", "OAuth2Secret", "own"), props);
    }

    @Test
    void securedValuesAreWithheldWhenNotCollected() throws DBException {
        for (DBAAuthModel<?> model : List.of(new DatabricksPersonalAccessTokenAuthModel(), new DatabricksM2MAuthModel(), new DatabricksU2MAuthModel())) {
            Properties props = collectUnsecured(model);
            assertTrue(props.containsKey("AuthMech"), model + " sets the defaults");
            for (String secured : List.of("httpPath", "PWD", "OAuth2ClientId", "OAuth2Secret", "TokenCachePassPhrase")) {
                assertFalse(props.containsKey(secured), model + " withholds " + secured);
            }
        }
    }

    private static <C extends DBAAuthCredentials> Properties collectUnsecured(DBAAuthModel<C> model) throws DBException {
        // Every secured value is present for every model, so a missing key proves the value was
        // withheld, not absent.
        DBPConnectionConfiguration configuration = configuration(URL, "httpPath", "/p", "PWD", "t", "OAuth2ClientId", "i", "OAuth2Secret", "s");
        Properties props = new Properties();
        model.collectConnectionProperties(CONTAINER, model.loadCredentials(CONTAINER, configuration), configuration, props, false);
        return props;
    }

    /**
     * Without either the token or the path, the model writes nothing at all. In contrast to the
     * M2M case, this model overwrites an AuthMech of 11 set in both the preset and the URL, and
     * writes an empty token as "".
     */
    @Test
    void tokenModelNeedsTokenAndPathAndReplacesExistingValues() throws DBException {
        DatabricksPersonalAccessTokenAuthModel model = new DatabricksPersonalAccessTokenAuthModel();
        assertTrue(connect(model, configuration(URL, "httpPath", "/p"), new Properties()).isEmpty());
        assertTrue(connect(model, configuration(URL, "PWD", "t"), new Properties()).isEmpty());
        Properties preset = new Properties();
        preset.put("AuthMech", "11");
        Properties props = connect(model, configuration(URL + ";AuthMech=11", "httpPath", "/p", "PWD", ""), preset);
        assertEquals(List.of("3", ""), List.of(props.get("AuthMech"), props.get("PWD")));
    }

    @Test
    void passphraseIsFreshUnlessTheUserGaveOne() throws DBException {
        DatabricksU2MAuthModel model = new DatabricksU2MAuthModel();
        DBPConnectionConfiguration configuration = configuration(URL, "httpPath", "/p");
        // Two connects with the same configuration get different passphrases, so a fresh one is
        // drawn each time.
        assertNotEquals(connect(model, configuration, new Properties()).get("TokenCachePassPhrase"),
            connect(model, configuration, new Properties()).get("TokenCachePassPhrase"));
        Properties preset = new Properties();
        preset.put("TokenCachePassPhrase", "mine");
        assertEquals("mine", connect(model, configuration, preset).get("TokenCachePassPhrase"));
        // A passphrase set in the URL keeps the model from adding one to the properties.
        assertFalse(connect(model, configuration(URL + ";TokenCachePassPhrase=url", "httpPath", "/p"), new Properties())
            .containsKey("TokenCachePassPhrase"));
    }

    @Test
    void credentialsSayWhetherTheyAreComplete() {
        // The token may be empty; the path, client ID and secret may not.
        assertTrue(complete(new DatabricksPersonalAccessTokenAuthModel(), "httpPath", "/p", "PWD", ""));
        // Without the token property at all, the credentials are incomplete, unlike the empty
        // token above.
        assertFalse(complete(new DatabricksPersonalAccessTokenAuthModel(), "httpPath", "/p"));
        assertFalse(complete(new DatabricksPersonalAccessTokenAuthModel(), "httpPath", "", "PWD", "t"));
        assertTrue(complete(new DatabricksM2MAuthModel(), "httpPath", "/p", "OAuth2ClientId", "i", "OAuth2Secret", "s"));
        assertFalse(complete(new DatabricksM2MAuthModel(), "httpPath", "/p", "OAuth2ClientId", "i", "OAuth2Secret", ""));
        assertFalse(complete(new DatabricksM2MAuthModel(), "httpPath", "/p", "OAuth2Secret", "s"));
        assertTrue(complete(new DatabricksU2MAuthModel(), "httpPath", "/p"));
        assertFalse(complete(new DatabricksU2MAuthModel()));
    }

    private static boolean complete(DBAAuthModel<?> model, String... authProperties) {
        return model.loadCredentials(CONTAINER, configuration(URL, authProperties)).isComplete();
    }

    @Test
    void savedCredentialsLoadBack() {
        // Each model saves only its own fields: the token model saves path and token, M2M saves
        // path, ID and secret, and U2M saves the path alone. Arrays.asList is used because List.of
        // rejects the nulls left for fields that were not written.
        assertEquals(Arrays.asList("/p", "t", null, null), saveLoaded(new DatabricksPersonalAccessTokenAuthModel()));
        assertEquals(Arrays.asList("/p", null, "i", "s"), saveLoaded(new DatabricksM2MAuthModel()));
        assertEquals(Arrays.asList("/p", null, null, null), saveLoaded(new DatabricksU2MAuthModel()));
    }

    private static <C extends DBAAuthCredentials> List<String> saveLoaded(DBAAuthModel<C> model) {
        // The target starts with only the URL, so any auth property found in it was written by
        // saveCredentials.
        DBPConnectionConfiguration saved = configuration(URL);
        model.saveCredentials(CONTAINER, saved, model.loadCredentials(CONTAINER,
            configuration(URL, "httpPath", "/p", "PWD", "t", "OAuth2ClientId", "i", "OAuth2Secret", "s")));
        return Arrays.asList(saved.getAuthProperty("httpPath"), saved.getAuthProperty("PWD"),
            saved.getAuthProperty("OAuth2ClientId"), saved.getAuthProperty("OAuth2Secret"));
    }
}
