/*
 * Loads every row of T_JOBS from the main local database and wraps each one in a JobRow.
 */
package ru.ixnelix.mobia.UIData;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.ixnelix.mobia.Core.Connection;
import ru.ixnelix.mobia.common.JobRow;

public class JobsFunctions {
    private SQLiteDatabase dataBase;

    private final Context context;

    public JobsFunctions(Context context) {
        this.context = context;
    }

    public List<JobRow> getJobs() {
        Connection connection = new Connection();
        SQLiteDatabase dataBase = connection.get_db(context).getReadableDatabase();
        Cursor cursor = dataBase.rawQuery(
                "SELECT * FROM T_JOBS",
                null
        );

        List<JobRow> jobObjs = new ArrayList<JobRow>();

        // Each JobRow is built from the cursor at its current row; without ORDER BY the rows come
        // in the order SQLite returns them, and an empty table gives an empty list.
        while (cursor.moveToNext()) {
            JobRow jobObj = new JobRow(cursor);
            jobObjs.add(jobObj);
        }
        cursor.close();

        return jobObjs;
    }

}
