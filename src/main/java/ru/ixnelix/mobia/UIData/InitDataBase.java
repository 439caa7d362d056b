/*
 * Creates the local database named by the DB_NAME string resource when it is missing, through
 * DataBaseHelper.createDBifNotExist.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import ru.ixnelix.mobia.Core.DataBaseHelper;
import ru.ixnelix.mobia.R;

public class InitDataBase {
    private SQLiteDatabase dataBase;

    private final Context context;

    public InitDataBase(Context context) {
        this.context = context;
    }

    public void initDataBase() {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(this.context);

        // An IOException is only printed, so the caller cannot tell whether creation failed.
        try {
            dataBaseHelper.createDBifNotExist(context.getString(R.string.DB_NAME));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
