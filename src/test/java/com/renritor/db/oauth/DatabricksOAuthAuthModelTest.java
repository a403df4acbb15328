/*
 * Runs the OAuth model against the stub sign-in server, started once for the class on a free
 * loopback port. The test acts as the browser by following the authorize redirect back to the
 * model's listener on its fixed redirect port. JUnit makes a new instance for each test, so each
 * test has its own model, container and sign-in list, and each connect there signs in afresh. The
 * tests cover the driver properties, a refresh without a second sign-in, a rejected secret,
 * trimming on save, and address normalization.
 */
package com.renritor.db.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.db.databricks.model.auth.oauth.DatabricksOAuthAuthModel;
import com.renritor.db.databricks.model.auth.oauth.DatabricksOAuthCredentials;
import com.renritor.stubs.workspace.WorkspaceSignInServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabricksOAuthAuthModelTest {
    private static WorkspaceSignInServer workspace;

    private final DBPDataSourceContainer container = new DBPDataSourceContainer() {
    };
    /**
     * Each entry is one sign-in address opened, so the list's size counts browser sign-ins.
     */
    private final List<String> signIns = new ArrayList<>();
    /**
     * The test acts as the user's browser: it follows the sign-in page's redirect back to the model.
     */
    private final DatabricksOAuthAuthModel model = new DatabricksOAuthAuthModel() {
        @Override
        protected void openBrowser(String url) {
            signIns.add(url);
            // sendAsync returns at once, which lets signIn go on to wait for the redirect. The
            // client follows the stub's 302 to the model's listener, and the listener's page is
            // discarded.
            HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .sendAsync(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
        }
    };

    @BeforeAll
    static void startWorkspace() throws IOException {
        // Port 0 takes a free port. With a secret, the stub acts as a confidential app that checks
        // it.
        workspace = new WorkspaceSignInServer(0, "client", "secret");
    }

    @AfterAll
    static void stopWorkspace() {
        workspace.stop();
    }

    private DBPConnectionConfiguration configuration(String clientSecret) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        // The stub serves plain HTTP on loopback, so the scheme is written out.
        configuration.setHostName("http://127.0.0.1:" + workspace.getPort() + "/");
        configuration.setAuthProperty("httpPath", "/sql/w");
        configuration.setAuthProperty("OAuth2ClientId", "client");
        configuration.setAuthProperty("OAuth2Secret", clientSecret);
        return configuration;
    }

    private Properties connect(DBPConnectionConfiguration configuration) throws DBException {
        Properties props = new Properties();
        model.initAuthentication(null, () -> container, model.loadCredentials(container, configuration), configuration, props);
        return props;
    }

    @Test
    void signsInAndHandsTheAccessTokenToTheDriver() throws DBException {
        Properties props = connect(configuration("secret"));
        assertEquals(1, signIns.size());
        // The stub's access tokens are 43 characters, so this length shows that a real token was
        // handed over.
        assertTrue(props.getProperty("Auth_AccessToken").length() > 20);
        assertEquals("11", props.get("AuthMech"));
        assertEquals("0", props.get("Auth_Flow"));
        assertEquals("/sql/w", props.get("httpPath"));
    }

    @Test
    void refreshRenewsTheTokenWithoutNewSignIn() throws DBException {
        DBPConnectionConfiguration configuration = configuration("secret");
        String first = connect(configuration).getProperty("Auth_AccessToken");
        // Loading again for the same container reaches the same stored tokens, because the map is
        // keyed by container.
        DatabricksOAuthCredentials credentials = model.loadCredentials(container, configuration);
        model.refreshCredentials(null, container, configuration, credentials);
        Properties renewed = new Properties();
        model.collectConnectionProperties(container, credentials, configuration, renewed, true);
        // The stub issues a new random access token for each refresh grant, so the collected token
        // differs from the first.
        assertNotEquals(first, renewed.getProperty("Auth_AccessToken"));
        assertEquals(1, signIns.size());

        Properties unsecured = new Properties();
        model.collectConnectionProperties(container, credentials, configuration, unsecured, false);
        // Unlike the Databricks models in the other test, this model writes nothing when secured
        // values are not collected, not even defaults.
        assertTrue(unsecured.isEmpty());
    }

    @Test
    void wrongClientSecretFails() {
        // The stub answers 401 with that description, and requestTokens quotes it in the
        // exception. Because signIn stops its listener in finally, the redirect port is free again
        // for the next test.
        DBException error = assertThrows(DBException.class, () -> connect(configuration("wrong")));
        assertTrue(error.getMessage().contains("Client authentication failed"), error.getMessage());
    }

    @Test
    void saveCredentialsTrims() {
        // The surrounding whitespace in the secret and ID must be gone after saving, while
        // httpPath comes from configuration().
        DBPConnectionConfiguration stored = configuration(" secret\n");
        stored.setAuthProperty("OAuth2ClientId", "\tclient ");
        DBPConnectionConfiguration saved = new DBPConnectionConfiguration();
        model.saveCredentials(container, saved, model.loadCredentials(container, stored));
        assertEquals(List.of("/sql/w", "client", "secret"), List.of(saved.getAuthProperty("httpPath"),
            saved.getAuthProperty("OAuth2ClientId"), saved.getAuthProperty("OAuth2Secret")));
    }

    @Test
    void normalizeUrlAddsSchemeAndFoldsSlashes() {
        // The missing scheme becomes https, and the doubled slash after the host is folded. An
        // address that already has a scheme keeps it unchanged.
        assertEquals("https://dbc-1.cloud.databricks.com/oidc/v1/token", model.normalizeUrl("dbc-1.cloud.databricks.com//oidc/v1/token"));
        assertEquals("http://127.0.0.1:8443/oidc/v1/authorize", model.normalizeUrl("http://127.0.0.1:8443/oidc/v1/authorize"));
    }
}
