/*
 * Holds one user's login state. A session counts as authenticated only when it has a non-empty
 * access token and is not expired. invalidate clears both tokens but keeps the username.
 */
package com.lorribex.session;

public class Session {
    public String username = "";
    public String accessToken = "";
    public String refreshToken = "";
    public boolean rememberMe = false;
    public boolean isExpired = false;
    public boolean shouldRefreshToken = true;

    public void invalidate() {
        this.accessToken = "";
        this.refreshToken = "";
        this.rememberMe = false;
        this.isExpired = true;
        this.shouldRefreshToken = true;
    }

    public boolean isAuthenticated() {
        if (this.isExpired) {
            return false;
        }
        if (this.accessToken == null) {
            return false;
        }
        return !this.accessToken.isEmpty();
    }

    /**
     * An expired session always needs a refresh; otherwise the shouldRefreshToken flag decides.
     */
    public boolean needsTokenRefresh() {
        if (this.isExpired) {
            return true;
        }
        return this.shouldRefreshToken;
    }

    /**
     * Checks that the access token is present, not the refresh token.
     */
    public boolean canRefreshToken() {
        if (this.accessToken == null) {
            return false;
        }
        return !this.accessToken.isEmpty();
    }

}
