/*
 * Keeps a map of user names to passwords in one SQLite table, inside a database file located by
 * the static DB_PATH and DB_NAME. getAData reads the map back, and setAData replaces the whole
 * table with a given map. aDataExist, deleteDatabase and getDatabase work on the same file, and
 * each first checks it with fileExist. DB_PATH and DB_NAME must be set before the helper is built
 * or any method runs, since both the file path and the helper's database name come from them. Each
 * read or write opens the database, keeps the handle in sqLiteDatabase and closes it before
 * returning.
 */
package ru.ixnelix.mobia.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class ADSHelper extends SQLiteOpenHelper implements BaseColumns{

    private static final String ADS_TABLE = "ads_table";
    public static final String ADS_TABLE$ID = _ID;
    public static final String ADS_TABLE$USER_NAME = "user_name";
    public static final String ADS_TABLE$USER_PASS = "user_pass";

    private static final String ADS_TABLE_DROP_SCRIPT =
            "DROP TABLE IF EXISTS " + ADS_TABLE;

    private static final String ADS_TABLE_CREATE_SCRIPT =
            "create table " + ADS_TABLE + " ("
            + ADS_TABLE$ID + " integer primary key autoincrement, "
            + ADS_TABLE$USER_NAME + " text not null, " + ADS_TABLE$USER_PASS + " text not null)";

    /**
     * Raising this number makes onUpgrade drop and rebuild the table, so every stored pair is
     * lost.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Both start empty. fileExist joins DB_PATH and DB_NAME with no separator, so DB_PATH must end
     * with one.
     */
    static String DB_NAME = "";
    static String DB_PATH = "";
    private SQLiteDatabase sqLiteDatabase;

    public ADSHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
    }
    ADSHelper(Context context){
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    static boolean fileExist() {
        String fileName = DB_PATH + DB_NAME;
        File dbFile = new File(fileName);
        boolean out = dbFile.exists();
        return out;
    }

    public boolean deleteDatabase() {
        boolean out = false;
        if (fileExist()){
            String fileName = DB_PATH + DB_NAME;
            File dbFile = new File(fileName);
            out = SQLiteDatabase.deleteDatabase(dbFile);
        }
        return out;
    }

    /**
     * Returns the raw bytes of the database file, or an empty array when the file is absent. Open
     * and read errors are printed, and the array is then returned as it stands.
     */
    public byte[] getDatabase(){
        if (fileExist()) {
            File dbFile = new File(DB_PATH + DB_NAME);
            byte[] mybytearray = new byte[(int) dbFile.length()];
            try {
                FileInputStream fis = new FileInputStream(dbFile);
                BufferedInputStream bis = new BufferedInputStream(fis);
                bis.read(mybytearray, 0, mybytearray.length);
                bis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return mybytearray;
        } else {
            return new byte[0];
        }
    }

    public HashMap<String, String> getAData() {
        HashMap<String, String> data = new HashMap<>();
        // Returning before getWritableDatabase keeps a missing file from being created just to be
        // read.
        if (!fileExist()) {
            return data;
        }
        try {
            sqLiteDatabase = getWritableDatabase();
            // Checking sqlite_master first means a database without ads_table yields an empty map
            // rather than a query error.
            boolean isTable = false;
            Cursor cursor = sqLiteDatabase.rawQuery
                    ("SELECT name FROM sqlite_master WHERE type='table' AND name='" + ADS_TABLE + "'", null);
            while (cursor.moveToNext()) {
                isTable = true;
            }
            cursor.close();
            if (isTable) {
                cursor = sqLiteDatabase.rawQuery("SELECT " +
                        ADS_TABLE$ID + ", " + ADS_TABLE$USER_NAME + ", " + ADS_TABLE$USER_PASS +
                        " FROM " + ADS_TABLE, null);
                // Names are the map keys, so when two rows share a name the later row's password
                // wins.
                while (cursor.moveToNext()) {
                    data.put(cursor.getString(cursor.getColumnIndex(ADS_TABLE$USER_NAME)),
                            cursor.getString(cursor.getColumnIndex(ADS_TABLE$USER_PASS)));
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            // On an SQLite error, the pairs read so far are returned, after closing the handle if
            // it was opened.
            if (sqLiteDatabase != null) sqLiteDatabase.close();
            return data;
        }
        sqLiteDatabase.close();
        return data;
    }

    public  void setAData(HashMap<String, String> data) {
        // Dropping and recreating the table first makes this call a full replace. Afterwards the
        // table holds exactly the entries of data, and an empty map leaves it empty.
        sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.execSQL(ADS_TABLE_DROP_SCRIPT);
        onCreate(sqLiteDatabase);

        for (String key : data.keySet()) {
            ContentValues contentValue = new ContentValues();
            contentValue.put(ADS_TABLE$USER_NAME, key);
            contentValue.put(ADS_TABLE$USER_PASS, data.get(key));
            sqLiteDatabase.insert(ADS_TABLE, null, contentValue);
        }
        sqLiteDatabase.close();
    }

    /**
     * True only when getAData returns at least one pair, so a missing file, a missing table or an
     * empty table all give false.
     */
    public boolean aDataExist() {
        HashMap<String, String> data = getAData();
        return data.size() != 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ADS_TABLE_CREATE_SCRIPT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(ADS_TABLE_DROP_SCRIPT);
        db.execSQL(ADS_TABLE_CREATE_SCRIPT);
    }
}
