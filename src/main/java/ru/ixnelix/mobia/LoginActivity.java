/*
 * Runs the app's login screen. On creation it sets the current version string, initialises the
 * local database and shows the version. It wires the enter button only when the server or user
 * check passes. A login click copies the typed login and password into the shared Global fields,
 * requires a non-empty password and hands off to Progress.checkRegistry. The version check sends
 * an HTTP request from a background AsyncTask and stores the reply in Global.VersionServer. It
 * then compares the reply's leading number with Global.VersionCurrent and posts a notification
 * when the server's number is higher.
 */
package ru.ixnelix.mobia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import ru.ixnelix.mobia.Core.DataBaseHelper;
import ru.ixnelix.mobia.UIData.GetServer;
import ru.ixnelix.mobia.UIData.GetUser;
import ru.ixnelix.mobia.UIData.InitDataBase;
import ru.ixnelix.mobia.util.CoreActivity;
import ru.ixnelix.mobia.util.Global;
import ru.ixnelix.mobia.util.MyUtils;
import ru.ixnelix.mobia.util.Progress;

/**
 * A login screen that offers login via login/password.
 */
public class LoginActivity extends Activity {

    Context mContext;
    DataBaseHelper mydb;
    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo:1", "foo@example.com:hello", "bar@example.com:world"
    };
    // UI references.
    public static TextView tvVersion;
    private EditText mPassView;
    private EditText mloginView;
    private Button mButton;
    /**
     * Assigned in onPostExecute just before showNotification, which calls it directly; it stays
     * null until a higher server version has been seen.
     */
    private NotificationManager nm;
    /**
     * A fixed id, so each new version notification replaces the previous one instead of adding
     * another.
     */
    private final int NOTIFICATION_ID = 255;
    CoreActivity coreActivity;

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        // Created first because OnCheckVersion later asks it whether the server is reachable.
        coreActivity = new CoreActivity(this);
        mContext = this;
//Версия приложения
        tvVersion = (TextView) findViewById(R.id.tvVersion);

        mPassView = (EditText) findViewById(R.id.password);
        mloginView = (EditText) findViewById(R.id.login);
        mButton = (Button) findViewById(R.id.btnEnter);
        // The first two characters of this string, trimmed, give the major number 2 that
        // CheckVersionAsync compares with the server reply.
        Global.VersionCurrent = "2 / 2.0";
//Добавляем таблицы и пишем данные
        final InitDataBase iniDataBase = new InitDataBase(mContext);
        iniDataBase.initDataBase();
        MyUtils.bindTvVersion(tvVersion, mContext);


//Проверяем регистрацию (есть ли user и server если нет и нет сети,что ничего не сможем сделать)
        GetUser getUser = new GetUser(mContext);
        String UserName = getUser.getUser();
        GetServer getServer = new GetServer(mContext);
        boolean returnval = getServer.getServer();

        // The button gets a listener only when getServer returns true or the UserName comparison
        // holds; otherwise a toast says registration is required and tapping the button does
        // nothing.
        if (returnval || UserName != "") {
            mButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onLoginClick(v);
                }
            });
        } else {
            Toast.makeText(this,
                    "Требуется регистрация в системе. Автономная работа не возможна", Toast.LENGTH_SHORT).show();
        }

    }

    private void copyBase() {
    }

    private AsyncTask CopyBaseAsync;

    public void OnCheckVersion(View view) {
        // The availability result is kept in the field and decides whether the version request
        // starts at all.
        isServerAvailable = coreActivity.isServerAvailableAsync();
        if (isServerAvailable) {
            LoginActivity.CheckVersionAsync task = new LoginActivity.CheckVersionAsync();
            // The empty string and the version path resource go unchanged to MyUtils.runHttpGet in
            // doInBackground.
            task.execute("", getString(R.string.ApkServerPathVersion));
        } else {
            Toast.makeText(getApplicationContext(), MyUtils.fromHtml("Нет связи или сервер не доступен. Автономный режим."), Toast.LENGTH_LONG).show();
        }
    }
    boolean isNetAvailable = false;
    boolean isServerAvailable = false;

    /**
     * The reply travels from doInBackground, which runs off the UI thread, to onPostExecute, which
     * runs on the UI thread and may show toasts or the notification.
     */
    private class CheckVersionAsync extends AsyncTask<String, Void, String> {
        private Timer mTimer;
        private MyTimerTask mMyTimerTask;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Stored globally so showNotification can put the server version into its text.
            Global.VersionServer = result;
            // An empty reply is treated as no connection.
            if (Global.VersionServer.compareTo("") == 0) {
                Toast.makeText(getApplicationContext(), "Нет связи или сервер не доступен. Автономный режим.", Toast.LENGTH_LONG).show();
            } else if (Global.VersionServer.compareTo(Global.VersionCurrent) != 0)
//Сравниваем версии major.minor сервера и локальной, версия строкой числом нельзя проверить.
            {
                // Only the first two characters are parsed, so both strings need a number there:
                // "2 / 2.0" gives "2 ", trimmed to 2, and a reply of "3 / 3.0" gives 3, so 2 < 3
                // posts the notification.
                int VersionServerNum = Integer.parseInt(Global.VersionServer.substring(0, 2).trim());
                int VersionCurrentNum = Integer.parseInt(Global.VersionCurrent.substring(0, 2).trim());
                // An equal or lower server major number, such as "2 / 2.1" against "2 / 2.0", ends
                // in the up-to-date toast even though the full strings differ.
                if (VersionCurrentNum < VersionServerNum) {
                    // The manager must be fetched here because showNotification uses it without
                    // fetching it.
                    nm = (NotificationManager)
                            getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    showNotification();
                } else {
                    Toast.makeText(getApplicationContext(),
                            MyUtils.fromHtml(
                                    "Текущая версия приложения самая новая.<br />" +
                                            "Обновление не требуется."),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        MyUtils.fromHtml(
                                "Текущая версия приложения актуальна.<br />" +
                                        "Обновление не требуется."),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            String param1 = strings[0];
            String param2 = strings[1];
            // Whatever runHttpGet returns becomes the result handed to onPostExecute.
            String resultServer = MyUtils.runHttpGet(param1, param2, getApplicationContext());

            return resultServer;
        }
//Timer task
        class MyTimerTask extends TimerTask {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }
    }

    private boolean isLoginValid(String login) {
        //TODO: Replace this with your own logic
        return true;
    }

    private boolean isPasswordValid(String password) {
        //TODO: Replace this with your own logic
        return true;
    }

    /**
     * Same hand-off as onLoginClick, but without the password check.
     */
    public void onLoginClick2(View view) {
        Global.pass = mPassView.getText().toString();
        Global.login = mloginView.getText().toString();
        Progress progress = new Progress();
        progress.inipd(mContext);
        progress.checkRegistry();
    }

    /**
     * Both fields are copied into Global before validation, so the shared values change even when
     * the login is cancelled.
     */
    public void onLoginClick(View view) {
        Global.pass = mPassView.getText().toString();
        Global.login = mloginView.getText().toString();

        View focusView = null;
        boolean cancel = false;

        // Only the password is checked, and isPasswordValid returns true for any input, so an
        // empty password is the one case that cancels; the login field is not checked.
        if (TextUtils.isEmpty(Global.pass)) {
            mPassView.setError(getString(R.string.err_pass_is_required));
            focusView = mPassView;
            cancel = true;
        } else if (!isPasswordValid(Global.pass)) {
            mPassView.setError(getString(R.string.error_invalid_password));
            focusView = mPassView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // A new Progress is built for each click and initialised with this context before
            // checkRegistry runs.
            Progress progress = new Progress();
            progress.inipd(mContext);
            progress.checkRegistry();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity hides the keyboard of the focused view; returning
        // true marks the event as consumed.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        return true;
    }

    public void onGetEnterClick(View view) {

    }

    private void showNotification() {
        String channelId = "version";
        // Notification channels exist only from Android O; creating one whose id already exists
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(channelId, "Обновления", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Auto-cancel removes the notification once it is tapped; this builder sets no tap action.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Доступна новая версия приложения")
                .setContentText("Версия на сервере: " + Global.VersionServer)
                .setAutoCancel(true)
                .build();
        nm.notify(NOTIFICATION_ID, notification);
    }
}
