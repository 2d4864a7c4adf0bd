/*
 * Wraps Facebook login and Graph profile requests. login keeps the delegate in a static field and
 * registers the one shared instance as the callback on a shared CallbackManager, which fires only
 * after the activity passes its results to onActivityResult. A successful login that grants both
 * read permissions fetches the profile and hands it to the delegate, while errors and missing
 * permissions report failure. Profile and cover requests run asynchronously and answer through
 * RequestsRunnable or FacebookCoverImageDelegate.
 */
package com.synotor.moneyquiz.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookManager implements FacebookCallback<LoginResult> 
{	
	public final static String FB_EVENT_SESSION_STATE_CHANGED = "FB_EVENT_SESSION_STATE_CHANGED";
	
	public final static String[] FB_READ_PERMISSIONS = { "public_profile", "email" };
		
	private static FacebookLoginDelegate _loginDelegate;

    private static CallbackManager _callbackManager = CallbackManager.Factory.create();
	
	private static FacebookManager _instance = new FacebookManager();
	
	/**
	 * The caller overrides run, and getUserDataWithCompletion fills objects with the response JSON
	 * before calling it.
	 */
	public static class RequestsRunnable implements Runnable {
        public JSONObject objects;

        @Override
        public void run() {
        }
    }
    
    public interface FacebookLoginDelegate {
        public void onFacebookLoginResult(boolean success, JSONObject result);
        public Activity getActivity();
    }
    
    public interface FacebookCoverImageDelegate {
        public void onCoverImageLoaded(String path);
    }

	public static void init(Context context)
	{
			
	}
	
	public static boolean hasSession() {
	    return AccessToken.getCurrentAccessToken() != null;
	}
	
	/**
	 * A later login replaces the stored delegate, so only the most recent caller hears the
	 * outcome.
	 */
	public static void login(FacebookLoginDelegate loginDelegate)
	{
        _loginDelegate = loginDelegate;
        LoginManager.getInstance().registerCallback(_callbackManager, _instance);
        LoginManager.getInstance().logInWithReadPermissions(loginDelegate.getActivity(), Arrays.asList(FB_READ_PERMISSIONS));
	}

    /**
     * A cancelled login calls no delegate method, so the delegate gets no result.
     */
    public void onCancel() { }

    public void onError(FacebookException e) {

        _loginDelegate.onFacebookLoginResult(false, null);
    }

    public void onSuccess(LoginResult loginResult) {

        // Both public_profile and email must be granted; a user who declines email gets a failed
        // result.
        if (AccessToken.getCurrentAccessToken().getPermissions().contains(FB_READ_PERMISSIONS[0]) && AccessToken.getCurrentAccessToken().getPermissions().contains(FB_READ_PERMISSIONS[1])) {
            getUserDataWithCompletion(new RequestsRunnable() {

                @Override
                public void run() {
                    try {
                        // No profile (a failed request) fails the login.
                        _loginDelegate.onFacebookLoginResult(objects != null, objects);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            _loginDelegate.onFacebookLoginResult(false, null);
        }
    }

	public static void logout() {
		
		LoginManager.getInstance().logOut();

        // Saves the logout time in milliseconds under FB_EVENT_SESSION_STATE_CHANGED.
        PreferencesManager.saveValue(FB_EVENT_SESSION_STATE_CHANGED, System.currentTimeMillis());
	}

    /**
     * Fetches id, email, name, locale and cover for the current user. completion always runs; its
     * objects stay null when the response has no JSON body, as after a failed request.
     */
    public static void getUserDataWithCompletion(final RequestsRunnable completion) {

        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me", new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {

                if (response.getJSONObject() != null) {

                    completion.objects = response.getJSONObject();

                }

                completion.run();
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email,name,locale,cover");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Passes the cover's source URL to completion, or "" when the reply has no cover or source.
     * completion is not called when it is null or when the response has no JSON body.
     */
    public static void getUserCoverImage(final String userId, final FacebookCoverImageDelegate completion) {

        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), userId, new GraphRequest.Callback() {
            public void onCompleted(GraphResponse response) {

                if (response.getJSONObject() != null && completion != null) {

                    String resultUrl = "";

                    if (response.getJSONObject().has("cover")) {
                        try {
                            JSONObject innerObject = response.getJSONObject().getJSONObject("cover");

                            if (innerObject.has("source")) {
                                resultUrl = innerObject.getString("source");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    completion.onCoverImageLoaded(resultUrl);
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "cover");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Returns whether the CallbackManager handled the result, or false when it throws.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            return _callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
