package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager: signs in the stand-in user with no Facebook app or
 * web page. logInWithReadPermissions answers at once, as the login screen would: it posts to the
 * main looper an activity result (request code LOGIN_REQUEST_CODE, RESULT_OK, the asked
 * permissions all granted) to the activity's onActivityResult. The activity hands it to the
 * CallbackManager, which sets the current AccessToken (user id from the system property
 * facebook.stub.id) and then calls onSuccess. RESULT_CANCELED ends in onCancel, any other result
 * in onError. logOut clears the current token.
 */
public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final String EXTRA_GRANTED_PERMISSIONS = "com.facebook.login.granted_permissions";

    private static LoginManager _instance;

    public static LoginManager getInstance() {
        if (_instance == null)
            _instance = new LoginManager();
        return _instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_GRANTED_PERMISSIONS)) {
                    AccessToken token = new AccessToken(System.getProperty("facebook.stub.id", GraphRequest.DEFAULT_ID),
                            data.getStringArrayListExtra(EXTRA_GRANTED_PERMISSIONS));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Login failed, result code " + resultCode));
                }
                return true;
            }
        });
    }

    /**
     * Checks nothing here; the SDK throws a FacebookException when a publish permission is asked
     * for as a read permission.
     */
    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        final Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_GRANTED_PERMISSIONS, new ArrayList<>(permissions));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // onActivityResult is protected in Activity; the call reaches the activity's
                    // own override.
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    Log.e("LoginManager", "Could not deliver the login result", e);
                }
            }
        });
    }

    /**
     * Clears only the token; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
