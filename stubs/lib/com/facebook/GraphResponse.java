// Stand-in for the Facebook Android SDK 4.x GraphResponse, used because Facebook login is a sign-in
// service that cannot be reached here.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public final JSONObject getJSONObject() {
        return graphObject;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public String getRawResponse() {
        return graphObject == null ? null : graphObject.toString();
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + graphObject + ", error: " + error + "}";
    }
}
