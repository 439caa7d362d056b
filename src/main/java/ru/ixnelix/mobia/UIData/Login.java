/*
 * Signs a user in and reports the outcome as a string. Each attempt first asks the server to close
 * any open session for this login and device id. It then either sets up crypto keys and authorizes
 * on the server, or, when the server is unreachable, checks the password hash against the stored
 * local user. On success the static pi_login and ServerConnect.pi_pass_hash are set, and pi_imei
 * is set on every attempt; GetDataFromServ, SendDataToServ and SessionmobCloseSession read these
 * statics. The nested AsyncTasks run either login form in the background while the run methods
 * wait for the answer.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

import ru.ixnelix.mobia.Core.ServerConnect;
import ru.ixnelix.mobia.Core.md5_hash;
import ru.ixnelix.mobia.util.Global;
import ru.ixnelix.mobia.util.SystemProperties;

public class Login {
    private SQLiteDatabase dataBase;

    private Context context;
    public static String pi_login;
    public static String pi_imei;

    public Login(Context context) {
        this.context = context;
    }


    /**
     * Possible results are "OK", "LoginError", "RegError", "ConnectError", the fixed string for an
     * AUTH reply, or null when the session close answered neither "OK" nor "ConnectError".
     */
    String login(String pi_login, String pi_password) {
        String ret = null;
        String passwordHash = null;
        this.pi_imei = SystemProperties.getID(this.context);
        SessionmobCloseSession sessionmobCloseSession = new SessionmobCloseSession(this.context);
        ServerConnect serverConnect = new ServerConnect(this.context);
        GetUser getUser = new GetUser(this.context);
        passwordHash = md5_hash.get_hash(pi_password);
        String Login_user = "";
        ServerConnect.getServPubKeyResultEnum getServPubKeyResultEnum = null;

        String sessionResult = sessionmobCloseSession.sessionmobCloseSession(pi_login, this.pi_imei);
        if ("OK".equals(sessionResult)) {

            boolean serverAvailable = serverConnect.isServerAvailable();
            Login_user = getUser.getUser();

            if (serverAvailable) {

                int nIter;
                // Key setup is retried only on CONNECT_ERROR, at most three times; if all three
                // fail, ret keeps "ConnectError", none of the branches below match, and that
                // string is returned.
                for (nIter = 0; nIter < 3; nIter++) {
                    getServPubKeyResultEnum = serverConnect.setCryptoKeys(pi_login, this.pi_imei);
                    if (getServPubKeyResultEnum != ServerConnect.getServPubKeyResultEnum.CONNECT_ERROR) break;
                    else ret = "ConnectError";
                }
                if (getServPubKeyResultEnum == ServerConnect.getServPubKeyResultEnum.NOT_AUTH){
                    if (serverConnect.serverAuthorization(pi_login, passwordHash, this.pi_imei)) {

                        // An empty stored login means there is no local user yet, so the
                        // server-approved credentials are inserted rather than updated.
                        if (!Login_user.equals("")) {

                            serverConnect.updateUser(pi_login, passwordHash);
                            ret = "OK";
                        } else {

                            serverConnect.insertUser(pi_login, passwordHash);
                            ret = "OK";
                        }
                        ServerConnect.pi_pass_hash = passwordHash;
                        this.pi_login = pi_login;
                    } else {
                        ret = "LoginError";
                    }
                }
                else if (getServPubKeyResultEnum == ServerConnect.getServPubKeyResultEnum.LOGIN_ERROR)
                {
                    ret = "LoginError";
                }
                else if (getServPubKeyResultEnum == ServerConnect.getServPubKeyResultEnum.AUTH)
                {
                    // An AUTH reply returns this fixed string instead of "OK" and, unlike the
                    // NOT_AUTH path, stores neither pi_login nor the password hash.
                    ret = "{D2DC0468-E2F3-48AC-AB3E-D93016D13964}";
                }



            } else {

                // With the server unreachable, login is possible only against an already stored
                // user; a device with none gets "RegError".
                if (!Login_user.equals("")) {

                    if (serverConnect.localLogin(pi_login, passwordHash)) {
                        ServerConnect.pi_pass_hash = passwordHash;
                        this.pi_login = pi_login;
                        ret = "OK";
                    } else {
                        ret = "LoginError";
                    }
                } else {
                    ret = "RegError";
                }

            }
        } else if ("ConnectError".equals(sessionResult)) {
            ret = "ConnectError";
        }

        return ret;
    }

    /**
     * Logs in again with the static pi_login and Global.pass as the password, so it depends on an
     * earlier login having set pi_login.
     */
    String login(){
        String ret = "";
        String pi_login = this.pi_login;
        String pi_pin = Global.pass;
        ret = this.login(pi_login, pi_pin);
        return ret;
    }

    /**
     * Runs the two-argument login on a background AsyncTask and blocks until it ends; an interrupt
     * or execution error leaves "", while a null from login comes through as null.
     */
    public String runAsyncLogin(String pi_login, String pi_password) {
        Login.TaskLogin taskLogin = new Login.TaskLogin();
        String result = "";
        try {
            result = taskLogin.execute(pi_login, pi_password).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;

    }

    public String runAsyncLogin() {
        Login.TaskLogin2 taskLogin2 = new Login.TaskLogin2();
        String result = "";
        try {
            result = taskLogin2.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;

    }
    public class TaskLogin2 extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";

            try {
                result = login();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {


        }

    }

    public class TaskLogin extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {
                result = login(params[0],params[1]);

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
