/*
 * Runs the sign-in at most once per data source container and keeps the resulting tokens in one
 * map shared by initAuthentication, refreshCredentials and collectConnectionProperties.
 * initAuthentication signs in only when the container has no tokens. signIn opens a one-shot
 * listener on the fixed redirect port, sends the browser to the subclass's authorization address,
 * waits for the redirect, checks its state, and trades the code at the token address through
 * requestTokens. refreshCredentials trades the stored refresh token for new tokens without a
 * browser, while collectConnectionProperties only copies stored tokens. Subclasses supply both
 * addresses and decide how tokens become driver properties.
 */
package com.renritor.db.oauth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.renritor.model.auth.DBAOAuthCredentials;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.oauth.OAuthTokens;

/**
 * OAuth sign-in with the authorization code flow and PKCE: the user signs in in the browser, the
 * redirect comes back to a listener on localhost, and the fetched tokens are kept for each data
 * source container.
 */
public abstract class DBOAuthAuthModel<C extends DBAOAuthCredentials> implements DBAAuthModel<C> {

    /**
     * OAuth apps register their redirect address, so the port is fixed.
     */
    public static final int REDIRECT_PORT = 8020;
    /**
     * The address has no path, and the listener's "/" context matches it. The same string is sent
     * with the authorization request and again with the code exchange, so both must stay
     * identical.
     */
    public static final String REDIRECT_URI = "http://localhost:" + REDIRECT_PORT;

    /**
     * The user has five minutes to finish signing in before signIn gives up.
     */
    private static final long REDIRECT_TIMEOUT_SECONDS = 300;

    private static final Log log = Log.getLog(DBOAuthAuthModel.class);

    /**
     * Keyed by container; an entry is written at sign-in and replaced on refresh. While an entry
     * exists, later connections of that container reuse its tokens without opening a browser.
     */
    private final Map<DBPDataSourceContainer, OAuthTokens> containerTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    protected abstract Properties setConnectionProperties(
        DBPConnectionConfiguration configuration,
        C credentials,
        Properties connProperties,
        OAuthTokens tokens
    );

    protected abstract String getAuthUrl(DBPConnectionConfiguration configuration, C credentials);

    protected abstract String getTokenUrl(DBPConnectionConfiguration configuration, C credentials);

    @Override
    public Object initAuthentication(
        DBRProgressMonitor monitor,
        DBPDataSource dataSource,
        C credentials,
        DBPConnectionConfiguration configuration,
        Properties connProperties
    ) throws DBException {
        DBPDataSourceContainer container = dataSource.getContainer();
        // Stored tokens are not checked for expiry here; renewing them is left to
        // refreshCredentials.
        OAuthTokens tokens = containerTokens.get(container);
        if (tokens == null) {
            tokens = signIn(configuration, credentials);
            containerTokens.put(container, tokens);
        }
        setConnectionProperties(configuration, credentials, connProperties, tokens);
        return credentials;
    }

    @Override
    public void refreshCredentials(
        DBRProgressMonitor monitor,
        DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration,
        C credentials
    ) throws DBException {
        OAuthTokens tokens = containerTokens.get(dataSource);
        // This is a no-op when the container never signed in or the server issued no refresh
        // token; the old access token then stays in place.
        if (tokens == null || tokens.refreshToken() == null) {
            return;
        }
        // The remaining arguments are alternating form names and values, which requestTokens
        // completes with the client fields.
        OAuthTokens renewed = requestTokens(configuration, credentials,
            "grant_type", "refresh_token", "refresh_token", tokens.refreshToken());
        // A server that does not rotate refresh tokens leaves the old one valid.
        containerTokens.put(dataSource, renewed.refreshToken() != null ? renewed
            : new OAuthTokens(renewed.accessToken(), tokens.refreshToken()));
    }

    @Override
    public void collectConnectionProperties(
        DBPDataSourceContainer dataSourceContainer,
        C credentials,
        DBPConnectionConfiguration configuration,
        Properties connProperties,
        boolean collectSecuredProps
    ) throws DBException {
        OAuthTokens tokens = containerTokens.get(dataSourceContainer);
        // No sign-in happens here. Without stored tokens, or when secured values are not
        // collected, connProperties is left untouched.
        if (tokens != null && collectSecuredProps) {
            setConnectionProperties(configuration, credentials, connProperties, tokens);
        }
    }

    /**
     * Puts https:// before an address without a scheme and folds repeated slashes in its path.
     */
    protected String normalizeUrl(String url) {
        String result = url.contains("://") ? url : "https://" + url;
        int pathStart = result.indexOf("://") + 3;
        return result.substring(0, pathStart) + result.substring(pathStart).replaceAll("/{2,}", "/");
    }

    /**
     * Shows the sign-in page to the user.
     */
    protected void openBrowser(String url) throws IOException {
        // Without a desktop browser the address is only logged. signIn still waits for the
        // redirect, so the user must open the address by hand within the timeout.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI.create(url));
        } else {
            log.info("Open this address in a browser to sign in: " + url);
        }
    }

    /**
     * The listener is started before the browser opens, so the redirect cannot arrive before
     * anyone is listening. It is stopped in every outcome.
     */
    private OAuthTokens signIn(DBPConnectionConfiguration configuration, C credentials) throws DBException {
        // Both values are 32 random bytes in unpadded base64url, so each is 43 characters. The
        // verifier never leaves this method except in the token request, so a captured code is
        // useless without it.
        String verifier = randomString();
        String state = randomString();
        CompletableFuture<Map<String, String>> redirect = new CompletableFuture<>();
        HttpServer listener;
        try {
            // Binding fails when the fixed port is already in use, for example by another sign-in
            // still waiting; that failure becomes a DBException.
            listener = HttpServer.create(new InetSocketAddress("localhost", REDIRECT_PORT), 0);
        } catch (IOException e) {
            throw new DBException("Can't listen for the sign-in redirect on port " + REDIRECT_PORT, e);
        }
        // The handler answers every path. Only the first redirect completes the future; later
        // calls to complete are ignored.
        listener.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign-in received. You can close this window.</body></html>"
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            // A redirect without a query has a null raw query. That gives an empty map, which then
            // fails the state check.
            redirect.complete(parseForm(exchange.getRequestURI().getRawQuery()));
        });
        listener.start();
        try {
            // The challenge is base64url(SHA-256(verifier)) without padding, which is the "S256"
            // method named in the request.
            openBrowser(getAuthUrl(configuration, credentials) + "?" + encodeForm(List.of(
                "response_type", "code",
                "client_id", credentials.getClientId(),
                "redirect_uri", REDIRECT_URI,
                "scope", credentials.getScope(),
                "state", state,
                "code_challenge", Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))),
                "code_challenge_method", "S256")));
            // This blocks the calling thread until the redirect arrives or the timeout passes.
            Map<String, String> answer = redirect.get(REDIRECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (answer.containsKey("error")) {
                // The server's description is preferred; without one, the bare error code is
                // shown.
                throw new DBException("Sign-in failed: " + answer.getOrDefault("error_description", answer.get("error")));
            }
            // The state is checked before any code is exchanged, so a redirect that belongs to
            // another sign-in is rejected.
            if (!state.equals(answer.get("state"))) {
                throw new DBException("Sign-in redirect carries a wrong state");
            }
            return requestTokens(configuration, credentials,
                "grant_type", "authorization_code",
                "code", answer.get("code"),
                "redirect_uri", REDIRECT_URI,
                "code_verifier", verifier);
        } catch (TimeoutException e) {
            throw new DBException("No sign-in redirect within " + REDIRECT_TIMEOUT_SECONDS + " seconds");
        } catch (IOException | NoSuchAlgorithmException | ExecutionException | InterruptedException e) {
            throw new DBException("Sign-in failed", e);
        } finally {
            // Stopping with no delay frees the port for the next sign-in.
            listener.stop(0);
        }
    }

    private OAuthTokens requestTokens(DBPConnectionConfiguration configuration, C credentials, String... params)
        throws DBException {
        // The list is copied because List.of gives an immutable list and the client fields are
        // appended to it.
        List<String> form = new ArrayList<>(List.of(params));
        form.addAll(List.of("client_id", credentials.getClientId()));
        // A client without a secret sends only its ID.
        if (CommonUtils.isNotEmpty(credentials.getClientSecret())) {
            form.addAll(List.of("client_secret", credentials.getClientSecret()));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(getTokenUrl(configuration, credentials)))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(encodeForm(form)))
            .build();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // The body is parsed before the status is checked so that an error answer's fields can
            // be quoted. A body that is not JSON, or not a JSON object, throws, and that error is
            // wrapped below.
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (response.statusCode() != 200 || !json.has("access_token")) {
                // Gson prints the element as JSON, so a text value keeps its quotes, for example
                // "Token request failed (401): \"Client authentication failed\"". When neither
                // field is present, the message ends in null.
                throw new DBException("Token request failed (" + response.statusCode() + "): "
                    + json.get(json.has("error_description") ? "error_description" : "error"));
            }
            // A missing refresh_token is stored as null, which later makes refreshCredentials a
            // no-op.
            return new OAuthTokens(json.get("access_token").getAsString(),
                json.has("refresh_token") ? json.get("refresh_token").getAsString() : null);
        } catch (IOException | InterruptedException | JsonParseException | IllegalStateException e) {
            throw new DBException("Token request failed", e);
        }
    }

    private String randomString() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The list holds alternating names and values and must have even length. URLEncoder turns a
     * space into "+", so ["a", "x y", "b", "&"] gives "a=x+y&b=%26".
     */
    private static String encodeForm(List<String> nameValues) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValues.size(); i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues.get(i), StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(nameValues.get(i + 1), StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    /**
     * A null query gives an empty map. "a=1&b" gives {a=1, b=""}, and when a name repeats, its
     * last value wins.
     */
    private static Map<String, String> parseForm(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nv = pair.split("=", 2);
                values.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                    nv.length == 2 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
