/*
 * Asks the server, with an HTTP GET, to close the current session for a login and device id, and
 * reduces the reply to "OK", "ConnectError" or null. Login calls the two-argument form directly
 * before signing in. The no-argument form reuses the static Login fields and can run on a nested
 * AsyncTask while the caller waits.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import ru.ixnelix.mobia.R;

public class SessionmobCloseSession {
    private SQLiteDatabase dataBase;

    private Context context;

    public SessionmobCloseSession(Context context) {
        this.context = context;
    }

    public String sessionmobCloseSession(String login, String pi_imei) {
        String retStr = null;

        // The port is appended to the configured base URI as text before parsing, and path()
        // replaces any path that URI had with the configured session path plus a trailing slash.
        final Uri serverURI =
                Uri.parse(context.getString(R.string.server_uri) + ":" + context.getString(R.string.server_port))
                        .buildUpon()
                        .path(context.getString(R.string.sessionmobclosesession) + "/")
                        .build();
        HttpGet httpget = new HttpGet(serverURI.toString());

        // Login and device id travel as request headers, not as query parameters.
        httpget.addHeader("imei", pi_imei);
        httpget.addHeader("login", login);

        BasicHttpParams httpParameters = new BasicHttpParams();
        // Waits up to 13 seconds to connect and 15 seconds between reads; a timeout surfaces as an
        // IOException and so becomes "ConnectError".
        HttpConnectionParams.setConnectionTimeout(httpParameters, 13000);
        HttpConnectionParams.setSoTimeout(httpParameters, 15000);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpResponse response;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            response = httpClient.execute(httpget);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String tmpString;
                // readLine drops line breaks, so a body of "OK" followed by a newline still equals
                // "OK", while a multi-line body is joined without separators.
                while ((tmpString = reader.readLine()) != null) {
                    stringBuilder.append(tmpString);
                }
            }
        } catch (ClientProtocolException e) {
            retStr = "ConnectError";
            e.printStackTrace();
        } catch (IOException e) {
            retStr = "ConnectError";
            e.printStackTrace();
        }
        String responseString = stringBuilder.toString();
        // Only an exact "OK" or "ConnectError" body is passed on; a non-200 status or any other
        // body leaves null, and after a network exception the result stays "ConnectError" unless
        // the partly read body is exactly "OK".
        if (responseString.equals("OK") || responseString.equals("ConnectError")){
            retStr = responseString;
        }
        return retStr;
    }


    String sessionmobCloseSession(){
        String retStr = "";

        retStr = this.sessionmobCloseSession(Login.pi_login, Login.pi_imei);
        return retStr;
    }


    /**
     * Blocks until the background task ends and returns "" if the wait is interrupted or fails.
     */
    public String runAsyncSessionmobCloseSession() {
        SessionmobCloseSession.TaskSessionmobCloseSession taskSessionmobCloseSession = new SessionmobCloseSession.TaskSessionmobCloseSession();
        String result = "";
        try {
            result = taskSessionmobCloseSession.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    public class TaskSessionmobCloseSession extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";

            try {
                result = sessionmobCloseSession();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {


        }

    }

}
