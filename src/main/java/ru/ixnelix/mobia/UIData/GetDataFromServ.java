/*
 * Downloads server data for one job into a second local database opened through get_db_fr_s, then
 * sends the string from insDataToCentralDBfrDbFrS back with a receipt confirmation, updates job
 * states, and reduces the outcome to a numeric code. The nested AsyncTask runs the same sequence
 * in the background while the run method waits for it. Every server call sends Login.pi_login and
 * Login.pi_imei, so a login must have set them first.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

import ru.ixnelix.mobia.Core.Connection;
import ru.ixnelix.mobia.Core.DataBaseHelper;

public class GetDataFromServ {

    private Context context;

    public GetDataFromServ(Context context) {
        this.context = context;
    }

    public class TaskGetDataFromServ extends
            AsyncTask<Long, Void, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Long... params) {
            Integer retVal = null;

            try {
                retVal = getDataFromServ(params[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return retVal;

        }

        @Override
        protected void onPostExecute(Integer result) {


        }

    }

    /**
     * Returns 1 when every step succeeds, 2 when only the final state change fails, 3 when the
     * confirmation reply is anything but "0", and 4 when the download fails; the id is read from
     * T_THIS even when the download failed.
     */
    public int  getDataFromServ(long idJob){
        long id_mobMsgOut = 0;
        String strToCDb = "";
        int intRet = 0;
        boolean ok = true;

        DataBaseHelper dataBaseHelper = new DataBaseHelper(this.context);

        ok = dataBaseHelper.getDataBaseFromServer(Login.pi_login, Login.pi_imei, idJob);

        Connection connection = new Connection();
        SQLiteDatabase dataBase = connection.get_db_fr_s(this.context).getWritableDatabase();
        Cursor cursor = dataBase.rawQuery(
                String.format(
                        "SELECT VALUE FROM T_THIS WHERE NAME = '%s'",
                        "id_mobmsgout"
                        ),
                null
        );
        // With no id_mobmsgout row the id stays 0, and that 0 is what gets confirmed and passed to
        // the state change.
        if (cursor.getCount() != 0){
            cursor.moveToNext();
            id_mobMsgOut = cursor.getLong(cursor.getColumnIndex("VALUE"));
        }

        cursor.close();

        if (ok){
            strToCDb = dataBaseHelper.insDataToCentralDBfrDbFrS();
            if (dataBaseHelper.reseptConf(id_mobMsgOut, Login.pi_login, Login.pi_imei, strToCDb).equals("0") ){
                    if (dataBaseHelper.jobsSetInState_to_m_c(id_mobMsgOut)){
                        intRet = 1;
                    }else {
                        intRet = 2;
                    }
            }else{
                intRet = 3;
            }
        }else{
            intRet = 4;
        }

        dataBase.close();

        return intRet;
    }

    /**
     * Blocks until the background task ends; returns null if the wait is interrupted or
     * getDataFromServ threw, because the task catches and prints every exception.
     */
    public Integer runAsyncGetDataFromServ(long idJob) {
        GetDataFromServ.TaskGetDataFromServ taskGetDataFromServ = new GetDataFromServ.TaskGetDataFromServ();
        Integer result = null;
        try {
            result = taskGetDataFromServ.execute(idJob).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;

    }
}
