/*
 * Asks DataBaseHelper, through jobCanSetState_fr_mc_r, whether the job with the given id may
 * change state, and returns that integer unchanged; each call builds a new helper.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;

import ru.ixnelix.mobia.Core.DataBaseHelper;

public class CanJobReady {
    private Context context;

    public CanJobReady(Context context) {
        this.context = context;
    }


    public int canJobReady(long idJob){
        int retInt = 0;
        DataBaseHelper dataBaseHelper = new DataBaseHelper(this.context);

        retInt = dataBaseHelper.jobCanSetState_fr_mc_r(idJob);
        return retInt;
    }
}
