package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookCallback: how a login ends, once, in one of the three.
 */
public interface FacebookCallback<RESULT> {
    public void onSuccess(RESULT result);
    public void onCancel();
    public void onError(FacebookException error);
}
