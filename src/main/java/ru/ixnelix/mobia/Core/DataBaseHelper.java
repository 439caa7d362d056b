/*
 * Manages the app's SQLite job databases and their exchange with a server: it installs a template
 * database from the app assets, downloads an inbound database over HTTP, merges its T_JOBS rows
 * into the local database, and uploads an outbound database file. A job's progress is kept as a
 * chain of timestamp columns from TO_F_R through TO_H_C, ending in END_VALID or END_INVALID, and
 * both getTopState and the SQL filters treat the last filled column before the first empty one as
 * the job's state. Job-table work mostly creates a fresh Connection per call, opens a database
 * through it, does one piece of work and closes it, instead of keeping one handle open. Merge
 * mismatches and failed confirmations are written to T_JOBS_ERROR and T_SERV_OUT_MSG, so those
 * tables must be created first by createNewDataBase or the two createTable methods. Queries that
 * use this helper's own database rely on the copied template for their schema, because onCreate
 * and onUpgrade are empty.
 */
package ru.ixnelix.mobia.Core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import ru.ixnelix.mobia.R;
import ru.ixnelix.mobia.common.DateSqlite;
import ru.ixnelix.mobia.common.JobRow;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String LOG = "DatabaseHelper";

    
    /**
     * Returns the Context given to the constructor, which the helper uses for every string
     * resource, path and asset lookup.
     */
    public Context DataBaseHelperGET (){
    	return context;
    }
    
    private SQLiteDatabase dataBase; 
    private final Context context;
	// Constructor
	public DataBaseHelper(Context context) {
		// The helper's own database is named by the DB_NAME_TEMPLATE resource at schema version 2.
		// Because onCreate and onUpgrade do nothing, its tables must already exist in the file,
		// normally put there by copying the asset of the same name.
		super(context, context.getString(R.string.DB_NAME_TEMPLATE), null, 2);
		this.context = context;
	}

	/**
	 * Rebuilds dbName from scratch. An existing file that opens is deleted first, so
	 * createDBifNotExist then finds nothing and copies the asset template. A file that exists but
	 * will not open is not deleted, but the copy's FileOutputStream truncates and overwrites it.
	 * The two error tables are created afterwards through a separate helper instance.
	 */
	public void createNewDataBase(String dbName) {
		boolean dbExist = false;

		// A second helper instance is used for the existence check and the table creation; both
		// use only the shared context, so the result is the same as calling them on this instance.
		DataBaseHelper utility = new DataBaseHelper(context);
		dbExist = utility.checkDataBase(dbName);
		// Delete database file if exists.
		if (dbExist) {
			File db_file = new File(context.getString(R.string.DB_PATH)
					+ dbName);
			SQLiteDatabase.deleteDatabase(db_file);
		}
		try {
			this.createDBifNotExist(dbName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// These run after the copy so the CREATE TABLE IF NOT EXISTS statements apply to the fresh
		// template file rather than to a file that is about to be replaced.
		utility.createTableTServOutMsg();
		utility.createTableTJobsError();

	}

	/**
	 * Copies the asset template to dbName only when checkDataBase cannot open the target. A copy
	 * failure is rethrown as an Error, not as IOException, so callers that catch IOException will
	 * not intercept it.
	 */
	public void createDBifNotExist(String dbName) throws IOException {

		boolean dbExist = checkDataBase(dbName);

		if (dbExist) {
			return;
		} else {
			try {
				copyDataBase(dbName);
				Log.e("DBinfo", "База скопирована!");
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}
	  
	/**
	 * Tests for a usable database by opening DB_PATH + dbName read-only and closing it at once. It
	 * returns false both when the file is missing and when it exists but SQLite rejects it,
	 * because both cases raise SQLiteException.
	 */
	private boolean checkDataBase(String dbName) {


		 String DB_FULLPATH = context.getString(R.string.DB_PATH)+dbName; 
	    	SQLiteDatabase checkDB = null;
	     
	    	try{    		 
	    		checkDB = SQLiteDatabase.openDatabase(DB_FULLPATH , null,
	    		                              	  SQLiteDatabase.OPEN_READONLY);
	    	}catch(SQLiteException e){
	    	  Log.e("DBerr", "Базу не открыть. Удалена. Будем копировать.  "+context.getString(R.string.DB_PATH)+dbName + " - "+ e.getMessage());
		    	  checkDB = null;
	    	}
     
	    	if(checkDB != null){
	    		checkDB.close();
	    	}
     
	    	return checkDB != null;
	    }
     
	/**
	 * Streams the asset named by DB_NAME_TEMPLATE into DB_PATH + dbName in 1024-byte chunks. The
	 * asset name is fixed, so every target database starts as a byte copy of the same template
	 * whatever dbName is.
	 */
	private void copyDataBase(String dbName) throws IOException {
		 Log.i("Database", "New database is being copied to device!");
		 byte[] buffer = new byte[1024];
		 OutputStream myOutput = null;
		 int length;
		// Open your local db asset as input stream
		InputStream myInput = null;
		try {
			myInput = context.getAssets().open(context.getString(R.string.DB_NAME_TEMPLATE));
	 
		// create a directory if it is not exists
			File directory = new File(context.getString(R.string.DB_PATH));
			// The directory must exist before the FileOutputStream is opened, or opening the
			// target file throws FileNotFoundException.
			directory.mkdirs();
	 
		// Open the empty db as the output stream
			myOutput = new FileOutputStream(context.getString(R.string.DB_PATH)+dbName);
	 
		// transfer bytes from the input file to the output file
			while((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}

		// Close the streams

			myOutput.close();
			myOutput.flush();
			myInput.close();
			Log.i("Database","New database has been copied to device!");
		} catch (IOException e) {
			e.printStackTrace();
			// The exception is logged and rethrown, so createDBifNotExist still sees the failure
			// and turns it into an Error.
			throw e;
		}

    }
	/**
	 * Opens the database read-only and closes it straight away, so the only effect is an
	 * SQLException (SQLiteException is a subclass) when the file cannot be opened.
	 */
	public void openDataBase(String dbName) throws SQLException
	 {
    	//Open the database
		String myPath = context.getString(R.string.DB_PATH)+dbName;
		SQLiteDatabase.openDatabase(myPath , null,
		                              	  SQLiteDatabase.OPEN_READONLY).close();
    	
    }
	
	/**
	 * Prepares a fresh outbound database (DB_NAME_TO_S), removes the previous inbound file
	 * (DB_NAME_FR_S), then downloads the inbound database with a GET that carries imei, login and
	 * num_days headers. It returns true only when the body was written to the file and the
	 * response has a new_jobs header whose value is "null" or "content"; a non-200 status leaves
	 * fos null and gives false.
	 */
	public boolean getDataBaseFromServer(String Login, String imei,long num_days) {
		boolean fileloaded = true;
		boolean result = false;

		DataBaseHelper utility = new DataBaseHelper(context);
		// createNewDataBase already creates both error tables; the two calls after it use IF NOT
		// EXISTS and change nothing in that case.
		utility.createNewDataBase(context.getString(R.string.DB_NAME_TO_S));
		utility.createTableTJobsError();
		utility.createTableTServOutMsg();

		File to_f = new File(context.getString(R.string.DB_PATH)+ context.getString(R.string.DB_NAME_FR_S));
		
		// The old inbound file is deleted only if it opens as a database. A file that does not
		// open is left in place and is overwritten by the FileOutputStream when a 200 response
		// arrives.
		if(checkDataBase(context.getString(R.string.DB_NAME_FR_S)))
			{	to_f = new File(context.getString(R.string.DB_PATH)+ context.getString(R.string.DB_NAME_FR_S));
				SQLiteDatabase.deleteDatabase(to_f);}

		// The URL is server_uri + ":" + server_port with the path replaced by the
		// getdatabasefromserver resource plus a trailing slash; each of the three HTTP methods
		// builds its URL this way.
		Uri builtUri = Uri.parse(context.getString(R.string.server_uri) + ":" + context.getString(R.string.server_port))
				.buildUpon().path(context.getString(R.string.getdatabasefromserver) + "/")
				.build();
		HttpGet httpget = new HttpGet(builtUri.toString());
		httpget.addHeader("imei", imei);
		httpget.addHeader("login", Login);
		httpget.addHeader("num_days", Long.toString(num_days));
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = null;
		FileOutputStream fos = null;

		try {

			response = httpclient.execute(httpget);

			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream instream = response.getEntity().getContent();
				
                fos = new FileOutputStream(to_f);

                byte[] data = new byte[4096];  
                int nread = 0;  

                // Copies the response body to the inbound file in 4096-byte blocks until read
                // returns -1, so the whole body ends up on disk before the header check below.
                while((nread = instream.read(data)) != -1) {  
                		fos.write(data, 0, nread);
                }  
                   
                fos.close();  
                fos.flush();
                instream.close();
                
			}
		} catch (IOException e) {
			e.printStackTrace();
			fileloaded = false;
		}

		// fos being non-null shows the status was 200 and the body was written; fileloaded being
		// false means an IOException stopped the request or the copy.
		if (fileloaded && fos != null && response.getFirstHeader("new_jobs")!=null)
		 {	if(response.getFirstHeader("new_jobs").getValue().equals("null")
			|| response.getFirstHeader("new_jobs").getValue().equals("content"))
			 result = true;
			
		 }

		return result;
	}
	
	/**
	 * Merges every T_JOBS row of the inbound database into the local one. A job already present
	 * once locally gets its timestamp columns updated, but only if CheckStateOfJob accepts it;
	 * otherwise a state_error is logged and its ID goes to the reject list. A job not present
	 * locally is inserted whole. Jobs found more than once locally are neither updated nor
	 * inserted. The method returns the reject list as "(id,id,...)", or "()" when nothing was
	 * rejected.
	 */
	public String insDataToCentralDBfrDbFrS() {

		// Both lists are built as SQL IN lists: a comma is added only when the text no longer ends
		// with "(", so IDs 5 and 7 give "(5,7" before the closing ")" is added.
		String whereInReject = "(";
		String whereIn = "(";
		int count_jobs_outputfile = 0;
		int count_jobs_inputfile = 0;
		JobRow jtmp = null;
		Connection tmpconn = new Connection();
		SQLiteDatabase db_fr_s = tmpconn.get_db_fr_s(context).getReadableDatabase();
		SQLiteDatabase db = tmpconn.get_db(context).getWritableDatabase();
		
		Cursor c_fr_s = db_fr_s.rawQuery("SELECT ID, DTC, NUMPP, ID_AUTHOR, ID_EXECUTOR, ID_USER, ADDR_CODE_LATIT, ADDR_CODE_LONGIT, " +
				"ADDR_NAME, ROOM, TO_F_R, TO_F_W, TO_F_C, TO_M_W, TO_M_C, FR_MC_R, FR_M_C, TO_H_W, TO_H_C, END_VALID, "
				+ "END_INVALID, ID_JOBS_METERING_TYPE, ID_USER_JOBS_METERING_TYPE, ID_JOBS_ADDR_EXT, "
				+ "ID_USER_JOBS_ADDR_EXT, ID_JOBS_STATE_EXT, ID_USER_JOBS_STATE_EXT, METERING, PHOTO, DT_PHOTO, GPS_POINT FROM T_JOBS"
				, null);
		count_jobs_outputfile = c_fr_s.getCount();
		List<JobRow> joblist = new ArrayList<JobRow>();
		while (c_fr_s.moveToNext()) {

			jtmp = new JobRow(c_fr_s);
			ContentValues initialValues = null;
			// countRows reads the local database through its own Connection, so 0 means the job is
			// new and 1 means it can be updated.
			int countjobs = countRows(jtmp.ID);
			if (countjobs == 1) {
				if (CheckStateOfJob(jtmp.ID)) {
					if (!whereIn.endsWith("("))
						whereIn += ",";
					initialValues = new ContentValues();
					if (jtmp.TO_F_R != null) {
						initialValues.put("TO_F_R", jtmp.TO_F_R.toString());
					}
					if (jtmp.TO_F_W != null) {
						initialValues.put("TO_F_W", jtmp.TO_F_W.toString());
					}
					if (jtmp.TO_F_C != null) {
						initialValues.put("TO_F_C", jtmp.TO_F_C.toString());
					}
					if (jtmp.TO_M_W != null) {
						initialValues.put("TO_M_W", jtmp.TO_M_W.toString());
					}
					if (jtmp.TO_M_C != null) {
						initialValues.put("TO_M_C", jtmp.TO_M_C.toString());
					}
					if (jtmp.FR_MC_R != null)
						initialValues.put("FR_MC_R", jtmp.FR_MC_R.toString());
					if (jtmp.FR_M_C != null) {
						initialValues.put("FR_M_C", jtmp.FR_M_C.toString());
					}
					if (jtmp.TO_H_W != null) {
						initialValues.put("TO_H_W", jtmp.TO_H_W.toString());
					}
					if (jtmp.TO_H_C != null) {
						initialValues.put("TO_H_C", jtmp.TO_H_C.toString());
					}
					if (jtmp.END_VALID != null)
						initialValues.put("END_VALID", jtmp.END_VALID.toString());
					if (jtmp.END_INVALID != null)
						initialValues.put("END_INVALID",jtmp.END_INVALID.toString());

					// Only non-null inbound timestamps go into the ContentValues, so an update
					// never clears a timestamp already stored locally.
					db.update("T_JOBS", initialValues, "ID="+ jtmp.ID, null);

					whereIn += Long.toString(jtmp.ID);
				} else {
					if (!whereInReject.endsWith("("))
						whereInReject += ",";
					// Each rejected job is logged on its own with error type 1, which becomes the
					// text "state_error".
					insInTJobsError(Long.toString(jtmp.ID), 1);// запись в базу расхождения
															// статусов заявок
					whereInReject += Long.toString(jtmp.ID);
				}

			} else if (countjobs == 0) {
				if (!whereIn.endsWith("("))
					whereIn += ",";
				initialValues = new ContentValues();
				initialValues.put("ID", jtmp.ID);
				// DTC is turned into text without a null check, so every inbound row must have a
				// DTC value.
				initialValues.put("DTC", jtmp.DTC.toString());
				initialValues.put("NUMPP", jtmp.NUMPP);
				initialValues.put("ID_AUTHOR", jtmp.ID_AUTHOR);
				initialValues.put("ID_EXECUTOR", jtmp.ID_EXECUTOR);
				initialValues.put("ID_USER", jtmp.ID_USER);
				initialValues.put("ADDR_CODE_LATIT", jtmp.ADDR_CODE_LATIT);
				initialValues.put("ADDR_CODE_LONGIT", jtmp.ADDR_CODE_LONGIT);
				initialValues.put("ADDR_NAME", jtmp.ADDR_NAME);
				initialValues.put("ROOM", jtmp.ROOM);
				if (jtmp.TO_F_R != null) {
					initialValues.put("TO_F_R", jtmp.TO_F_R.toString());
				}
				if (jtmp.TO_F_W != null) {
					initialValues.put("TO_F_W", jtmp.TO_F_W.toString());
				}
				if (jtmp.TO_F_C != null) {
					initialValues.put("TO_F_C", jtmp.TO_F_C.toString());
				}
				if (jtmp.TO_M_W != null) {
					initialValues.put("TO_M_W", jtmp.TO_M_W.toString());
				}
				if (jtmp.TO_M_C != null) {
					initialValues.put("TO_M_C", jtmp.TO_M_C.toString());
				}
				// For a new job, the columns from FR_MC_R onward are copied only when the inbound
				// row is already finished (END_VALID or END_INVALID set); otherwise the inserted
				// row keeps at most TO_F_R to TO_M_C.
				if (jtmp.END_VALID != null
						|| jtmp.END_INVALID != null) {
					if (jtmp.FR_MC_R != null)
						initialValues.put("FR_MC_R", jtmp.FR_MC_R.toString());
					if (jtmp.FR_M_C != null) {
						initialValues.put("FR_M_C", jtmp.FR_M_C.toString());
					}
					if (jtmp.TO_H_W != null) {
						initialValues.put("TO_H_W", jtmp.TO_H_W.toString());
					}
					if (jtmp.TO_H_C != null) {
						initialValues.put("TO_H_C", jtmp.TO_H_C.toString());
					}
					if (jtmp.END_VALID != null)
						initialValues.put("END_VALID", jtmp.END_VALID.toString());
					if (jtmp.END_INVALID != null)
						initialValues.put("END_INVALID",
								jtmp.END_INVALID.toString());
				}

				initialValues.put("ID_JOBS_METERING_TYPE",
						jtmp.ID_JOBS_METERING_TYPE);
				initialValues.put("ID_USER_JOBS_METERING_TYPE",
						jtmp.ID_USER_JOBS_METERING_TYPE);
				initialValues.put("ID_JOBS_ADDR_EXT", jtmp.ID_JOBS_ADDR_EXT);
				initialValues.put("ID_USER_JOBS_ADDR_EXT",
						jtmp.ID_USER_JOBS_ADDR_EXT);
				initialValues.put("ID_JOBS_STATE_EXT", jtmp.ID_JOBS_STATE_EXT);
				initialValues.put("ID_USER_JOBS_STATE_EXT",
						jtmp.ID_USER_JOBS_STATE_EXT);
				initialValues.put("METERING", jtmp.METERING);
				initialValues.put("PHOTO", jtmp.PHOTO);
				initialValues.put("DT_PHOTO", jtmp.DT_PHOTO);
				initialValues.put("GPS_POINT", jtmp.GPS_POINT);

				db.insert("T_JOBS", null, initialValues);
				whereIn += Long.toString(jtmp.ID);
			}

			joblist.add(jtmp);
		}
		whereInReject = whereInReject + ")";

		// Counts the inbound rows whose IDs were accepted (updated or inserted). If this differs
		// from the total inbound count, some rows were rejected or skipped, and the reject list is
		// logged once more as a "count_error". For example, 10 inbound rows with 8 accepted give 8
		// versus 10.
		Cursor c_check = db_fr_s.rawQuery(String.format("SELECT ID FROM T_JOBS WHERE ID IN %s",whereIn + ")"), null);
		count_jobs_inputfile = c_check.getCount();
		if(count_jobs_outputfile!=count_jobs_inputfile)insInTJobsError(whereInReject, 2);// запись в базу несовпадения количества заявок
		c_check.close();
		
		db.close();
		db_fr_s.close();
		c_fr_s.close();
		return whereInReject;
	}

	/**
	 * Returns how many local T_JOBS rows have the given ID; the caller reads 0 as a new job and 1
	 * as an existing one.
	 */
	private int countRows(long ID_JOB) {

		Connection tmpconn = new Connection();
		SQLiteDatabase db = tmpconn.get_db(context).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT ID FROM T_JOBS WHERE ID = "
				+ Long.toString(ID_JOB), null);
		int countjobs = c.getCount();
		c.close();
		return countjobs;
	}

	/**
	 * Accepts an update only if the local job's top state is FR_M_C and the inbound job's top
	 * state is END_VALID or END_INVALID. For example, local FR_M_C with inbound END_VALID gives
	 * true, and local TO_H_W gives false whatever the inbound state is. Despite their names,
	 * topstate_to holds the inbound state and topstate_from holds the local state.
	 */
	private boolean CheckStateOfJob(long ID_JOB) {
		boolean result = false;
		String topstate_to = null;
		String topstate_from = null;
		JobRow jtmp = null;
		Connection tmpconn = new Connection();
		SQLiteDatabase db_fr_s = tmpconn.get_db_fr_s(context).getReadableDatabase();
		SQLiteDatabase db = tmpconn.get_db(context).getWritableDatabase();

		Cursor c_to = db_fr_s.rawQuery("SELECT * FROM T_JOBS WHERE ID = "
				+ Long.toString(ID_JOB), null);

		List<JobRow> joblist_to = new ArrayList<JobRow>();
		while (c_to.moveToNext()) {
			jtmp = new JobRow(c_to);
			topstate_to = getTopState(jtmp);
			joblist_to.add(jtmp);
		}

		c_to.close();
		Cursor c_from = db.rawQuery("SELECT * FROM T_JOBS WHERE ID = "
				+ Long.toString(ID_JOB), null);

		List<JobRow> joblist_from = new ArrayList<JobRow>();
		while (c_from.moveToNext()) {
			jtmp = new JobRow(c_from);
			topstate_from = getTopState(jtmp);
			joblist_from.add(jtmp);
		}

		c_from.close();

		// topstate_from is checked for null because the local row may be missing or may have no
		// TO_F_R; topstate_to needs no check since the constant is what calls equals.
		if (topstate_from != null
				&& topstate_from.equals("FR_M_C")
				&& ("END_VALID".equals(topstate_to) || "END_INVALID"
						.equals(topstate_to)))
			result = true;

		return result;

	}

	/**
	 * Walks the timestamp chain in order and returns the name of the last filled column before the
	 * first empty one, or null when TO_F_R is empty. For example, TO_F_R to TO_M_W set with TO_M_C
	 * null gives "TO_M_W". After TO_H_C, END_VALID wins over END_INVALID when both are set.
	 * Columns after the first gap are never looked at.
	 */
	private String getTopState(JobRow jtmp) {
		String result = null;
		if (jtmp.TO_F_R != null) {
			if (jtmp.TO_F_W == null)
				result = "TO_F_R";
			else {
				if (jtmp.TO_F_C == null)
					result = "TO_F_W";
				else {
					if (jtmp.TO_M_W == null)
						result = "TO_F_C";
					else {
						if (jtmp.TO_M_C == null)
							result = "TO_M_W";
						else {
							if (jtmp.FR_MC_R == null)
								result = "TO_M_C";
							else {
								if (jtmp.FR_M_C == null)
									result = "FR_MC_R";
								else {
									if (jtmp.TO_H_W == null)
										result = "FR_M_C";
									else {
										if (jtmp.TO_H_C == null)
											result = "TO_H_W";
										else {
											if (jtmp.END_VALID == null
													&& jtmp.END_INVALID == null)
												result = "TO_H_C";
											else {
												if (jtmp.END_VALID != null)
													result = "END_VALID";
												else {
													if (jtmp.END_INVALID != null)
														result = "END_INVALID";
												}
											}
										}
									}

								}

							}

						}

					}

				}

			}
		}

		return result;
	}

	/**
	 * Creates the error log table in the database returned by get_db_to_s; IDS holds one job ID or
	 * a bracketed list, and ERROR_TYPE holds the error kind.
	 */
	public void createTableTJobsError(){
		Connection tmpconn = new Connection();
		SQLiteDatabase db_to_s = tmpconn.get_db_to_s(context).getWritableDatabase();
		
		db_to_s.execSQL("CREATE TABLE IF NOT EXISTS 'T_JOBS_ERROR' ('IDS' TEXT, 'ERROR_TYPE' TEXT);");

		db_to_s.close();		
	}
	
	/**
	 * Maps 1 to "state_error" and 2 to "count_error". Any other code leaves ERROR_TYPE null, which
	 * String.format writes as the text "null". The values are placed inside single quotes, so the
	 * ID list is stored as plain text.
	 */
	private void insInTJobsError(String whereInReject, int TypeError ) {
		Connection tmpconn = new Connection();
		SQLiteDatabase db_to_s = tmpconn.get_db_to_s(context).getWritableDatabase();

		String ERROR_TYPE = null;
		switch (TypeError)
		{
		case 1: ERROR_TYPE = "state_error";
		break;
		case 2: ERROR_TYPE = "count_error";
		break;
		}
				
		db_to_s.execSQL(String.format("INSERT INTO 'T_JOBS_ERROR' VALUES ('%s','%s')",
				whereInReject, ERROR_TYPE));
		db_to_s.close();		
	}
		
	/**
	 * Sends a confirmation POST whose headers are imei, login and the message ID, and whose body
	 * is path_mob_msg encoded in the platform's default charset. It returns "0" when the body is
	 * exactly "ok" and the result header is "ok", "1" when the state header is "error", and
	 * otherwise the body text itself, which may be empty. Whenever the outcome is not "0", the
	 * message ID is recorded in T_SERV_OUT_MSG.
	 */
	public String reseptConf(long id_mob_msg_out, String Login, String imei,String path_mob_msg){
	
		Uri builtUri = Uri.parse(context.getString(R.string.server_uri) + ":" + context.getString(R.string.server_port))
				.buildUpon().path(context.getString(R.string.reseptconf) + "/")
				.build();
		
		HttpPost httppost = new HttpPost(builtUri.toString());
		
		httppost.addHeader("imei", imei);
		httppost.addHeader("login", Login);
		httppost.addHeader("id_mobmsgout", Long.toString(id_mob_msg_out));
		  byte[] bytes = path_mob_msg.getBytes();
		httppost.setEntity(new ByteArrayEntity(bytes));
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		// Connection timeout is 130 s and socket read timeout is 150 s; the other HTTP calls use
		// the client defaults.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 130000);
		HttpConnectionParams.setSoTimeout(httpParameters, 150000);
        
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpResponse response = null;
		StringBuilder builder = new StringBuilder();
		String result_response = null;
		
		try {
				
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
			      InputStream instream = response.getEntity().getContent();
						      
	                BufferedReader in = new BufferedReader(new InputStreamReader(instream));
	                String line;
	                // readLine removes line breaks, so a body of "o", newline, "k" would join to
	                // "ok" and still count as success.
	                while((line = in.readLine()) !=null){
	                	builder.append(line);
	                    }
			}
						 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		result_response = builder.toString();
		if(result_response.equals("ok")&&response.getFirstHeader("result")!=null&&response.getFirstHeader("result").getValue().equals("ok"))
		{
			result_response = "0";
		}
			else
			{	if(response!=null&&response.getFirstHeader("state")!=null&&response.getFirstHeader("state").getValue().equals("error"))
		 		{result_response = "1";}
				insInTServNotInform(id_mob_msg_out,1);// вставка сообщения об ошибке обмена в таблицу T_SERV_OUT_MSG
			}
		
		return result_response;
	}
	
	/**
	 * Finds inbound jobs whose top state is TO_M_W and stamps TO_M_C with the current time on the
	 * local rows with the same IDs. The result reflects only the last update: with three matches
	 * where the last ID is not present locally, it returns false even though two rows changed, and
	 * with no matches it returns false.
	 */
	public boolean jobsSetInState_to_m_c(long id_job) {
		boolean result = false;
		int re =0;
		JobRow jtmp = null;
		Connection tmpconn = new Connection();
		SQLiteDatabase db_fr_s = tmpconn.get_db_fr_s(context).getWritableDatabase();
		SQLiteDatabase db = tmpconn.get_db(context).getWritableDatabase();
		DateSqlite dt = new DateSqlite(new Date());
		ContentValues initialValues = null;

		Cursor c_fr_s = db_fr_s.rawQuery("SELECT * FROM T_JOBS " +
				"WHERE TO_F_R is not null " +
				"AND TO_F_W is not null AND TO_F_C is not null " +
				"AND TO_M_W is not null AND TO_M_C is null AND FR_MC_R is null " +
				"AND FR_M_C is null AND TO_H_W is null AND TO_H_C is null " +
				"AND END_VALID is null AND END_INVALID is null"
				, null);
		List<JobRow> joblist_fr_s = new ArrayList<JobRow>();

		while (c_fr_s.moveToNext()) {
			jtmp = new JobRow(c_fr_s);
			joblist_fr_s.add(jtmp);
			
			initialValues = new ContentValues();
			initialValues.put("TO_M_C", dt.toString());
			re = db.update("T_JOBS", initialValues, "ID="+ jtmp.ID, null);
		}

		c_fr_s.close();

		db_fr_s.close();
		db.close();
		
		result = re != 0;
		return result;
	}
	
	/**
	 * Sets TO_M_C on one local job without checking its current state, overwriting any earlier
	 * value.
	 */
	public void jobSetState_to_m_c(long id_job) {
		Connection tmpconn = new Connection();
		SQLiteDatabase db_to_s = tmpconn.get_db(context).getWritableDatabase();
		DateSqlite to_m_c = new DateSqlite(new Date());
		db_to_s.execSQL(String.format("UPDATE T_JOBS SET TO_M_C='%s' WHERE ID=%d",
				to_m_c.toString(),id_job));
		db_to_s.close();
	}
	
	/**
	 * Creates the table of unconfirmed outgoing messages in the get_db_to_s database; all three
	 * columns are TEXT.
	 */
	public  void createTableTServOutMsg(){
		Connection tmpconn = new Connection();
		SQLiteDatabase db_to_s = tmpconn.get_db_to_s(context).getWritableDatabase();
		db_to_s.execSQL("CREATE TABLE IF NOT EXISTS 'T_SERV_OUT_MSG' ('ID_MOB_MSG_OUT' TEXT, " +
		"'DT_CONF' TEXT, 'MSG_TYPE' TEXT);");
		db_to_s.close();		
	}

	/**
	 * Only MsgType 1 writes a row, tagged "reseptConf"; any other code opens and closes the
	 * database without writing. DT_CONF is filled from Date.toString, not from DateSqlite as the
	 * job timestamps are.
	 */
	public void insInTServNotInform(long id_mob_msg_out, int MsgType) {
		Connection tmpconn = new Connection();
		SQLiteDatabase db_to_s = tmpconn.get_db_to_s(context).getWritableDatabase();
		
		String MSG_TYPE = null;
		Date dt_conf = new Date();
		switch (MsgType)
		{
		case 1: MSG_TYPE = "reseptConf";
		db_to_s.execSQL(String.format("INSERT INTO 'T_SERV_OUT_MSG' VALUES (%d,'%s','%s')",
				id_mob_msg_out, dt_conf, MSG_TYPE));
		break;
		}
				
		db_to_s.close();		
	}
	
	/**
	 * Stamps FR_MC_R on one local job only when jobCanSetState_fr_mc_r returns 0, that is, when
	 * the job's top state is TO_M_C and METERING is set. The UPDATE repeats the state conditions,
	 * so a row whose state changed after the check is left alone. Returns true when a row was
	 * updated.
	 */
	public boolean jobSetState_fr_mc_r(long id_job) {
		boolean result = false;
		int re =-1;
		
		DataBaseHelper utility = new DataBaseHelper(context);
		int CanWriteFrMcR = utility.jobCanSetState_fr_mc_r(id_job);
		
		switch(CanWriteFrMcR )
		{
		case 0: break;
		case 1: return false;
		case 2: return false;
		case 3: return false;
		}
				
		Connection tmpconn = new Connection();
		SQLiteDatabase db_to_s = tmpconn.get_db(context).getWritableDatabase();
		DateSqlite fr_mc_r = new DateSqlite(new Date());
		ContentValues initialValues = null;

		Cursor c_to = db_to_s.rawQuery("SELECT * FROM T_JOBS " +
				"WHERE ID=" + id_job +
				" AND TO_F_R is not null " +
				"AND TO_F_W is not null AND TO_F_C is not null " +
				"AND TO_M_W is not null AND TO_M_C is not null AND FR_MC_R is null " +
				"AND FR_M_C is null AND TO_H_W is null AND TO_H_C is null " +
				"AND END_VALID is null AND END_INVALID is null"
				, null);

		// An empty cursor means the job is not at TO_M_C, so false is returned without an update.
		if (c_to.getCount() != 0){
			initialValues = new ContentValues();
			initialValues.put("FR_MC_R", fr_mc_r.toString());
			re = db_to_s.update("T_JOBS", initialValues, "ID=" + id_job +
				" AND TO_F_R is not null " +
				"AND TO_F_W is not null AND TO_F_C is not null " +
				"AND TO_M_W is not null AND TO_M_C is not null AND FR_MC_R is null " +
				"AND FR_M_C is null AND TO_H_W is null AND TO_H_C is null " +
				"AND END_VALID is null AND END_INVALID is null", null);
			c_to.close();
			db_to_s.close();
		}else{
			db_to_s.close();			
			c_to.close();
			return false;
		}
		
		result = re != 0;
		return result;
	}

	/**
	 * Returns 0 when FR_MC_R may be set. 1 is tested before the METERING checks, so a job in the
	 * wrong state reports 1 even when METERING is empty. For example, a job at TO_M_C with
	 * METERING null gives 2.
	 */
	public int jobCanSetState_fr_mc_r(long id_job) {
		int result = 0;
		
		Connection tmpconn = new Connection();
		SQLiteDatabase db_to_s = tmpconn.get_db(context).getWritableDatabase();
		
		Cursor c_to_m_c = db_to_s.rawQuery("SELECT * FROM T_JOBS " +
				"WHERE ID=" + id_job +
				" AND TO_F_R is not null " +
				"AND TO_F_W is not null AND TO_F_C is not null " +
				"AND TO_M_W is not null AND TO_M_C is not null AND FR_MC_R is null " +
				"AND FR_M_C is null AND TO_H_W is null AND TO_H_C is null " +
				"AND END_VALID is null AND END_INVALID is null"
				, null);
		
		Cursor c_metering = db_to_s.rawQuery("SELECT * FROM T_JOBS " +
				"WHERE ID=" + id_job +
				" AND METERING is not null"
			    		, null);
		
		Cursor c_metering2 = db_to_s.rawQuery("SELECT * FROM T_JOBS " +
				"WHERE ID=" + id_job +
				" AND METERING is not null"
			    		, null);

		// 1 - wrong state, 2 and 3 - no metering
		if (c_to_m_c.getCount() == 0)
			result = 1;
			else if (c_metering.getCount() == 0)
				result = 2;
			else if (c_metering2.getCount() == 0)
				result = 3;
		
		db_to_s.close();
		c_to_m_c.close();
		c_metering.close();
		c_metering2.close();
			
		return result;
	}

	
	/**
	 * Returns the local jobs whose top state is FR_MC_R, read whole through JobRow; the list is
	 * empty when none match.
	 */
	public List<JobRow> jobsGetInState_fr_mc_r() {
		JobRow jtmp = null;
		Connection tmpconn = new Connection();
		SQLiteDatabase db_to_s = tmpconn.get_db(context).getWritableDatabase();
		
		Cursor c_to = db_to_s.rawQuery("SELECT * FROM T_JOBS " +
				"WHERE TO_F_R is not null " +
				"AND TO_F_W is not null AND TO_F_C is not null " +
				"AND TO_M_W is not null AND TO_M_C is not null AND FR_MC_R is not null " +
				"AND FR_M_C is null AND TO_H_W is null AND TO_H_C is null " +
				"AND END_VALID is null AND END_INVALID is null"
				, null);

		List<JobRow> joblist_to = new ArrayList<JobRow>();
		while (c_to.moveToNext()) {
			jtmp = new JobRow(c_to);
			joblist_to.add(jtmp);
		}

		db_to_s.close();
		c_to.close();	
		
		return joblist_to;
	}
	
	/**
	 * Inserts each JobRow into T_JOBS of the get_db_to_s database, copying only the non-null
	 * timestamps. The first failed insert closes the database and returns false, and rows already
	 * inserted stay there. An empty list returns true. Each row needs a non-null DTC.
	 */
	public  boolean insJobsInDbToS(List<JobRow> joblist){
		ContentValues initialValues = null;
		Connection tmpconn = new Connection();
		SQLiteDatabase db_to_s = tmpconn.get_db_to_s(context).getWritableDatabase();

		for (int i=0; i < joblist.size(); i++) {
			JobRow jtmp = joblist.get(i);
			
			initialValues = new ContentValues();
			initialValues.put("ID", jtmp.ID);
			initialValues.put("DTC", jtmp.DTC.toString());
			initialValues.put("NUMPP", jtmp.NUMPP);
			initialValues.put("ID_AUTHOR", jtmp.ID_AUTHOR);
			initialValues.put("ID_EXECUTOR", jtmp.ID_EXECUTOR);
			initialValues.put("ID_USER", jtmp.ID_USER);
			initialValues.put("ADDR_CODE_LATIT", jtmp.ADDR_CODE_LATIT);
			initialValues.put("ADDR_CODE_LONGIT", jtmp.ADDR_CODE_LONGIT);
			initialValues.put("ADDR_NAME", jtmp.ADDR_NAME);
			initialValues.put("ROOM", jtmp.ROOM);
			if (jtmp.TO_F_R != null )
				initialValues.put("TO_F_R", jtmp.TO_F_R.toString()); 
			if (jtmp.TO_F_W != null )
				initialValues.put("TO_F_W", jtmp.TO_F_W.toString());
			if (jtmp.TO_F_C != null )
				initialValues.put("TO_F_C", jtmp.TO_F_C.toString());
			if (jtmp.TO_M_W != null )
				initialValues.put("TO_M_W", jtmp.TO_M_W.toString());
			if (jtmp.TO_M_C != null )
				initialValues.put("TO_M_C", jtmp.TO_M_C.toString());
			if (jtmp.FR_MC_R != null )
				initialValues.put("FR_MC_R", jtmp.FR_MC_R.toString());
			if (jtmp.FR_M_C != null)
				initialValues.put("FR_M_C", jtmp.FR_M_C.toString());
			if (jtmp.TO_H_W != null )
				initialValues.put("TO_H_W", jtmp.TO_H_W.toString());
			if (jtmp.TO_H_C != null )
				initialValues.put("TO_H_C", jtmp.TO_H_C.toString());
			if (jtmp.END_VALID != null)
				initialValues.put("END_VALID", jtmp.END_VALID.toString());
			if (jtmp.END_INVALID != null)
				initialValues.put("END_INVALID", jtmp.END_INVALID.toString());
			initialValues.put("ID_JOBS_METERING_TYPE", jtmp.ID_JOBS_METERING_TYPE);
			initialValues.put("ID_USER_JOBS_METERING_TYPE", jtmp.ID_USER_JOBS_METERING_TYPE);
			initialValues.put("ID_JOBS_ADDR_EXT", jtmp.ID_JOBS_ADDR_EXT);
			initialValues.put("ID_USER_JOBS_ADDR_EXT", jtmp.ID_USER_JOBS_ADDR_EXT);
			initialValues.put("ID_JOBS_STATE_EXT", jtmp.ID_JOBS_STATE_EXT);
			initialValues.put("ID_USER_JOBS_STATE_EXT", jtmp.ID_USER_JOBS_STATE_EXT);
			initialValues.put("METERING", jtmp.METERING);
			initialValues.put("PHOTO", jtmp.PHOTO);
			initialValues.put("DT_PHOTO", jtmp.DT_PHOTO);
			initialValues.put("GPS_POINT", jtmp.GPS_POINT);

			 if (db_to_s.insert("T_JOBS", null, initialValues) == -1)
				 { db_to_s.close(); return false; }
		}
		
		db_to_s.close();
		return true;
	}
	
	/**
	 * Uploads the outbound database file in one POST, sending its length in a size_file header. A
	 * missing file sends an empty body with size 0. It returns "0" when body and result header are
	 * both "ok", "1" when both are "fail", the body text in other cases, and a fixed brace-wrapped
	 * marker string when the request throws IOException.
	 */
	public String sendDataBaseToServer(String Login, String imei) {

		Uri builtUri = Uri.parse(context.getString(R.string.server_uri) + ":" + context.getString(R.string.server_port))
				.buildUpon().path(context.getString(R.string.senddatabasetoserver) + "/")
				.build();
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = null;
		int size_db = 0;
		byte [] mybytearray  = {};
		
		String path = context.getString(R.string.DB_PATH)+ context.getString(R.string.DB_NAME_TO_S);
		if(fileExist())
		{ 
				File to_f = new File(path);
				// The file length is cast to int and the whole file is held in memory as the
				// request body.
				size_db = (int) to_f.length();
				 mybytearray  = new byte [size_db];
				 try {
					         BufferedInputStream bis = new BufferedInputStream(new FileInputStream(to_f));
					         bis.read(mybytearray, 0, mybytearray.length);
					         bis.close();
					      } catch (FileNotFoundException e1) {
					         e1.printStackTrace();
					      } catch (IOException e) {
					         e.printStackTrace();
					      }

				}
				
		HttpPost httppost = new HttpPost(builtUri.toString());
		
		httppost.addHeader("imei", imei);
		httppost.addHeader("login", Login);
		httppost.addHeader("size_file", Long.toString(size_db));
		
		httppost.setEntity(new ByteArrayEntity(mybytearray));
		
		StringBuilder builder = new StringBuilder();
		String result_response = null;
		
		try {
				
			response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
			      InputStream instream = response.getEntity().getContent();
						      
	                BufferedReader in = new BufferedReader(new InputStreamReader(instream));
	                String line;
	                while((line = in.readLine()) !=null){
	                	builder.append(line);
	                    }
			}
						 
		} catch (IOException e) {
			e.printStackTrace();
		    return "{8CDABFB6-45BB-4E4C-8570-706087050BE6}";
		}
		result_response = builder.toString();
		
		// The result header is read without a null check, so this comparison expects the server to
		// send it whenever the body is "ok" or "fail".
		if(result_response .equals("ok")&&response.getFirstHeader("result").getValue().equals("ok"))
			{ result_response  = "0";	}
			else{
					if(result_response .equals("fail")&&response.getFirstHeader("result").getValue().equals("fail"))
		 			{ result_response  = "1";	}
					return result_response;
				}
		
		return result_response ;
		}
		
		/**
		 * Reports whether the outbound database file exists at DB_PATH + DB_NAME_TO_S; it does not
		 * check that the file opens as a database.
		 */
		boolean fileExist(){
			
			String path = context.getString(R.string.DB_PATH)+ context.getString(R.string.DB_NAME_TO_S);
			File to_f = new File(path);
			return to_f.exists();
		}

		/**
		 * Reads from the get_db_to_s database the IDs of jobs whose top state is FR_MC_R and
		 * stamps FR_M_C on the matching local rows that are still at FR_MC_R. It returns true when
		 * the number of local rows updated equals the number selected. With nothing selected, 0
		 * equals 0 and the result is true.
		 */
		public boolean jobSetState_fr_m_c() {
			JobRow jtmp = null;
			Connection tmpconn = new Connection();
			SQLiteDatabase db_to_s = tmpconn.get_db_to_s(context).getWritableDatabase();
			SQLiteDatabase db_from_s = tmpconn.get_db(context).getWritableDatabase();
			DateSqlite fr_m_c = new DateSqlite(new Date());
			ContentValues initialValues = null;
			int re =-1;

			Cursor c_to = db_to_s.rawQuery("SELECT ID FROM T_JOBS " +
					"WHERE TO_F_R is not null " +
					"AND TO_F_W is not null AND TO_F_C is not null " +
					"AND TO_M_W is not null AND TO_M_C is not null AND FR_MC_R is not null " +
					"AND FR_M_C is null AND TO_H_W is null AND TO_H_C is null " +
					"AND END_VALID is null AND END_INVALID is null"
					, null);
			List<JobRow> joblist_fr_s = new ArrayList<JobRow>();
			boolean flag=false;
			int countjobs_to = 0;
			int countjobs_from = 0;
			countjobs_to = c_to.getCount();
			if (countjobs_to != 0){
				 
				while(c_to.moveToNext()){
					jtmp = new JobRow(c_to);

					initialValues = new ContentValues();
					initialValues.put("FR_M_C", fr_m_c.toString());
			
					re = db_from_s.update("T_JOBS", initialValues, "ID=" + jtmp.ID +
						" AND TO_F_R is not null " +
						"AND TO_F_W is not null AND TO_F_C is not null " +
						"AND TO_M_W is not null AND TO_M_C is not null AND FR_MC_R is not null " +
						"AND FR_M_C is null AND TO_H_W is null AND TO_H_C is null " +
						"AND END_VALID is null AND END_INVALID is null", null);

					// update returns the number of rows changed, 0 or 1 per ID here; adding these
					// up lets the check below find jobs whose local copy had moved to another
					// state.
					countjobs_from += re;					
					joblist_fr_s.add(jtmp);
				}
			}
			
			// every selected job must have been updated
			if (countjobs_to == countjobs_from ) {
			flag = true;
			}
			db_to_s.close();
			db_from_s.close();
			c_to.close();
			return flag;
		}
		
		/**
		 * Returns the file's bytes, or an empty array when the path does not exist; the value is
		 * stored directly as the PHOTO blob.
		 */
		private byte[] getPhoto (String path)
		{	byte[] mybytearray;
			File to_f = new File(path);
			if(to_f.exists())
			{
				int size_db = (int) to_f.length();
				 mybytearray = new byte [size_db];
				 try {
					         BufferedInputStream bis = new BufferedInputStream(new FileInputStream(to_f));
					         bis.read(mybytearray, 0, mybytearray.length);
					         bis.close();
					      } catch (FileNotFoundException e1) {
					         e1.printStackTrace();
					      } catch (IOException e) {
					         e.printStackTrace();
					      }

				}
				else
					return new byte[] {};
				return mybytearray;
		}
		/**
		 * Stores the reading, the photo bytes read from path_photo, the current time as DT_PHOTO
		 * and the GPS text on one local job. A missing photo file stores an empty blob. Returns
		 * true when a row with that ID was updated.
		 */
		public boolean setMetering(long Id, String metering, String path_photo, String gps_point) {
			int re;
			Connection tmpconn = new Connection();
			SQLiteDatabase db_to_s = tmpconn.get_db(context).getWritableDatabase();
			byte[] Photo = null;
			Photo = getPhoto(path_photo);
			DateSqlite dt_Photo = new DateSqlite(new Date());
			
			ContentValues initialValues = null;
			initialValues = new ContentValues();
			initialValues.put("METERING", metering);
			initialValues.put("PHOTO",Photo);
			initialValues.put("DT_PHOTO", dt_Photo.toString());
			initialValues.put("GPS_POINT", gps_point);
			re = db_to_s.update("T_JOBS", initialValues, "ID="+ Id, null);
			db_to_s.close();
			return re != 0;
		}
		
		/**
		 * Same as the path overload, but the photo is given as bytes and GPS_POINT is built as
		 * "latitude, longitude", for example "55.75, 37.61".
		 */
		public boolean setMetering (long Id, String metering, byte[] Photo, String latitude, String longitude) {
		int re;
		Connection tmpconn = new Connection();
		SQLiteDatabase db_to_s = tmpconn.get_db(context).getWritableDatabase();
		
		String gps_point = latitude+", "+longitude;
		
		DateSqlite dt_Photo = new DateSqlite(new Date());
		
		ContentValues initialValues = null;
		initialValues = new ContentValues();
		initialValues.put("METERING", metering);
		initialValues.put("PHOTO",Photo);
		initialValues.put("DT_PHOTO", dt_Photo.toString());
		initialValues.put("GPS_POINT", gps_point);
		re = db_to_s.update("T_JOBS", initialValues, "ID="+ Id, null);
		db_to_s.close();
		return re != 0;
}
		
		/**
		 * Runs a raw query on this helper's own database and hands the open cursor to the caller,
		 * who must close it.
		 */
		public Cursor getCursor(String Sql) {
		    SQLiteDatabase db = this.getReadableDatabase();
		    Cursor cursor = db.rawQuery(Sql, null);
		 
		    return cursor;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}

		/**
		 * Executes any non-query statement on this helper's own writable database; execSQL returns
		 * no rows, so SELECT results are not available here.
		 */
		public void DUI(String sql) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(sql);  
		}
		
		/**
		 * Joins likeFrom conditions for each column with OR and wraps them in parentheses with a
		 * leading space, so the result can follow WHERE or AND. For query "ab" and columns {NAME,
		 * ADDR}, the result is " (" + NAME conditions + " OR " + ADDR conditions + ")". An empty
		 * columns array gives " ()".
		 */
		public String getFilterSql(String query, String columns[]) {
			String filterSql="";
			String Or = "";
			for (String column : columns) {
				 filterSql = filterSql + Or + likeFrom(query, column);
				 Or = " OR ";
			}

			return " ("+filterSql+")";
		}

		/**
		 * Here the parameter context is a column name and hides the field of the same name. Single
		 * quotes are doubled for the SQL literal, and each %% in the format becomes one %. For
		 * query "ab" and column NAME, the output is: NAME like '%ab%' OR NAME like 'ab%' OR NAME
		 * like '%ab' OR NAME like '% ab' OR NAME like 'ab %' OR NAME like 'ab'.
		 */
		private String likeFrom(String query, String context) {
			String literal = query.replace("'", "''");
			return new Formatter().format(" %s like '%%%s%%' OR %s like '%s%%' OR %s like '%%%s' OR %s like '%% %s' OR %s like '%s %%' OR %s like '%s' ",
					context, literal, 
					context, literal, 
					context, literal, 
					context, literal, 
					context, literal, 
					context, literal).toString();
		}

		/**
		 * Looks up LOCAL_USERS with bound parameters for login and password. Returns "0" when no
		 * row matches, and otherwise the AGENT_ID text of the first matching row.
		 */
		public String AGENT_ID(String Login, String password) {
			SQLiteDatabase db = this.getReadableDatabase();

			 Cursor c = db.rawQuery("Select * from LOCAL_USERS where USERNAME = ? and PASSWORD = ?",
					 new String[] { String.valueOf(Login), String.valueOf(password) });
			 if (c.getCount() == 0) { c.close(); return "0"; }
			 else c.moveToFirst(); 
			 String USERNAME = c.getString(c.getColumnIndex("USERNAME"));
			 String PASSWORD = c.getString(c.getColumnIndex("PASSWORD"));
			 String AGENT_ID = c.getString(c.getColumnIndex("AGENT_ID"));
			 c.close();
		 
		    return AGENT_ID;
		}

		/**
		 * Builds "SELECT getDescriprion FROM table WHERE KeyDescripton = key_data" with key_data
		 * inserted as is, so text keys must arrive already quoted. For example, ("T_X", "ID", "5",
		 * "NAME") runs SELECT NAME FROM T_X WHERE ID = 5.
		 */
		public String getValuePicker(String tablename_KeyData, String KeyDescripton, String key_data, String getDescriprion) {
			return getSelect(String.format("SELECT %s FROM %s WHERE %s = %s",
					getDescriprion,	tablename_KeyData, KeyDescripton,key_data));
		}

		/**
		 * Two-key form of the lookup above, joining both equality tests with "and"; both values
		 * are inserted verbatim.
		 */
		public String getValuePicker(String tablename, String KeyDescripton,
				String key_data, String getDescriprion, String KeyDescripton2,
				String key_data2) {
				return getSelect(String.format("SELECT %s FROM %s WHERE %s = %s and %s = %s",
						getDescriprion,	tablename, KeyDescripton,key_data,KeyDescripton2,key_data2));
		}

		/**
		 * Returns the first column of the first row. An empty result leaves the cursor before the
		 * first row, and getString then throws instead of returning null.
		 */
		public String getSelect(String Sql) {
			 Cursor cur = this.getReadableDatabase().rawQuery(Sql, null);
			 cur.moveToFirst();
			 String value = cur.getString(0);
			 cur.close();
			 return (value);
		}

		public void delM_MSG(long mob_msg_in) {
			
		}

}
