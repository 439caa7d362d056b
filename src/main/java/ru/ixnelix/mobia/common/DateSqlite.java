/*
 * Wraps a java.util.Date so that turning it into a string yields the millisecond-precision text
 * pattern used for SQLite timestamps.
 */
package ru.ixnelix.mobia.common;

import java.text.SimpleDateFormat;
import java.util.Date;

//формат: yyyy-MM-dd HH:mm:ss.SSS
public class DateSqlite {

	String TIME_FORMAT="yyyy-MM-dd HH:mm:ss.SSS";
	SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
	public Date date = null;

	public DateSqlite(Date date) {
		this.date = date;
	}

	/**
	 * Returns the wrapped date formatted with this instance's pattern, so string concatenation of
	 * the wrapper yields the stored text form.
	 */
	public String toString()
	{
		return dateToSqlite(date);
	}

	public String dateToSqlite(Date date_) {
		return sdf.format(date_); 
	}
}
