/*
 * Builds a job record from the row a given Android Cursor currently points at. Each known column
 * is copied only when the cursor's result set contains it, so a query that selects only some
 * columns leaves the others at their defaults (0 or null). Timestamp columns are read as text and
 * parsed with the same pattern DateSqlite uses for output, then wrapped by the date setters, so
 * printing a date field gives back text in the stored format. Fields are public and also have
 * getter/setter pairs; the date setters take a Date while the date getters return the DateSqlite
 * wrapper.
 */
package ru.ixnelix.mobia.common;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JobRow {

	public long ID;
	/**
	 * Each DateSqlite field stays null until its column holds non-null text that parses, or its
	 * setter is called.
	 */
	public DateSqlite DTC;
	public long NUMPP;
	public long ID_AUTHOR;
	public long ID_EXECUTOR;
	public long ID_USER;
	public String ADDR_CODE_LATIT;
	public String ADDR_CODE_LONGIT;
	public String ADDR_NAME;
	public String ROOM;
	public DateSqlite TO_F_R;
	public DateSqlite TO_F_W;
	public DateSqlite TO_F_C;
	public DateSqlite TO_M_W;
	public DateSqlite TO_M_C;
	public DateSqlite FR_MC_R;
	public DateSqlite FR_M_C;
	public DateSqlite TO_H_W;
	public DateSqlite TO_H_C;
	public DateSqlite END_VALID;
	public DateSqlite END_INVALID;
	public long ID_JOBS_METERING_TYPE;
	public long ID_USER_JOBS_METERING_TYPE;
	public long ID_JOBS_ADDR_EXT;
	public long ID_USER_JOBS_ADDR_EXT;
	public long ID_JOBS_STATE_EXT;
	public long ID_USER_JOBS_STATE_EXT;
	public String METERING;
	/**
	 * These explicit null initializers match the default values and only make the "absent column"
	 * state visible.
	 */
	public byte[] PHOTO = null;
	public String DT_PHOTO = null;
	public String GPS_POINT = null;

	/**
	 * Same pattern as DateSqlite's output, so a value written from a DateSqlite parses back here.
	 */
	private String TIME_FORMAT="yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Each JobRow owns its own formatter, so parsing in one instance shares no formatter state
	 * with another. It uses the default locale and time zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);

	/**
	 * Reads the cursor's current row. Column presence is tested by getColumnIndex returning -1,
	 * and the index is looked up again for the actual read.
	 */
	public JobRow(Cursor curs)
	{
		// One catch covers every date column. If a timestamp fails to parse, for example text with
		// no ".SSS" milliseconds part, the remaining columns in this order are not read and keep
		// their defaults, while fields already assigned keep their values.
		try 
		{
			if(curs.getColumnIndex("ID")!=-1) setID(curs.getLong(curs.getColumnIndex("ID")));
			if(curs.getColumnIndex("DTC")!=-1)
			{
				// Dates are fetched as strings because they are stored as formatted text rather
				// than numbers.
				String s = curs.getString(curs.getColumnIndex("DTC"));
				// SQL NULL comes back as a null string and is skipped. The field then stays null
				// instead of becoming a wrapper around a null Date.
				if(s!=null) setDTC(sdf.parse(s));
			}
			if(curs.getColumnIndex("NUMPP")!=-1) setNUMPP(curs.getLong(curs.getColumnIndex("NUMPP")));
			if(curs.getColumnIndex("ID_AUTHOR")!=-1) setID_AUTHOR(curs.getLong(curs.getColumnIndex("ID_AUTHOR")));
			if(curs.getColumnIndex("ID_EXECUTOR")!=-1) setID_EXECUTOR(curs.getLong(curs.getColumnIndex("ID_EXECUTOR")));
			if(curs.getColumnIndex("ID_USER")!=-1) setID_USER(curs.getLong(curs.getColumnIndex("ID_USER")));
			// Latitude and longitude are kept as the raw text from the column; no numeric
			// conversion happens here.
			if(curs.getColumnIndex("ADDR_CODE_LATIT")!=-1) setADDR_CODE_LATIT(curs.getString(curs.getColumnIndex("ADDR_CODE_LATIT")));		
			if(curs.getColumnIndex("ADDR_CODE_LONGIT")!=-1) setADDR_CODE_LONGIT(curs.getString(curs.getColumnIndex("ADDR_CODE_LONGIT")));
			if(curs.getColumnIndex("ADDR_NAME")!=-1) setADDR_NAME(curs.getString(curs.getColumnIndex("ADDR_NAME")));
			if(curs.getColumnIndex("ROOM")!=-1) setROOM(curs.getString(curs.getColumnIndex("ROOM")));
			if(curs.getColumnIndex("TO_F_R")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("TO_F_R"));
				if(s!=null) setTO_F_R(sdf.parse(s));
			}		
			if(curs.getColumnIndex("TO_F_W")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("TO_F_W"));
				if(s!=null) setTO_F_W(sdf.parse(s));
			}
			if(curs.getColumnIndex("TO_F_C")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("TO_F_C"));
				if(s!=null) setTO_F_C(sdf.parse(s));
			}
			if(curs.getColumnIndex("TO_M_W")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("TO_M_W"));
				if(s!=null) setTO_M_W(sdf.parse(s));
			}
			if(curs.getColumnIndex("TO_M_C")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("TO_M_C"));
				if(s!=null) setTO_M_C(sdf.parse(s));
			}
			if(curs.getColumnIndex("FR_MC_R")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("FR_MC_R"));
				if(s!=null) setFR_MC_R(sdf.parse(s));
			}
			if(curs.getColumnIndex("FR_M_C")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("FR_M_C"));
				if(s!=null) setFR_M_C(sdf.parse(s));
			}
			if(curs.getColumnIndex("TO_H_W")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("TO_H_W"));
				if(s!=null) setTO_H_W(sdf.parse(s));
			}	
			if(curs.getColumnIndex("TO_H_C")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("TO_H_C"));
				if(s!=null) setTO_H_C(sdf.parse(s));
			}
			if(curs.getColumnIndex("END_VALID")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("END_VALID"));
				if(s!=null) setEND_VALID(sdf.parse(s));
			}
			if(curs.getColumnIndex("END_INVALID")!=-1)
			{
				String s = curs.getString(curs.getColumnIndex("END_INVALID"));
				if(s!=null) setEND_INVALID(sdf.parse(s));
			}
			if(curs.getColumnIndex("ID_JOBS_METERING_TYPE")!=-1) setID_JOBS_METERING_TYPE(curs.getLong(curs.getColumnIndex("ID_JOBS_METERING_TYPE")));
			if(curs.getColumnIndex("ID_USER_JOBS_METERING_TYPE")!=-1) setID_USER_JOBS_METERING_TYPE(curs.getLong(curs.getColumnIndex("ID_USER_JOBS_METERING_TYPE")));
			if(curs.getColumnIndex("ID_JOBS_ADDR_EXT")!=-1) setID_JOBS_ADDR_EXT(curs.getLong(curs.getColumnIndex("ID_JOBS_ADDR_EXT")));
			if(curs.getColumnIndex("ID_USER_JOBS_ADDR_EXT")!=-1) setID_USER_JOBS_ADDR_EXT(curs.getLong(curs.getColumnIndex("ID_USER_JOBS_ADDR_EXT")));
			if(curs.getColumnIndex("ID_JOBS_STATE_EXT")!=-1) setID_JOBS_STATE_EXT(curs.getLong(curs.getColumnIndex("ID_JOBS_STATE_EXT")));
			if(curs.getColumnIndex("ID_USER_JOBS_STATE_EXT")!=-1) setID_USER_JOBS_STATE_EXT(curs.getLong(curs.getColumnIndex("ID_USER_JOBS_STATE_EXT")));			
			if(curs.getColumnIndex("METERING")!=-1) setMETERING(curs.getString(curs.getColumnIndex("METERING")));
			// The blob's byte array is stored as returned by the cursor.
			if(curs.getColumnIndex("PHOTO")!=-1) setPHOTO(curs.getBlob(curs.getColumnIndex("PHOTO")));
			// Unlike the other timestamps, DT_PHOTO is kept as plain text and never parsed, so it
			// is not checked against the pattern.
			if(curs.getColumnIndex("DT_PHOTO")!=-1) setDT_PHOTO(curs.getString(curs.getColumnIndex("DT_PHOTO")));
			if(curs.getColumnIndex("GPS_POINT")!=-1) setGPS_POINT(curs.getString(curs.getColumnIndex("GPS_POINT")));			
		} catch (ParseException e) {
			// The failure is only printed. The constructor still returns normally with a partly
			// filled object, so callers cannot tell that a date column was dropped.
			e.printStackTrace();
		}
	}

	/**
	 * Plain accessors for the numeric and text fields: they read and write the public field
	 * directly, with no conversion.
	 */
	public long getID() {
		return ID;
	}
	public void setID(long iD) {
		ID = iD;
	}
	/**
	 * Returns the wrapper itself rather than a Date, so callers read the date through its public
	 * field or format it with toString.
	 */
	public DateSqlite getDTC() {
		return DTC;
	}
	/**
	 * Each call creates a new wrapper rather than changing the existing one. A DateSqlite obtained
	 * earlier from the getter therefore keeps the previous date.
	 */
	public void setDTC(Date dTC) {
		DTC = new DateSqlite(dTC);
	}
	public long getNUMPP() {
		return NUMPP;
	}
	public void setNUMPP(long nUMPP) {
		NUMPP = nUMPP;
	}
	public long getID_AUTHOR() {
		return ID_AUTHOR;
	}
	public void setID_AUTHOR(long iD_AUTHOR) {
		ID_AUTHOR = iD_AUTHOR;
	}
	public long getID_EXECUTOR() {
		return ID_EXECUTOR;
	}
	public void setID_EXECUTOR(long iD_EXECUTOR) {
		ID_EXECUTOR = iD_EXECUTOR;
	}
	public long getID_USER() {
		return ID_USER;
	}
	public void setID_USER(long iD_USER) {
		ID_USER = iD_USER;
	}
	public String getADDR_CODE_LATIT() {
		return ADDR_CODE_LATIT;
	}
	public void setADDR_CODE_LATIT(String aDDR_CODE_LATIT) {
		ADDR_CODE_LATIT = aDDR_CODE_LATIT;
	}
	public String getADDR_CODE_LONGIT() {
		return ADDR_CODE_LONGIT;
	}
	public void setADDR_CODE_LONGIT(String aDDR_CODE_LONGIT) {
		ADDR_CODE_LONGIT = aDDR_CODE_LONGIT;
	}
	public String getADDR_NAME() {
		return ADDR_NAME;
	}
	public void setADDR_NAME(String aDDR_NAME) {
		ADDR_NAME = aDDR_NAME;
	}
	public String getROOM() {
		return ROOM;
	}
	public void setROOM(String rOOM) {
		ROOM = rOOM;
	}
	public DateSqlite getTO_F_R() {
		return TO_F_R;
	}
	/**
	 * The remaining date setters follow the same rule: wrap the given Date in a new DateSqlite
	 * each time.
	 */
	public void setTO_F_R(Date tO_F_R) {
		TO_F_R = new DateSqlite(tO_F_R);
	}
	public DateSqlite getTO_F_W() {
		return TO_F_W;
	}
	public void setTO_F_W(Date tO_F_W) {
		TO_F_W = new DateSqlite(tO_F_W);
	}
	public DateSqlite getTO_F_C() {
		return TO_F_C;
	}
	public void setTO_F_C(Date tO_F_C) {
		TO_F_C = new DateSqlite(tO_F_C);
	}
	public DateSqlite getTO_M_W() {
		return TO_M_W;
	}
	public void setTO_M_W(Date tO_M_W) {
		TO_M_W = new DateSqlite(tO_M_W);
	}
	public DateSqlite getTO_M_C() {
		return TO_M_C;
	}
	public void setTO_M_C(Date tO_M_C) {
		TO_M_C = new DateSqlite(tO_M_C);
	}
	public DateSqlite getFR_MC_R() {
		return FR_MC_R;
	}
	public void setFR_MC_R(Date fR_MC_R) {
		FR_MC_R = new DateSqlite(fR_MC_R);
	}
	public DateSqlite getFR_M_C() {
		return FR_M_C;
	}
	public void setFR_M_C(Date fR_M_C) {
		FR_M_C = new DateSqlite(fR_M_C);
	}
	public DateSqlite getTO_H_W() {
		return TO_H_W;
	}
	public void setTO_H_W(Date tO_H_W) {
		TO_H_W = new DateSqlite(tO_H_W);
	}
	public DateSqlite getTO_H_C() {
		return TO_H_C;
	}
	public void setTO_H_C(Date tO_H_C) {
		TO_H_C = new DateSqlite(tO_H_C);
	}
	public DateSqlite getEND_VALID() {
		return END_VALID;
	}
	public void setEND_VALID(Date eND_VALID) {
		END_VALID = new DateSqlite(eND_VALID);
	}
	public DateSqlite getEND_INVALID() {
		return END_INVALID;
	}
	public void setEND_INVALID(Date eND_INVALID) {
		END_INVALID = new DateSqlite(eND_INVALID);
	}
	public long getID_JOBS_METERING_TYPE() {
		return ID_JOBS_METERING_TYPE;
	}
	public void setID_JOBS_METERING_TYPE(long iD_JOBS_METERING_TYPE) {
		ID_JOBS_METERING_TYPE = iD_JOBS_METERING_TYPE;
	}
	public long getID_USER_JOBS_METERING_TYPE() {
		return ID_USER_JOBS_METERING_TYPE;
	}
	public void setID_USER_JOBS_METERING_TYPE(long iD_USER_JOBS_METERING_TYPE) {
		ID_USER_JOBS_METERING_TYPE = iD_USER_JOBS_METERING_TYPE;
	}
	public long getID_JOBS_ADDR_EXT() {
		return ID_JOBS_ADDR_EXT;
	}
	public void setID_JOBS_ADDR_EXT(long iD_JOBS_ADDR_EXT) {
		ID_JOBS_ADDR_EXT = iD_JOBS_ADDR_EXT;
	}
	public long getID_USER_JOBS_ADDR_EXT() {
		return ID_USER_JOBS_ADDR_EXT;
	}
	public void setID_USER_JOBS_ADDR_EXT(long iD_USER_JOBS_ADDR_EXT) {
		ID_USER_JOBS_ADDR_EXT = iD_USER_JOBS_ADDR_EXT;
	}
	public long getID_JOBS_STATE_EXT() {
		return ID_JOBS_STATE_EXT;
	}
	public void setID_JOBS_STATE_EXT(long iD_JOBS_STATE_EXT) {
		ID_JOBS_STATE_EXT = iD_JOBS_STATE_EXT;
	}
	public long getID_USER_JOBS_STATE_EXT() {
		return ID_USER_JOBS_STATE_EXT;
	}
	public void setID_USER_JOBS_STATE_EXT(long iD_USER_JOBS_STATE_EXT) {
		ID_USER_JOBS_STATE_EXT = iD_USER_JOBS_STATE_EXT;
	}
	public String getMETERING() {
		return METERING;
	}
	public void setMETERING(String mETERING) {
		METERING = mETERING;
	}
	/**
	 * Returns the same array the field holds, so changes made by the caller are visible through
	 * this object.
	 */
	public byte[] getPHOTO() {
		return PHOTO;
	}
	/**
	 * Stores the caller's array reference as is; later changes the caller makes to that array show
	 * through this object.
	 */
	public void setPHOTO(byte[] pHOTO) {
		PHOTO = pHOTO;
	}
	public String getDT_PHOTO() {
		return DT_PHOTO;
	}
	/**
	 * Accepts any string; nothing here checks it against the timestamp pattern the other date
	 * fields use.
	 */
	public void setDT_PHOTO(String dT_PHOTO) {
		DT_PHOTO = dT_PHOTO;
	}

	public String getGPS_POINT() {
		return GPS_POINT;
	}
	/**
	 * GPS_POINT is held as opaque text. This class neither parses it nor relates it to the
	 * latitude and longitude fields.
	 */
	public void setGPS_POINT(String gPS_POINT) {
		GPS_POINT = gPS_POINT;
	}

}
