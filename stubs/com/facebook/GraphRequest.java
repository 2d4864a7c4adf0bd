package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest: answers Graph paths from the stand-in identity
 * instead of Facebook's servers. The identity is the signed-in token's user id (LoginManager
 * takes it from the system property facebook.stub.id) with the system properties
 * facebook.stub.name, facebook.stub.email and facebook.stub.locale, or the defaults below.
 * "me" (or the identity's id) answers the asked "fields" it knows (id, name, email, locale; id
 * always); any other user id answers only its id. Without a current token the request fails and
 * the response has no JSON. The callback runs on the main thread.
 */
public class GraphRequest {

    public static final String DEFAULT_ID = "100000000000001";
    public static final String DEFAULT_NAME = "Stand-in Player";
    public static final String DEFAULT_EMAIL = "player@example.com";
    public static final String DEFAULT_LOCALE = "en_US";

    public interface Callback {
        public void onCompleted(GraphResponse response);
    }

    private final AccessToken _accessToken;
    private final String _graphPath;
    private final Callback _callback;
    private Bundle _parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        _accessToken = accessToken;
        _graphPath = graphPath;
        _callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        _parameters = parameters;
    }

    /**
     * Returns nothing here, whereas the SDK's executeAsync returns the GraphRequestAsyncTask it
     * starts.
     */
    public void executeAsync() {
        final GraphResponse response = new GraphResponse(answer());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_callback != null)
                    _callback.onCompleted(response);
            }
        });
    }

    private JSONObject answer() {
        if (_accessToken == null || _graphPath == null)
            return null;

        String id = _accessToken.getUserId();
        JSONObject known = new JSONObject();
        try {
            if (_graphPath.equals("me") || _graphPath.equals(id)) {
                known.put("id", id);
                known.put("name", System.getProperty("facebook.stub.name", DEFAULT_NAME));
                known.put("email", System.getProperty("facebook.stub.email", DEFAULT_EMAIL));
                known.put("locale", System.getProperty("facebook.stub.locale", DEFAULT_LOCALE));
            } else {
                known.put("id", _graphPath);
            }

            String fields = _parameters.getString("fields", "id,name");
            JSONObject json = new JSONObject();
            json.put("id", known.get("id"));
            for (String field : fields.split(",")) {
                field = field.trim();
                if (known.has(field))
                    json.put(field, known.get(field));
            }
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
