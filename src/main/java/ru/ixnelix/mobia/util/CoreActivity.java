/*
 * Acts as the app's client for its own server. It checks whether a network and the server are
 * reachable, registers the device by exchanging RSA keys, fetches the device's user list and user
 * code, uploads and downloads the local database, and downloads APK or update files. Each server
 * URL is built from the server_uri and server_port string resources plus a per-call path, and most
 * device calls add an MD5 hash of the device ID as the device key. The *_Async methods start a
 * nested AsyncTask and block on get() for its result, while the plain methods do the HTTP work
 * directly and print errors before falling back to false, an empty string or "Error".
 */
package ru.ixnelix.mobia.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ru.ixnelix.mobia.Core.RSAEncryptUtil;
import ru.ixnelix.mobia.R;

/**
 * Although it extends AppCompatActivity, it is built with an explicit Context, and that context
 * serves every resource lookup, system service and progress dialog in the shown methods.
 */
public class CoreActivity extends AppCompatActivity {
    static final int TIMEOUT_MILLISEC = 10000;
    public static final String PUBLIC_KEY_FILE =
            Environment.getExternalStorageDirectory().getAbsoluteFile() + "/public.key";
    /**
     * Holds the dialog last created by pdShow; pdHide dismisses that one and does nothing while
     * the field is still null.
     */
    ProgressDialog pd;
    /**
     * Set by the constructor, and stays null if creating RSAEncryptUtil throws
     * NoSuchAlgorithmException.
     */
    RSAEncryptUtil rsaEncryptUtil = null;
    private Context context = null;

    /**
     * The context is stored first because RSAEncryptUtil is built from it; a
     * NoSuchAlgorithmException is printed rather than failing construction.
     */
    public CoreActivity(Context context) {
        this.context = context;
        try {
            rsaEncryptUtil = new RSAEncryptUtil(this.context);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Short-circuits: the DNS lookup in checkGSM, and its progress dialog, run only when the
     * active network is not Wi-Fi.
     */
    public boolean isNetAvailable() {
        return checkWIFI() || checkGSM();
    }

    /**
     * True only when an active network exists and its type is TYPE_WIFI; mobile or other types,
     * and no connection at all, give false.
     */
    boolean checkWIFI() {
        // Проверяем состояние WiFi-подключения
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            return false;
        } else {
            switch (activeNetInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return true;

                default:
                    return false;
            }
        }

    }

    /**
     * Tests connectivity by resolving a fixed host name in NetTask and waiting for the answer; any
     * non-empty address string counts as connected.
     */
    boolean checkGSM() {
        // Проверяем соединение через разрешение имени хоста
        String str = "";
        try {
            // get() blocks the calling thread until doInBackground returns. NetTask returns ""
            // when resolution fails, so both a failed lookup and a failed wait leave str empty and
            // give false.
            str = new NetTask().execute("www.google.com").get();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The dialog opened by NetTask.onPreExecute may still be showing when the wait fails,
            // so it is dismissed here.
            pdHide();
        }
        return !str.equals("");
    }

    /**
     * Runs ServerTask, which shows the server-check dialog, and blocks until it answers; false if
     * the wait throws.
     */
    public boolean isServerAvailableAsync() {
        Boolean bool = false;
        try {
            bool = new ServerTask().execute().get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bool;
    }

    /**
     * GETs server_uri:server_port/server_eho/ with a 3 s connect and 5 s read timeout, and joins
     * the body lines without separators. True only if that text is exactly "server on" or
     * "authorized server on". A non-200 status, a timeout or another I/O error leaves content
     * empty, which gives false.
     */
    public boolean isServerAvailable() {
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.server_eho) + "/");
        Uri uri = builder.build();

        HttpGet httpGet = new HttpGet(uri.toString());
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        StringBuilder content = new StringBuilder();

        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                String line;
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
                // readLine drops line breaks, so a body "server on\n" still matches, while extra
                // text or several lines joined together do not.
                while ((line = buffer.readLine()) != null) {
                    content.append(line);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (content.toString().equals("server on")) ||
                (content.toString().equals("authorized server on"));

    }


    /**
     * Blocks on DeviceTask and returns its string, or "" if the wait fails; see
     * is_devise_registration for what the values mean.
     */
    public String is_devise_registration_Async() {
        String str = "";
        try {
            str = new DeviceTask().execute().get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * Runs the registration flow off the UI thread. An exception from it is printed, the dialog is
     * dismissed, and "" is returned.
     */
    public class DeviceTask extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... t) {
            String str = "";
            try {
                str = is_devise_registration();
            } catch (Exception ex) {
                ex.printStackTrace();
                pdHide();
            }
            return str;
        }
    }

    /**
     * Checks in a fixed order. A device already registered gives "". A device missing from the
     * temporary list is registered now, and the decrypted reply or "Error" is returned. Otherwise
     * the device is already in the temporary list, and its user code is fetched and returned.
     */
    public String is_devise_registration() throws Exception {
        if (is_device_registration2()) return "";
        if (!is_temp_device_registration())
            return registrationDevice();
        return get_user_code();
    }

    /**
     * Returns null if the task or the wait fails; otherwise it returns the map built by
     * get_devises_users_list.
     */
    public HashMap<String, String> get_devises_users_list_Async() {
        HashMap<String, String> map = null;
        try {
            map = new UserListTask().execute().get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return map;
    }

    public class UserListTask extends AsyncTask<Void, Void, HashMap<String, String>> {
        @Override
        protected HashMap<String, String> doInBackground(Void... t) {
            HashMap<String, String> map = null;
            try {
                map = get_devises_users_list();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return map;
        }
    }

    /**
     * Fetches get_device_users/<hash>, decrypts the whole body with the stored private key, and
     * parses it as ';'-separated entries, each split at '@' into key and value. Example: decrypted
     * text "a@x; b@y" yields {a=x, b=y} once each entry is trimmed. A later duplicate key
     * overwrites an earlier one. On any failure the map built so far is returned, so it may be
     * empty or partly filled.
     */
    public HashMap<String, String> get_devises_users_list() {
        HashMap<String, String> map = new HashMap<String, String>();
        // The MD5 of the device ID identifies the device in every server path and query in this
        // class; the raw ID is sent only in encrypted form, in registrationDevice.
        String piHash = SystemProperties.md5(SystemProperties.getID(context));
        HttpClient httpClient = new DefaultHttpClient();
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.get_device_users));
        Uri uri = builder.build();
        HttpGet httpGet = new HttpGet(uri.toString() + "/" + piHash);
        try {
            //Запрос списка пользователей устройства
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                // The whole body is buffered first because decrypt takes the complete byte array.
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, len);
                }
                byte[] data = baos.toByteArray();
                data = RSAEncryptUtil.decrypt(data, rsaEncryptUtil.restore_private_key_file());
                // Decoded with the platform default charset.
                String strResult = new String(data);
                // split drops trailing empty strings, so a trailing ';' adds no entry; an empty
                // reply still gives one empty entry.
                String[] array = strResult.split(";");
                for (String s : array) {
                    // An entry without '@' makes strings[1] throw ArrayIndexOutOfBoundsException;
                    // the generic catch prints it, and entries already added stay in the map.
                    String[] strings = s.trim().split("@");
                    map.put(strings[0], strings[1]);
                }
                inputStream.close();
                return map;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }


    /**
     * Passes an empty type, so runHttpGet takes its text branch and returns the body from
     * ApkServerPathVersion as one string, or "" on failure.
     */
    public String getVersionApk_Async() {
        String str = "";
        try {
            str = new CheckVersionAsync().execute("", context.getString(R.string.ApkServerPathVersion)).get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * params[0] is the type and params[1] the path appended after the port.
     */
    private class CheckVersionAsync extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            return runHttpGet(params[0], params[1], context);
        }
    }

    /**
     * GETs server_uri:server_port/<url>. With type "file" the body is streamed into ApkFileName in
     * external storage and that file name is returned. With any other type the body lines are
     * joined without separators and returned. A non-200 status, an I/O error or a failure while
     * writing the file returns "".
     */
    private static String runHttpGet(String type, String url, Context context) {
        String str = "";
        HttpClient httpClient = new DefaultHttpClient();
        // The path is joined as text rather than through Uri.Builder.path, so url is used exactly
        // as given, including any query string.
        Uri uri = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port) + "/" + url);

        HttpGet httpGet = new HttpGet(uri.toString());
        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                // compareTo(...) == 0 is an exact, case-sensitive match on "file".
                if (type.compareTo("file") == 0) {
                    try {
                        /* Get the External Storage Directory. */
                        File ExternalStorage = Environment.getExternalStorageDirectory();

                        /* Create a File for the Destination. */
                        File file = new File(ExternalStorage, context.getString(R.string.ApkFileName));

                        final OutputStream output = new FileOutputStream(file);
                        try {
                            try {
                                // Copies in 4 KB chunks so the whole file is never held in memory.
                                final byte[] buffer = new byte[4 * 1024];
                                int read;

                                while ((read = inputStream.read(buffer)) != -1) {
                                    output.write(buffer, 0, read);
                                }

                                output.flush();
                            } finally {
                                output.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Returning from this inner catch still runs the outer finally, so the
                            // input stream is closed before the empty result leaves.
                            return str;
                        }
                    } finally {
                        inputStream.close();
                    }
                    // Reached only after the copy loop finished and both streams were closed.
                    str = context.getString(R.string.ApkFileName);
                } else {
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = buffer.readLine()) != null) {
                        content.append(line);
                    }
                    str = content.toString();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, so the dialog opens before the request
     * and closes after it. isServerAvailable catches its own I/O errors, so the catch here sees
     * only other runtime failures.
     */
    public class ServerTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Any command other than "1" shows the server-check message.
            pdShow("2");
        }

        protected Boolean doInBackground(Void... t) {
            Boolean bool = false;
            try {
                bool = isServerAvailable();
            } catch (Exception ex) {
                ex.printStackTrace();
                pdHide();
            }
            return bool;
        }

        protected void onPostExecute(Boolean result) {
            pdHide();
        }
    }

    /**
     * Takes the same branch as the second and third steps of is_devise_registration, but discards
     * the string and always returns false; exceptions from either call propagate.
     */
    boolean deviceRegistration() throws Exception {
        if (!is_temp_device_registration()) {
            registrationDevice();
        } else
            get_user_code();
        return false;
    }

    /**
     * Registers the device in four steps. It downloads the server's public key from
     * get_open_key/<hash> into KEY_DIR, then creates a new RSA key pair and saves the private
     * half. Next it encrypts the raw device ID with the server key. Last, it POSTs the encrypted
     * ID followed by the new public key to update_temp_devices_stack. The reply is decrypted with
     * the new private key and returned. A non-200 POST or an I/O error gives "Error", while key,
     * encryption and decryption errors are thrown to the caller.
     */
    String registrationDevice() throws Exception {
        String piHash = SystemProperties.md5(SystemProperties.getID(context));
        HttpClient httpClient = new DefaultHttpClient();
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.get_open_key));
        Uri uri = builder.build();
        HttpGet httpGet = new HttpGet(uri.toString() + "/" + piHash);
        /** Создадим путь директорий, если его еще нет */
        File dir = new File(rsaEncryptUtil.KEY_DIR);
        // mkdir creates only the last directory level, so the parent of KEY_DIR must already
        // exist.
        if (dir.exists() == false)
            dir.mkdir();
        /** Файл для открытого ключа сервера. */
        File file = new File(rsaEncryptUtil.KEY_DIR, rsaEncryptUtil.PUBLIC_SERVER_KEY_FILE_NAME);
        // A failed key download is only printed and the flow continues, so restore_public_key_file
        // then reads whatever that file already holds; a non-200 status leaves the file untouched.
        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                OutputStream output = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[4 * 1024];
                    int read = 0;
                    while ((read = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                } finally {
                    // Closing both streams here flushes and releases the key file before
                    // restore_public_key_file reads it below.
                    inputStream.close();
                    output.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The private key is saved before the POST because the reply is decrypted with
        // restore_private_key_file, which reads it back from storage.
        KeyPair keys = RSAEncryptUtil.generateKey();
        /** Сохраним закрытый ключ. */
        rsaEncryptUtil.save_private_key_file(keys.getPrivate());
        String key = rsaEncryptUtil.encrypt(SystemProperties.getID(context), rsaEncryptUtil.restore_public_key_file());
        String publicKey = RSAEncryptUtil.getKeyAsString(keys.getPublic());

        // Body layout: the encrypted-ID bytes, then the public-key bytes, with no separator;
        // id_len in the query marks the split point. Example: a 172-byte encrypted ID and a
        // 392-byte key string give a 564-byte body and id_len=172.
        byte[] b_key = key.getBytes();
        byte[] b_publicKey = publicKey.getBytes();
        byte[] b_result = new byte[b_key.length + b_publicKey.length];
        System.arraycopy(b_key, 0, b_result, 0, b_key.length);
        System.arraycopy(b_publicKey, 0, b_result, b_key.length, b_publicKey.length);
        Uri.Builder builderPost = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builderPost.path(context.getString(R.string.update_temp_devices_stack));
        Uri uriPost = builderPost.build();

        HttpParams httpParameters = new BasicHttpParams();
        // 10 s connect and read timeouts, set on this POST through its own params; the earlier key
        // GET uses the client's defaults.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpPost httpPost = new HttpPost(uriPost.toString()
                + "?pi_hash=" + piHash + "&id_len=" + b_key.length);
        httpPost.setParams(httpParameters);

        ByteArrayEntity byteEntity = new ByteArrayEntity(b_result);
        httpPost.setEntity(byteEntity);

        try {
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, len);
                }
                byte[] data = baos.toByteArray();
                data = rsaEncryptUtil.decrypt(data, rsaEncryptUtil.restore_private_key_file());
                String strResult = new String(data);
                return strResult;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // is_devise_registration returns this "Error" sentinel unchanged to its callers.
        return "Error";
    }

    /**
     * Blocks on upload_database_task; false if the wait fails.
     */
    public boolean upload_databaseAsync() {
        Boolean bool = false;
        try {
            bool = new upload_database_task().execute().get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bool;
    }

    public class upload_database_task extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... t) {
            Boolean bool = false;
            try {
                bool = upload_database();
            } catch (Exception ex) {
                ex.printStackTrace();
                pdHide();
            }
            return bool;
        }
    }

    /**
     * POSTs the raw bytes from ADSHelper.getDatabase to upload_database?pi_hash=<hash> with 10 s
     * timeouts. It succeeds only if the unencrypted reply is exactly "authorized server on"; any
     * other reply, status or I/O error gives false.
     */
    boolean upload_database() {
        String piHash = SystemProperties.md5(SystemProperties.getID(context));
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.upload_database));
        Uri uri = builder.build();

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        byte[] data = new ADSHelper(context).getDatabase();
        HttpPost httpPost = new HttpPost(uri.toString() + "?pi_hash=" + piHash);
        ByteArrayEntity byteEntity = new ByteArrayEntity(data);
        httpPost.setEntity(byteEntity);

        try {
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, len);
                }
                // The body is decoded whole, without readLine, so unlike isServerAvailable a
                // trailing newline keeps the reply from matching.
                data = baos.toByteArray();
                String strResult = new String(data);
                if (strResult.equals("authorized server on")) return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Blocks on download_database_task; false if the wait fails.
     */
    public boolean download_databaseAsync() {
        Boolean bool = false;
        try {
            bool = new download_database_task().execute().get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bool;
    }

    public class download_database_task extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... t) {
            Boolean bool = false;
            try {
                bool = download_database();
            } catch (Exception ex) {
                ex.printStackTrace();
                pdHide();
            }
            return bool;
        }
    }

    /**
     * Deletes the local database first, then GETs download_database?pi_hash=<hash> and writes the
     * body to DB_PATH/DB_NAME, returning true only on status 200. The deletion happens before the
     * request is sent, whatever the request's outcome.
     */
    boolean download_database() {
        String piHash = SystemProperties.md5(SystemProperties.getID(context));
        HttpClient httpClient = new DefaultHttpClient();
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.download_database));
        Uri uri = builder.build();
        HttpGet httpGet = new HttpGet(uri.toString() + "?pi_hash=" + piHash);
        new ADSHelper(context).deleteDatabase();
        File file = new File(context.getString(R.string.DB_PATH), context.getString(R.string.DB_NAME));
        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                OutputStream output = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[4 * 1024];
                    int read = 0;
                    while ((read = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                } finally {
                    inputStream.close();
                    output.close();
                }
            }
            // Reached only when the copy finished, because a copy error jumps to the catch, so
            // true here means the whole body was written.
            return response.getStatusLine().getStatusCode() == 200;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches get_user_code/<hash>, decrypts the whole body with the stored private key and
     * returns it as text. A non-200 status or an I/O error gives "Error", while decryption errors
     * are thrown.
     */
    String get_user_code() throws Exception {
        String piHash = SystemProperties.md5(SystemProperties.getID(context));
        HttpClient httpClient = new DefaultHttpClient();
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.get_user_code));
        Uri uri = builder.build();
        HttpGet httpGet = new HttpGet(uri.toString() + "/" + piHash);

        try {
            //Запрос кода пользователя устройства
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, len);
                }
                byte[] data = baos.toByteArray();
                data = rsaEncryptUtil.decrypt(data, rsaEncryptUtil.restore_private_key_file());
                String strResult = new String(data);
                return strResult;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "Error";
    }

    /**
     * True only when is_device_registration/<hash> answers status 200 with a body that is exactly
     * "1" once line breaks are dropped; any other reply, and any error, counts as not registered.
     */
    boolean is_device_registration2() {
        String piHash = SystemProperties.md5(SystemProperties.getID(context));
        HttpClient httpClient = new DefaultHttpClient();
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.is_device_registration));
        Uri uri = builder.build();

        HttpGet httpGet = new HttpGet(uri.toString() + "/" + piHash);

        try {
            String line;
            StringBuilder content = new StringBuilder();
            //Запрос HTTP-stream сервера.
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
                //Загрузка контента с сервера в строку content.
                while ((line = buffer.readLine()) != null) {
                    content.append(line);
                }
                //Разборка ответа сервера.
                if (content.toString().equals("1")) {
                    return true;
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Repeats the fetch and parse of get_devises_users_list, then stores the map through
     * ADSHelper.setAData instead of returning it. If anything fails before that call, nothing is
     * stored.
     */
    void usersListUpdate() {
        String piHash = SystemProperties.md5(SystemProperties.getID(context));
        HttpClient httpClient = new DefaultHttpClient();
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.get_device_users));
        Uri uri = builder.build();
        HttpGet httpGet = new HttpGet(uri.toString() + "/" + piHash);
        try {
            //Запрос списка пользователей устройства
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, len);
                }
                byte[] data = baos.toByteArray();
                data = rsaEncryptUtil.decrypt(data, rsaEncryptUtil.restore_private_key_file());
                String strResult = new String(data);
                String[] array = strResult.split(";");
                HashMap<String, String> map = new HashMap<String, String>();
                for (String s : array) {
                    String[] strings = s.trim().split("@");
                    map.put(strings[0], strings[1]);
                }
                new ADSHelper(context).setAData(map);
                inputStream.close();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Same protocol as is_device_registration2, against is_temp_device_registration: a body of
     * exactly "1" means the device is already in the server's temporary list.
     */
    boolean is_temp_device_registration() {
        String piHash = SystemProperties.md5(SystemProperties.getID(context));
        HttpClient httpClient = new DefaultHttpClient();
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.is_temp_device_registration));
        Uri uri = builder.build();
        HttpGet httpGet = new HttpGet(uri.toString() + "/" + piHash);

        try {
            String line;
            StringBuilder content = new StringBuilder();
            //Запрос HTTP-stream сервера.
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
                //Загрузка контента с сервера в строку content.
                while ((line = buffer.readLine()) != null) {
                    content.append(line);
                }
                if (content.toString().equals("1")) {
                    return true;
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * "1" selects the network-check message and anything else the server-check message. Each call
     * creates a new dialog and overwrites pd. The dialog is shown from the tasks' onPreExecute,
     * which runs on the UI thread.
     */
    public void pdShow(String command) {
        pd = new ProgressDialog(context);
        pd.setMessage("1".equals(command) ? "Проверка сети..." : "Проверка сервера...");
        pd.show();
    }

    /**
     * Null-checked because the error paths can call it before any dialog was created.
     */
    public void pdHide() {
        if (pd != null) pd.dismiss();
    }

    /**
     * Resolves params[0] to an address string in the background while the network-check dialog is
     * shown; an unresolvable host yields "", which checkGSM reads as no network.
     */
    public class NetTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            InetAddress inetAddress = null;
            try {
                inetAddress = InetAddress.getByName(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                pdHide();
                return "";
            }
            return inetAddress.getHostAddress();
        }

        @Override
        protected void onPreExecute() {
            pdShow("1");
        }

        @Override
        protected void onPostExecute(String result) {
            pdHide();
        }
    }

    /**
     * Returns -1 when there is no active network, otherwise the raw ConnectivityManager type
     * constant. Every switch branch returns the same value, so TYPE_MOBILE, TYPE_WIFI and any
     * other type pass through unchanged.
     */
    protected int getNetWorckState() {//При написании программы использовать эту функцию для получения статуса сети.
// Проверяем состояние сети тут:
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
// Проверка на наличие подключения к интернету
        NetworkInfo netInfo = mConnectivity.getActiveNetworkInfo();
        if (netInfo == null) return -1; // no active network
        int st = netInfo.getType();
        switch (st) {
            case ConnectivityManager.TYPE_MOBILE: {
                return st;
            }
            case ConnectivityManager.TYPE_WIFI: {
                return st;
            }
            default:
                return st;
        }
    }

    protected boolean checkVersionApk() {
        return true;
    }

    /**
     * Collects the keys of the map read back through ADSHelper.getAData, which usersListUpdate
     * fills via setAData.
     */
    List<String> getUsersList() {
        List<String> list = new ArrayList<String>();
        for (String key : new ADSHelper(context).getAData().keySet())
            list.add(key);
        return list;
    }

    private void UpdateApk() {
        File ExternalStorage = Environment.getExternalStorageDirectory();

            /* Create a File for the Destination. */
        File file = new File(ExternalStorage, context.getString(R.string.update_file_name));

        Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        promptInstall.setData(Uri.fromFile(file));

        startActivity(promptInstall);
    }

    /**
     * Requests server_update?ver=<ver> and saves the body as update_file_name in external storage.
     * Small saved files hand control to getResultVerCheck, which sends the same request again and
     * returns its text; larger ones return "OK". A non-200 status or an I/O error returns "".
     */
    public String getUpdateFile() {
        HttpClient httpClient = new DefaultHttpClient();
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.server_update));
        Uri uri = builder.build();
        HttpGet httpGet = new HttpGet(uri.toString() + "?ver=" + context.getString(R.string.ver));
        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                try {
                    /* Get the External Storage Directory. */
                    File ExternalStorage = Environment.getExternalStorageDirectory();

                    /* Create a File for the Destination. */
                    File file = new File(ExternalStorage, context.getString(R.string.update_file_name));

                    final OutputStream output = new FileOutputStream(file);
                    try {
                        final byte[] buffer = new byte[4 * 1024];
                        int read;

                        while ((read = inputStream.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }

                        output.flush();
                    } finally {
                        output.close();
                    }
                    // Маленький файл считается ответом сервера, а не пакетом обновления
                    if (file.exists()) if (file.length() < 10240) {
                        return getResultVerCheck();
                    }
                    return "OK";
                } finally {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Repeats the update request with a 3 s connect and 5 s read timeout and returns the body
     * lines joined without separators. On a non-200 status it returns "", and on an I/O error it
     * returns whatever was read before the error.
     */
    public String getResultVerCheck() {
        context.getApplicationInfo();

        Uri.Builder builder = Uri.parse(context.getString(R.string.server_uri) +
                ":" + context.getString(R.string.server_port)).buildUpon();
        builder.path(context.getString(R.string.server_update));
        Uri uri = builder.build();

        HttpGet httpGet = new HttpGet(uri.toString() + "?ver=" + context.getString(R.string.ver));
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 5000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        StringBuilder content = new StringBuilder();

        try {
            String line;
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = buffer.readLine()) != null) {
                    content.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content.toString();
    }
}
