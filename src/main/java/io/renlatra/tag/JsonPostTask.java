/*
 * Posts a JSON object to AppUtils.serverUrl on a background thread and hands the response body, or
 * null, to a StringCallback on the main thread. Callers use execute(obj, context, callback), which
 * checks connectivity first and reports null at once when offline. Before each attempt the body
 * gains the app name and whatever identity fields AppUtils holds. Up to three attempts are made,
 * and any exception moves on to the next one.
 */
package io.renlatra.tag;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JsonPostTask extends AsyncTask<Void, Void, String> {

    /**
     * Set by execute before the task starts, then updated by sendRequest on every attempt.
     */
    JSONObject requestBody;

    protected String sendRequest(Void... args) {
        // The first attempt that reads a full response returns it, and null is returned after
        // three failures.
        for (int i = 0; i < 3; i++) {
            try {

                // Fields are put again on each attempt, but put replaces existing keys, so retries
                // do not duplicate them.
                if (AppUtils.androidId != null) requestBody.put("androidId", AppUtils.androidId);
                if (AppUtils.deviceNum != null) requestBody.put("deviceNum", AppUtils.deviceNum);
                if (AppUtils.gcmId != null) requestBody.put("gcmId", AppUtils.gcmId);
                if(AppUtils.account != null) {
                    requestBody.put("gidaUserId", AppUtils.account.gidaUserId);
                    requestBody.put("userToken", AppUtils.account.userToken);
                }

                requestBody.put("app", "tag");

                URL url = new URL(AppUtils.serverUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(5000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.connect();

                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(requestBody.toString());
                writer.flush();
                writer.close();
                outputStream.close();

                // getInputStream throws on an HTTP error status, so that counts as a failed
                // attempt and leads to a retry.
                InputStreamReader isr = new InputStreamReader(connection.getInputStream(), "UTF-8");
                BufferedReader br = new BufferedReader(isr);

                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators, so the newlines in the response are
                // dropped.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                isr.close();
                String content = sb.toString();

                connection.disconnect();

                return content;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Exceptions thrown by the callback are caught here so they do not escape onto the main
     * thread.
     */
    protected void deliverResult(String result){
        try {
            if (callback != null) callback.onResult(result);
        } catch (Exception e) {
        }

        super.onPostExecute(result);
    }

    StringCallback callback;

    /**
     * The background task starts only when there is an active network that is connected. Otherwise
     * the callback gets null at once on the calling thread.
     */
    public void execute(JSONObject obj, Context context, StringCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            this.callback = callback;
            requestBody = obj;

            // The thread-pool executor lets several posts run at the same time rather than waiting
            // on AsyncTask's serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        } else {
            callback.onResult(null);
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return sendRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
