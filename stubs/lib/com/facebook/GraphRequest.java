// Stand-in for the Facebook Android SDK 4.x GraphRequest, used because Facebook login is a sign-in service
// that cannot be reached here. It answers the two requests the app sends: "me" with the id, name and
// e-mail of the device's "com.facebook.auth.login" account, and DELETE "me/permissions" with success.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Answers Graph requests in process, never over HTTP: DELETE me/permissions succeeds, GET me is
 * built from the device's first Facebook account, and anything else gets an error response.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, null,
                callback == null ? null : response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public final Bundle getParameters() {
        return parameters;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final String getGraphPath() {
        return graphPath;
    }

    public final HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public final AccessToken getAccessToken() {
        return accessToken;
    }

    public final Callback getCallback() {
        return callback;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Answers the request and calls its callback on the calling thread. */
    public final GraphResponse executeAndWait() {
        GraphResponse response = respond();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    public final GraphRequestAsyncTask executeAsync() {
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(this);
        task.execute();
        return task;
    }

    GraphResponse respond() {
        String path = graphPath == null ? "" : graphPath.replaceAll("^/+|/+$", "");
        // Only the very object held as current token passes, so a token built or kept aside, even
        // unexpired, gets code 190; expiry itself is not checked.
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return error(190, "OAuthException", "An active access token must be used to query information about the current user.");
        }
        try {
            if (httpMethod == HttpMethod.DELETE && path.equals("me/permissions")) {
                return new GraphResponse(this, new JSONObject().put("success", true), null);
            }
            if (httpMethod == HttpMethod.GET && path.equals("me")) {
                Account[] accounts = AccountManager.get(FacebookSdk.getApplicationContext()).getAccountsByType("com.facebook.auth.login");
                if (accounts.length == 0) {
                    return error(190, "OAuthException", "Error validating access token: The session has been invalidated.");
                }
                String email = accounts[0].name;
                List<String> fields = Arrays.asList(parameters.getString("fields", "id,name").split(","));
                JSONObject me = new JSONObject();
                if (fields.contains("id")) {
                    me.put("id", accessToken.getUserId());
                }
                if (fields.contains("name")) {
                    // The name is the account name up to its first '@', or all of it when '@' is
                    // first or absent.
                    me.put("name", email.indexOf('@') > 0 ? email.substring(0, email.indexOf('@')) : email);
                }
                if (fields.contains("email")) {
                    me.put("email", email);
                }
                return new GraphResponse(this, me, null);
            }
        } catch (JSONException e) {
            return error(1, "JSONException", e.getMessage());
        }
        return error(100, "GraphMethodException", "Unsupported " + httpMethod + " request to " + graphPath);
    }

    private GraphResponse error(int code, String type, String message) {
        return new GraphResponse(this, null, new FacebookRequestError(code, type, message));
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
