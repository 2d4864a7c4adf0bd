package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException: the error a failed login reports.
 */
@SuppressWarnings("serial")
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
