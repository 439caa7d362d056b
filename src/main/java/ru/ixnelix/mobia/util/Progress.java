/*
 * Runs a multi-stage server sync on a background thread and shows its progress in a
 * ProgressDialog. `inipd` must be called first, from a thread with a Looper: it builds the dialog,
 * its cancel listeners and the Handler that `checkRegistry`'s worker posts status codes to. The
 * worker calls login, then `GetDataFromServ`, then `SendDataToServ`, and stops at the first
 * failure, which the Handler reports with a toast or an alert. The dialog listeners set the shared
 * `Cancel` flag and the worker checks it between stages. Success sets `Global.isSynhroBase` and
 * opens `MainActivity`.
 */
package ru.ixnelix.mobia.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import ru.ixnelix.mobia.MainActivity;
import ru.ixnelix.mobia.UIData.GetDataFromServ;
import ru.ixnelix.mobia.UIData.Login;
import ru.ixnelix.mobia.UIData.SendDataToServ;

public class Progress  {
    Context mContext;
    ProgressDialog pd;
    Handler h;
    Thread thread;
    Runnable MainProc;
    String is_devise_registration = "";
    /**
     * Written by the worker before it sends STATUS_NOLOGIN_REGISTRATION, so the Handler can read
     * it when building the alert text.
     */
    String stringLogin;
    String login;
    String pass;

    Login mlogin;
    GetDataFromServ dataFromServ;
    SendDataToServ dataToServ;
    /**
     * Written on the UI thread and polled by the worker between stages; a stage already in
     * progress still runs to the end. Nothing in this class resets it to false, so one cancel ends
     * every later run of this instance.
     */
    Boolean Cancel = false;

    final String TAG = "myLogs";

    /**
     * Codes sent as `msg.what`; 0 to 3 are progress stages, and 12, 14 and 15 are failures that
     * hide the dialog.
     */
    final int STATUS_START = 0;
    final int STATUS_LOGIN = 1;
    final int STATUS_UPLOAD_DB = 2;
    final int STATUS_DOWNLOAD_DB = 3;
    final int STATUS_NOLOGIN_REGISTRATION = 12;
    final int STATUS_NOUPLOAD_DB = 14;
    final int STATUS_NODOWNLOAD_DB = 15;
    final int STATUS_END = 16;

    public void inipd(Context mContext) {
        this.mContext = mContext;
        pd = new ProgressDialog(this.mContext);
        pd.setTitle("Синхронизация");
        pd.setMessage("Подключение...");

        // Same effect as the back-key cancel below, except that this one dismisses the dialog
        // instead of hiding it.
        pd.setButton (DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Cancel = true;
                pd.dismiss();
                Log.i(TAG, "onCancel");
                Toast.makeText(mContext, "Синхронизация прервана. Автономный режим.", Toast.LENGTH_SHORT).show();
                }
        });

        // A touch outside the dialog cannot cancel it, but the back key still reaches the
        // OnCancelListener.
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pd.hide();
                Cancel = true;
                Log.i(TAG, "onCancel");
                Toast.makeText(mContext, "Синхронизация прервана. Автономный режим.", Toast.LENGTH_SHORT).show();
            }
        });

        // The no-argument Handler binds to the Looper of the thread that called `inipd`, so every
        // dialog, toast and activity change below runs on that thread and never on the worker.
        h = new Handler() {
            public void handleMessage(android.os.Message msg) {
                String diag = "";
                switch (msg.what) {
                case STATUS_START:
                    // Cleared at the start so a success flag from an earlier run does not remain
                    // set while this run is in progress.
                    Global.isSynhroBase = false;
                    pd.setMessage(MyUtils.fromHtml("Подключение...<br/>Пауза 2 сек для теста 'отмена' при быстром соединении"));
                    pd.show();
                    break;
                case STATUS_LOGIN:
                    pd.setMessage("Проверка регистрации...");
                    Global.koddevice = "";
                    break;
                case STATUS_UPLOAD_DB:
                    pd.setMessage("Передача БД...");
                    break;
                case STATUS_DOWNLOAD_DB:
                    pd.setMessage("Получение БД...");
                    break;
                case STATUS_NOLOGIN_REGISTRATION:
                    pd.hide();
                    // STATUS_NOLOGIN_REGISTRATION is the only case that sets `diag`; the alert
                    // shows the login result text, e.g. a server error string, after the fixed
                    // message.
                    diag = "Логин и/или пароль не подходит<br/><br/>" + stringLogin;
                    break;
                case STATUS_NOUPLOAD_DB:
                    pd.hide();
                    Toast.makeText(mContext, "Ошибка выгрузки БД. Автономный режим.", Toast.LENGTH_SHORT).show();
                    break;
                case STATUS_NODOWNLOAD_DB:
                    pd.hide();
                    Toast.makeText(mContext, "Ошибка загрузки БД. Автономный режим.", Toast.LENGTH_SHORT).show();
                    break;
                // STATUS_END is the only path that sets the flag back to true.
                case STATUS_END:
                    Toast.makeText(mContext, "Все проверки пройдены успешно. БД обновлена. Можно продолжить работу.", Toast.LENGTH_SHORT).show();
                    Global.isSynhroBase = true;
                    pd.hide();
                    Intent intent = new Intent(mContext, MainActivity.class);
                    mContext.startActivity(intent);
                    break;
                }
                if (!diag.equals("")) {ShowDiag("", diag);}
            }
        };
    }

    /**
     * An empty title leaves the alert untitled, and the message is parsed as HTML so `<br/>` gives
     * line breaks.
     */
    private void ShowDiag(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (!title.equals("")) builder.setTitle(title);
        builder.setMessage(MyUtils.fromHtml(message));

        builder.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Reads the credentials from Global when called and creates fresh helper objects; each call
     * starts a new worker thread.
     */
    public void checkRegistry() {
        login = Global.login;
        pass = Global.pass;

        mlogin = new Login(mContext);
        dataFromServ = new GetDataFromServ(mContext);
        dataToServ  = new SendDataToServ(mContext);

        MainProc = new Runnable() {
            @Override
            public void run() {
                h.sendEmptyMessage(STATUS_START);
                Log.i(TAG, "Start");
                try {
                    // The two-second pause gives a window to press cancel before any network call.
                    // An interrupt is only printed, and the worker carries on.
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (Cancel) return;
                h.sendEmptyMessage(STATUS_LOGIN);

                Log.i(TAG, "3");
                // Blocks the worker until login finishes. Only the exact string "OK" continues, so
                // null or any other text ends the run with the alert.
                stringLogin = mlogin.runAsyncLogin(login, pass);  //return Вид авторизации или ошибка
                if (!"OK".equals(stringLogin)) {
                    h.sendEmptyMessage(STATUS_NOLOGIN_REGISTRATION);
                    return;
                } else {
                    if (Cancel) return;
                    h.sendEmptyMessage(STATUS_UPLOAD_DB);
                    Log.i(TAG, "5");
                    // A result of 4 fails the run; any other value, e.g. 0 or 3, goes on to the
                    // next stage.
                    int res = dataFromServ.runAsyncGetDataFromServ(-1).intValue(); //Синхронизация базы
                    if (res == 4) {
                        h.sendEmptyMessage(STATUS_NOUPLOAD_DB);
                        return;
                    } else {
                        if (Cancel) return;
                        h.sendEmptyMessage(STATUS_DOWNLOAD_DB);
                        Log.i(TAG, "6");
                        int res2 = dataToServ.runAsyncSendDataToServ().intValue();
                        // Values above 2 fail, e.g. 3 fails and 2 passes.
                        if (res2 > 2) {
                            h.sendEmptyMessage(STATUS_NODOWNLOAD_DB);
                            return;
                        }
                        if (Cancel) return;
                        h.sendEmptyMessage(STATUS_END);
                    }
                }
        }};
        thread = new Thread(MainProc);
        thread.start();
    }

}
