/*
 * Uploads jobs that are ready to send. It gathers them from the local database, copies them into
 * an outgoing database, sends that to the server with Login.pi_login and Login.pi_imei, and then
 * updates their state.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.ixnelix.mobia.Core.DataBaseHelper;
import ru.ixnelix.mobia.common.JobRow;

public class SendDataToServ {
    private Context context;

    public SendDataToServ(Context mContext) {
        this.context = mContext;
    }

    /**
     * Returns 1 on full success, 2 when only the state update fails, 3 when the server reply is
     * not "0", and 4 when copying the jobs fails, matching the codes GetDataFromServ uses.
     */
    public int sendDataToServ(){
        int intRet = 0;
        boolean ok = true;

        DataBaseHelper dataBaseHelper = new DataBaseHelper(this.context);

        List<JobRow> reseptMsg = dataBaseHelper.jobsGetInState_fr_mc_r();
        ok = dataBaseHelper.insJobsInDbToS(reseptMsg);

        if (ok){
            if (dataBaseHelper.sendDataBaseToServer(Login.pi_login, Login.pi_imei).equals("0") ){
                if (dataBaseHelper.jobSetState_fr_m_c()){
                    intRet = 1;
                }else {
                    intRet = 2;
                }
            }else{
                intRet =  3;
            }
        }else{
            intRet =  4;
        }

        return intRet;
    }

    public class TaskSendDataToServ extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer intRet = null;

            try {
                intRet = sendDataToServ();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return intRet;
        }

        @Override
        protected void onPostExecute(Integer result) {


        }

    }
    /**
     * Waits for the background task; null comes back if the wait is interrupted or sendDataToServ
     * threw, because the task catches and prints every exception.
     */
    public Integer runAsyncSendDataToServ(){
        SendDataToServ.TaskSendDataToServ taskSendDataToServ = new SendDataToServ.TaskSendDataToServ();
        Integer result = null;
        try {
            result = taskSendDataToServ.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }


}
