/*
 * Moves the job with the given id to a new state through DataBaseHelper.jobSetState_fr_mc_r and
 * returns its success flag; CanJobReady asks the matching jobCanSetState_fr_mc_r question for the
 * same id.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.ixnelix.mobia.Core.DataBaseHelper;

public class JobReady {
    private SQLiteDatabase dataBase;
    private Context context;

    public JobReady(Context context) {
        this.context = context;
    }


    public boolean jobReady(long idJob){
        boolean retBool = false;
        DataBaseHelper dataBaseHelper = new DataBaseHelper(this.context);
        retBool = dataBaseHelper.jobSetState_fr_mc_r(idJob);
        return retBool;
    }
}
