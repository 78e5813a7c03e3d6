// Stand-in for the Facebook login SDK's AccessToken: the token the login dialog returned.
package com.facebook;

import java.util.Date;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        // Kept only in memory here, unlike the SDK, which persists it.
        current = token;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
