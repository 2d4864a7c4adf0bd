package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK's LoginResult: what a successful login hands to onSuccess.
 */
public class LoginResult {

    /**
     * Has no getter here, unlike the SDK's LoginResult with its getAccessToken.
     */
    private final AccessToken _accessToken;

    public LoginResult(AccessToken accessToken) {
        _accessToken = accessToken;
    }
}
