/*
 * Runs one HTTP POST off the UI thread per instance: execute(url, body) hands both strings to
 * doInBackground, and the callers in this app read the result back with get(). An AsyncTask
 * instance can be executed only once, so callers create a new SendData for every request. Each run
 * opens its own connection and releases it before returning, so no state carries over between
 * calls.
 */
package com.brivezo.bingo;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// POSTs a JSON body (params[1]) to a URL (params[0]) and returns the body that the server answers, or an empty one
// when it can't be reached, which the callers' JSON parsing refuses as it refuses a wrong answer
public class SendData extends AsyncTask<String, Void, String> {

    Context context;

    public SendData(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // setDoOutput(true) must come before getOutputStream; it is what lets the request
            // carry a body.
            connection.setDoOutput(true);

            OutputStream outputStream = connection.getOutputStream();
            // The body is encoded as UTF-8 to match the charset declared in the header, so
            // accented names arrive intact.
            outputStream.write(params[1].getBytes("UTF-8"));
            outputStream.close();

            // getInputStream throws an IOException on HTTP error codes such as 404, so those
            // answers also end in the empty result.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            StringBuilder buffer = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which JSON parsing does not need.
                buffer.append(line);
            }
            return buffer.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
