/*
 * Lazily creates three SQLite helpers and caches them in static fields, one for each database
 * file. Each file name joins the DB_PATH string resource with that database's own name resource.
 * After the first call, a getter returns the cached helper and ignores the Context it is given.
 * None of the helpers creates tables or applies upgrade steps.
 */
package ru.ixnelix.mobia.Core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.ixnelix.mobia.R;

public class Connection {

    /**
     * Static, so every Connection instance shares the same three helpers.
     */
    static DBHelper_db db ;
    static DBHelper_db_to_s db_to_s ;
    static DBHelper_db_fr_s db_fr_s;

    /**
     * The Context is used only when the helper is first built; later calls return the existing
     * object.
     */
    public DBHelper_db_fr_s get_db_fr_s(final Context ct){
        if(db_fr_s==null){
            db_fr_s =  new DBHelper_db_fr_s(ct);
        }
        return  db_fr_s;
    }
    public DBHelper_db get_db(final Context ct){
        if(db==null){
            db =  new DBHelper_db(ct);
        }
        return  db;
    }
    public DBHelper_db_to_s get_db_to_s(final Context ct){
        if(db_to_s==null){
            db_to_s =  new DBHelper_db_to_s(ct);
        }
        return  db_to_s;
    }

    public class DBHelper_db extends SQLiteOpenHelper {

        public DBHelper_db(Context context) {
            // Schema version 2; an upgrade from version 1 reaches an onUpgrade that does nothing,
            // so existing tables stay as they are.
            super(context, context.getString(R.string.DB_PATH)+context.getString(R.string.DB_NAME), null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {


        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        }

        /**
         * Overridden with an empty body and no super call, so close() on this helper leaves the
         * database open.
         */
        @Override
        public synchronized void close() {

        }
    }


    public class DBHelper_db_to_s extends SQLiteOpenHelper  {


        public DBHelper_db_to_s(Context context) {
            super(context, context.getString(R.string.DB_PATH)+context.getString(R.string.DB_NAME_TO_S), null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {



        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        }
    }

    public class DBHelper_db_fr_s extends SQLiteOpenHelper {



        public DBHelper_db_fr_s(Context context) {
            super(context, context.getString(R.string.DB_PATH)+context.getString(R.string.DB_NAME_FR_S), null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {



        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        }
    }

}
