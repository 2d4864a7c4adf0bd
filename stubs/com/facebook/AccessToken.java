package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's AccessToken: the token of the signed-in stand-in user and the
 * permissions that login granted. LoginManager sets the current token after a login and clears it
 * on logOut. It lives in memory only.
 */
public class AccessToken {

    private static AccessToken _currentAccessToken;

    private final String _userId;
    private final Set<String> _permissions;

    /**
     * Takes only a user id and permissions; the SDK's constructor also needs the token string, the
     * application id and the expiry dates.
     */
    public AccessToken(String userId, Collection<String> permissions) {
        _userId = userId;
        _permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    /** Null when nobody is signed in. */
    public static AccessToken getCurrentAccessToken() {
        return _currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        _currentAccessToken = accessToken;
    }

    public String getUserId() {
        return _userId;
    }

    public Set<String> getPermissions() {
        return _permissions;
    }
}
