/* Stands in for the host program's type of this name. */
package org.jkiss.utils.oauth;

/**
 * The tokens that a sign-in fetched.
 */
public record OAuthTokens(String accessToken, String refreshToken) {
}
