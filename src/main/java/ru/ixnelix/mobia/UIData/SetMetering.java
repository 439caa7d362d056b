/*
 * Stores a meter reading for a job, made of a tariff name, a raw byte value, a device and a
 * comment, by passing it to DataBaseHelper.setMetering and returning that call's success flag.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.ixnelix.mobia.Core.DataBaseHelper;

public class SetMetering {
private SQLiteDatabase dataBase;
    private Context context;

    public SetMetering(Context context) {
        this.context = context;
    }

    public boolean setMetering(long idJob, String tarifName, byte[] value, String device, String comment){
        DataBaseHelper dataBaseHelper = new DataBaseHelper(this.context);
        boolean retVal = false;
        retVal = dataBaseHelper.setMetering(idJob, tarifName, value, device, comment);
        return  retVal;
    }
}
