/*
 * Reads the stored user login from T_USER in the main local database.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.ixnelix.mobia.Core.Connection;

public class GetUser {
    private SQLiteDatabase dataBase;

    private final Context context;

    public GetUser(Context context) {
        this.context = context;
    }

    public String getUser() {
        Connection connection = new Connection();
        SQLiteDatabase dataBase = connection.get_db(
                context).getReadableDatabase();

        String Login = "";
        Cursor cursor = dataBase.rawQuery(
                "SELECT LOGIN FROM T_USER",
                null
        );
        // Each row overwrites the previous value, so with several rows the last one wins, and an
        // empty table yields "", which Login treats as no registered user.
        while (cursor.moveToNext()) {
            Login = cursor.getString(cursor.getColumnIndex("LOGIN"));
        }
        cursor.close();
        return Login;
    }

}
