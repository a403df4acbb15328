/* Stand-in for a Databricks workspace's sign-in endpoints (a sign-in service is not rebuilt): a small HTTP server on loopback. */
package com.renritor.stubs.workspace;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * /oidc/v1/authorize acts as if the user had signed in; /oidc/v1/token trades a single-use code
 * (checked with PKCE) or an issued refresh token for fresh random tokens.
 */
public class WorkspaceSignInServer {
    private record Grant(String redirectUri, String codeChallenge) {
    }

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    /**
     * Port 0 takes a free port; a null client secret makes a public app.
     */
    public WorkspaceSignInServer(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oidc/v1/authorize", this::authorize);
        server.createContext("/oidc/v1/token", this::token);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Redirects at once without looking at client_id, response_type, scope or
     * code_challenge_method. A real authorization server rejects an unknown client or redirect
     * address before showing any sign-in page. The challenge stored here is always checked later
     * as S256.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        String code = randomString();
        codes.put(code, new Grant(redirectUri, query.get("code_challenge")));
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
            + "code=" + code + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!clientId.equals(form.get("client_id")) || (clientSecret != null && !clientSecret.equals(form.get("client_secret")))) {
            answer(exchange, 401, error("invalid_client", "Client authentication failed"));
            return;
        }
        String grantType = String.valueOf(form.get("grant_type"));
        boolean granted;
        if (grantType.equals("authorization_code")) {
            Grant grant = codes.remove(String.valueOf(form.get("code")));
            granted = grant != null && grant.redirectUri().equals(form.get("redirect_uri"))
                && grant.codeChallenge() != null && grant.codeChallenge().equals(challenge(form.get("code_verifier")));
        } else if (grantType.equals("refresh_token")) {
            granted = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
        } else {
            answer(exchange, 400, error("unsupported_grant_type", grantType));
            return;
        }
        if (!granted) {
            answer(exchange, 400, error("invalid_grant", "The grant is invalid, used or expired"));
            return;
        }
        // Codes and refresh tokens here never expire, and the answer carries only the two tokens.
        // A real OAuth token response also has token_type and usually expires_in.
        String refreshToken = randomString();
        refreshTokens.add(refreshToken);
        JsonObject tokens = new JsonObject();
        tokens.addProperty("access_token", randomString());
        tokens.addProperty("refresh_token", refreshToken);
        answer(exchange, 200, tokens);
    }

    private static JsonObject error(String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        return json;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String challenge(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomString() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] nv = pair.split("=", 2);
                values.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                    nv.length == 2 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /**
     * Arguments: port, client ID, and the client secret for a confidential app.
     */
    public static void main(String[] args) throws IOException {
        WorkspaceSignInServer server = new WorkspaceSignInServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
        System.out.println("Sign-in stand-in listening on http://127.0.0.1:" + server.getPort());
    }
}
