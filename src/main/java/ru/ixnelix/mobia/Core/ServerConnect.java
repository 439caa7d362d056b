/*
 * Connects the app to its server over HTTP and to a local SQLite user table. Each server call
 * builds its address from string resources (server URI, port and a per-call path), blocks until a
 * response arrives, and reads the body as text. setCryptoKeys must run before serverAuthorization:
 * it sends a freshly generated RSA public key and stores the server's public key in serverKey,
 * which encryptText needs to encrypt the password. The AsyncTask classes and the blocking helpers
 * checkGSM and runAsyncIsServerAvailable move DNS and HTTP work onto a background thread and wait
 * for the result.
 */
package ru.ixnelix.mobia.Core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ru.ixnelix.mobia.R;

public class ServerConnect {

    /**
     * Text forms of the key pair generated by setCryptoKeys, plus the server's public key it
     * receives; encryptText reads serverKey.
     */
    byte[]              mobPubKey;
    byte[]              mobPriKey;
    byte[]              serverKey;

    private Context     context;

    public static String  pi_pass_hash;

    public ServerConnect(Context context) {
        this.context = context;
    }

    //поток проверки интернета
    public boolean checkGSM() {
        String result = "";
        try {
            // The host is resolved on a background thread, but get() blocks the caller until it
            // finishes; any failure leaves result empty, so the method returns false.
            result =  new TaskCheckGSM().execute("www.google.com").get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return !result.equals("");
    }

    //метод проверки доступности сервера
    public boolean isServerAvailable() {

        // Joins the server URI and port resources with a colon, then replaces the path with the
        // availability path plus a trailing slash.
        Uri uri = Uri.parse(context.getString(R.string.server_uri)+":"+context.getString(R.string.server_port))
                .buildUpon().path(context.getString(R.string.serveravailable)+"/").build();

        HttpUriRequest request = new HttpGet(uri.toString());

        HttpParams httpParameters = new BasicHttpParams();
        // Waits up to 13 s to connect and 15 s between reads; a timeout surfaces as an IOException
        // and yields false.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 13000);
        HttpConnectionParams.setSoTimeout(httpParameters, 15000);
        HttpClient client = new DefaultHttpClient(httpParameters);

        StringBuilder content = new StringBuilder();

        try {
            HttpResponse response = client.execute(request);
            // A status other than 200 leaves content empty, which fails both comparisons below.
            if(response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                // readLine drops line breaks, so a body of "server on" followed by a newline still
                // matches exactly.
                while ((line = rd.readLine()) != null) {
                    content.append(line);
                }

            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String status = content.toString();
        if(status.equals("server on") || status.equals("authorized server on")) return true;
        else return false;
    }

    //класс потока для проверки доступности сервера
    public class TaskIsServerAvailable extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                result = isServerAvailable();
            }catch(Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    //класс потока получения публичного ключа сервера
    public class TaskGetServPubKey extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                result = isServerAvailable();
            }catch(Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }

    }

    //поток для авторизации на сервисе
    public class TaskServerAuthorization extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                result = isServerAvailable();
            }catch(Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    //метод авторизации на сервисе
    public Boolean serverAuthorization(String mail, String password, String imei)
    {
        Uri uri = Uri.parse(context.getString(R.string.server_uri)+":"+context.getString(R.string.server_port))
                .buildUpon().path(context.getString(R.string.serverauthorization)+"/").build();

        // Needs serverKey from an earlier setCryptoKeys call; without it encryptText returns null
        // and the method returns false before any request is made.
        String encode_pass = encryptText(password);
        if (encode_pass == null) return false;

        HttpClient client = new DefaultHttpClient();
        HttpResponse response;

        byte[] pass = encode_pass.getBytes();

        HttpPost post = new HttpPost(uri.toString());
        post.addHeader("imei",imei);
        post.addHeader("login",mail);
        post.addHeader("password","content");
        // The request body is the bytes of the encrypted password string returned by encryptText.
        post.setEntity(new ByteArrayEntity(pass));

        try {
            response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                // Copies the whole body in 1024-byte chunks until read returns -1 at end of
                // stream.
                while ((len = inputStream.read(buffer,0,buffer.length)) != -1) {
                   byteArrayOutputStream.write(buffer,0,len);
                }
                byte[] chankStr = byteArrayOutputStream.toByteArray();
                String str = new String(chankStr);
                // Only the exact body "Auth" returns true; "Wrong password", any other text, a
                // non-200 status or an I/O error all end in false.
                if (str.equals("Auth")) {
                    return true;
                }
                else if (str.equals("Wrong password"))
                {
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //метод установки публичных ключей
    public getServPubKeyResultEnum setCryptoKeys(String mail, String imei) {

        Uri uri = Uri.parse(context.getString(R.string.server_uri)+":"+context.getString(R.string.server_port))
                .buildUpon().path(context.getString(R.string.setcryptokeys)+"/").build();

        try {
            // A new key pair is generated on every call and replaces the previously stored one.
            KeyPair kp = RSAEncryptUtil.generateKey();
            mobPubKey = RSAEncryptUtil.getKeyAsString(kp.getPublic()).getBytes();
            mobPriKey = RSAEncryptUtil.getKeyAsString(kp.getPrivate()).getBytes();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        HttpPost post = new HttpPost(uri.toString());
        StringBuilder content = new StringBuilder();

        post.addHeader("imei",imei);
        post.addHeader("login",mail);
        post.addHeader("mob_pub_key","content");
        // The request body is the mobile public key text.
        post.setEntity(new ByteArrayEntity(mobPubKey));

        HttpParams httpParameters = new BasicHttpParams();
        // Allows up to 230 s to connect and 250 s between reads, far longer than the availability
        // check.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 230000);
        HttpConnectionParams.setSoTimeout(httpParameters, 250000);
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpResponse response;

        try {
            response = client.execute(post);
            if(response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                while ((line = rd.readLine()) != null) {
                    content.append(line);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return getServPubKeyResultEnum.CONNECT_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return getServPubKeyResultEnum.CONNECT_ERROR;
        }

        // An empty body, which includes any non-200 status, is read from headers: session=auth
        // gives AUTH, otherwise identification=fail gives LOGIN_ERROR, otherwise CONNECT_ERROR.
        if (content.toString().equals("")) {
            if (response.getFirstHeader("session") != null) {
                if (response.getFirstHeader("session").getValue().equals("auth")) {
                    return getServPubKeyResultEnum.AUTH;
                }
            }
            if (response.getFirstHeader("identification") != null) {
                if (response.getFirstHeader("identification").getValue().equals("fail")) {
                    return getServPubKeyResultEnum.LOGIN_ERROR;
                }
            }
            return getServPubKeyResultEnum.CONNECT_ERROR;
        }

        // A non-empty body is taken as the server's public key; it is stored for encryptText, and
        // the result is NOT_AUTH.
        serverKey = content.toString().getBytes();
        return getServPubKeyResultEnum.NOT_AUTH;

    }

    //метод шифрования данных
    public String encryptText(String data) {
        String cript_data=null;
        try {
           // A null serverKey makes new String throw; that and any key parsing or encryption error
           // are caught, so a null return means failure.
           String sKey = new String(serverKey);
           cript_data = RSAEncryptUtil.encrypt(data, RSAEncryptUtil.getPublicKeyFromString(sKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cript_data;
    }

    //класс потока для проверки интернета
    public class TaskCheckGSM extends AsyncTask<String,Integer,String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... host) {
            try {
                    // Only the first argument is resolved; a resolved address is non-empty text,
                    // so checkGSM treats any result other than an empty string as connected.
                    InetAddress inetAddress = InetAddress.getByName(host[0]);
                    return inetAddress.getHostAddress();
            }catch(Exception ex) {
                ex.printStackTrace();
                return "";
            }

        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    //локальная авторизация
    public boolean localLogin(String mail, String pass_hash)
    {
        Connection connection = new Connection();
        SQLiteDatabase db_read = connection.get_db(this.context).getWritableDatabase();
        // Values are bound as parameters rather than spliced into the SQL; String.valueOf turns a
        // null argument into the text "null".
        Cursor c =db_read.rawQuery("SELECT * FROM T_USER WHERE LOGIN=? AND PASS_HASH=?",
                new String[]{String.valueOf(mail), String.valueOf(pass_hash)});
        Boolean res=false;
        // Any number of matching rows above zero counts as a successful login.
        if (c.getCount()!=0) res=true;
        c.close();
        return res;
    }

    //добавление пользователя в локальную базу
    public boolean insertUser(String mail, String pass_hash)
    {
        Connection connection = new Connection();
        SQLiteDatabase db_write = connection.get_db(this.context).getWritableDatabase();
        // Returns true unconditionally; a SQL error propagates as an exception instead of
        // producing false.
        db_write.execSQL("INSERT INTO T_USER(LOGIN,PASS_HASH) VALUES (?,?)",
                new Object[]{String.valueOf(mail), String.valueOf(pass_hash)});
        db_write.close();
        return true;
    }

    //обновление пароля пользователя в локальной базе
    public boolean updateUser(String mail, String pass_hash)
    {
        Connection connection = new Connection();
        SQLiteDatabase db_write = connection.get_db(this.context).getWritableDatabase();
        // Updates every row with this login; when none matches, nothing changes and true is still
        // returned.
        db_write.execSQL("UPDATE T_USER SET PASS_HASH=? WHERE LOGIN=?",
                new Object[]{String.valueOf(pass_hash), String.valueOf(mail)});
        db_write.close();
        return true;
    }

    //enum возможных результатов полученния публичного ключа сервера
    public enum getServPubKeyResultEnum {
        LOGIN_ERROR,
        AUTH,
        NOT_AUTH,
        CONNECT_ERROR

    }



    //метод проверки доступности сервера
    @SuppressWarnings({"all"})
    public boolean runAsyncIsServerAvailable() {
        boolean result = false;
        TaskIsServerAvailable tmp = new TaskIsServerAvailable();
        try {
            // execute().get() blocks the calling thread until the task finishes; interruption or a
            // task failure leaves result false.
            result = tmp.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return result;
    }




}
