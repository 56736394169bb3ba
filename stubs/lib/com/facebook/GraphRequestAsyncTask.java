// Stand-in for the Facebook Android SDK 4.x GraphRequestAsyncTask, used because Facebook login is a
// sign-in service that cannot be reached here. It answers the requests in the background and calls their
// callbacks on the main thread.
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, List<GraphResponse>> {
    private final GraphRequest[] requests;

    public GraphRequestAsyncTask(GraphRequest... requests) {
        this.requests = requests;
    }

    @Override
    protected List<GraphResponse> doInBackground(Void... params) {
        List<GraphResponse> responses = new ArrayList<>();
        for (GraphRequest request : requests) {
            responses.add(request.respond());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<GraphResponse> responses) {
        for (GraphResponse response : responses) {
            if (response.getRequest().getCallback() != null) {
                response.getRequest().getCallback().onCompleted(response);
            }
        }
    }
}
