package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Stand-in for the Facebook SDK's CallbackManager: routes activity results to the callback
 * registered for their request code (LoginManager registers the login one). Results with other
 * request codes are left to the caller.
 */
public class CallbackManager {

    /** Receives the activity result of one request code. */
    public interface Callback {
        public boolean onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final SparseArray<Callback> _callbacks = new SparseArray<>();

    public void registerCallback(int requestCode, Callback callback) {
        _callbacks.put(requestCode, callback);
    }

    /** Returns true when a callback was registered for requestCode and took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = _callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
