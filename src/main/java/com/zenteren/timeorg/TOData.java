/*
 * Stores working-time records in SQLite and computes work, break and required-time totals from
 * them. A login is held in memory and in the settings key LoginTime, so the constructor can
 * restore an open session. A logout writes the session to the times table, split into one row per
 * day. Every write to times or daily_tags recomputes that day's cached row in times_statistic,
 * which the week, month and year totals read back. Live totals instead rebuild each day from times
 * and merge in day pieces of the still-open session. The break rules, maximum work time and
 * weekday targets all come from prefixed user settings.
 */
package com.zenteren.timeorg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One writable database handle is opened in the constructor and used by every query; most database
 * errors are reported through crashWithError rather than thrown.
 */
class TOData extends SQLiteOpenHelper {

	private static final int    DB_VERSION = 1;
	private static final String DB_NAME = "TimeOrg.db";
	private static final String STORAGE_SETTING_PREFIX = "userSettings_";

	/**
	 * Full-second local timestamp, used for the settings values and as the date argument of SQLite
	 * date functions.
	 */
	private SimpleDateFormat m_dformater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Seconds are always written as 00, so stored times keep minute precision only; 08:15:42 is
	 * stored as 08:15:00.
	 */
	private SimpleDateFormat m_sqlformater = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
	private SQLiteDatabase   m_db;
	private Context					 m_context;
	private Resources				 res;
	/**
	 * Holds user settings under their unprefixed key; getStringValue fills it lazily and the reset
	 * methods clear it.
	 */
	private Map<String, String> m_settingsCache;
	
	// runtime data
	Date    lastLogin = null;
	/**
	 * Stays null while a session is open; the live total methods treat lastLogin set and
	 * lastLogout null as an open session.
	 */
	Date		lastLogout = null;
	boolean isLoggedIn = false;
	long    m_maximumWorkTime = 0;

	/**
	 * Opening the writable database here runs onCreate on first use, so the settings table exists
	 * before LoginTime is read. Only lastLogin is restored; lastLogout stays null, so a restored
	 * session counts as open.
	 */
	TOData(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		
		this.m_settingsCache = new HashMap<String, String>();

		this.m_context = context;
		this.res = context.getResources();
		this.m_db = this.getWritableDatabase();
		
		// LoginTime is present only between login() and logout(), so finding it means the app was
		// closed during a session.
		String logedIn = this.getConfigValue("LoginTime");
			
		this.isLoggedIn = (logedIn != null);
		if(this.isLoggedIn) {
			try {
				lastLogin = m_dformater.parse(logedIn);
			} catch (ParseException e) {
				// A value that cannot be parsed is treated as logged out; the stored key itself is
				// left in place.
				this.isLoggedIn = false;
				lastLogin = null;
		  }
		}
	}

	/**
	 * All tables are created inside one explicit transaction, and IF NOT EXISTS keeps the
	 * statements harmless if they run again. times_statistic and daily_tags are keyed by a day's
	 * start, so each holds at most one row per day.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL("BEGIN TRANSACTION;");
			db.execSQL("CREATE TABLE IF NOT EXISTS times (id INTEGER PRIMARY KEY AUTOINCREMENT, LoginTime DATETIME, LogoutTime DATETIME);");
			db.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT);");
			db.execSQL("CREATE TABLE IF NOT EXISTS times_statistic (date DATE PRIMARY KEY, work INTEGER, pause INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS daily_tags (date DATE PRIMARY KEY, note TEXT, flags INTEGER, halfDay boolean);");
			// The day-range queries filter and sort times by LoginTime, which this index serves.
			db.execSQL("CREATE INDEX IF NOT EXISTS LoginTimeIdx ON times (LoginTime ASC);");
			db.execSQL("END TRANSACTION;");
		} catch(Exception ex) {
			crashWithError("Error in database initialisation: " + ex.getMessage());
		}
	}
	
	/**
	 * The Close button casts m_context to TOBaseActivity and finishes it, so this dialog may only
	 * be raised with such a context.
	 */
	private void crashWithError(String message) 
	{
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((TOBaseActivity)TOData.this.m_context).finish();
			}
		};
		new AlertDialog.Builder(this.m_context)
			.setTitle("TimeOrg Internal Error")
			.setMessage(message)
			.setPositiveButton("Close", ok)
			.show();
	}
	
	/**
	 * Unlike crashWithError, closing this dialog only dismisses it and the activity keeps running.
	 */
	void showError(String message)
	{
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		new AlertDialog.Builder(this.m_context)
			.setTitle(this.m_context.getResources().getString(R.string.error))
			.setMessage(message)
			.setPositiveButton("Close", ok)
			.show();
	}

	/**
	 * Raising DB_VERSION would change the stored version number without changing the schema,
	 * because nothing is migrated here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}

	/**
	 * Reads one row of settings by its full key; no prefix is added here. The result is null when
	 * the database is not open, when the key is absent, or after an error, which also raises the
	 * error dialog. Callers use fixed keys such as LoginTime or the prefixed setting names.
	 */
	private String getConfigValue(String key)
	{
		String rv = null;

		if(m_db == null)
			return rv;
		
		try {
			// TODO: we should escape key
			Cursor c = m_db.query("settings", new String[]{"value"}, "key='" + key + "'", null, null, null, null);
			if(c == null)
				return null;

			// An empty result is reported as null, which callers read as "not set".
			if(c.getCount() == 0) {
				c.close();
				return null;
			}

			c.moveToFirst();
			rv = c.getString(c.getColumnIndex("value"));
			
			c.close();
		}catch(Exception ex) {
			crashWithError("Error in database getConfigValue: " + ex.getMessage());
		}
		
		return rv;
	}
	
	/**
	 * A null value deletes the key. Otherwise INSERT OR REPLACE keeps exactly one row per key,
	 * because key is the primary key.
	 */
	private void setConfigValue(String key, String value)
	{
		if(this.m_db == null)
			return;
		
		try {
			String sql;
			// TODO: we should escape key
			if(value == null)
				sql = String.format("DELETE FROM settings WHERE key='%1$s'", key);
			else
				sql = String.format("INSERT OR REPLACE INTO settings (key, value) VALUES ('%1$s', '%2$s')", key, value);

			this.m_db.execSQL(sql);
		} catch (Exception e) {
			crashWithError("Error in database setConfigValue: " + e.getMessage());
		}
	}

	/**
	 * Chooses which string resources formatSecondsToTimeDuration uses and whether a seconds part
	 * is included.
	 */
	static enum TimeDurationFormat{
		TimeDurationUseTextShort,
		TimeDurationUseTextLong,
		TimeDurationSimple,
		TimeDurationSimpleWithSeconds,
		TimeDurationDiff,
		TimeDurationDiffWithSeconds
	}
	
	/**
	 * Splits the absolute value into hours, minutes and seconds. For example, -5430 gives h=1,
	 * m=30, sec=30 with isNegative true. The two text forms carry the sign by negating the hour.
	 * The diff and simple forms pick separate negative and positive resources and pass the
	 * unsigned parts. TimeDurationSimple is handled by the final else.
	 */
	String formatSecondsToTimeDuration(long time, TimeDurationFormat useText)
	{
		boolean isNegative = (time < 0);
		long sec;
		int h,m;
		
		sec = Math.abs(time);
		h = (int) sec / (60 * 60);
		sec = sec - (h * 60 * 60);
		m = (int) sec / 60;
		sec = sec - (m * 60);
		
		if(useText == TimeDurationFormat.TimeDurationUseTextShort) {
			if(isNegative) h = -h;
			return res.getString(R.string.time_short, h, m);
		} else if(useText == TimeDurationFormat.TimeDurationUseTextLong) {
			if(isNegative) h = -h;
			// Chooses the singular or plural wording. time_long_ss covers 1 hour and 1 minute, sm
			// covers 1 hour and other minutes, ms covers other hours and 1 minute, and mm covers
			// the rest. A negated hour of -1 is not 1, so it takes a plural form.
			if(h == 1 && m == 1)
				return res.getString(R.string.time_long_ss, h, m);
			if(h == 1 && m != 1)
				return res.getString(R.string.time_long_sm, h, m);
			if(h != 1 && m == 1)
				return res.getString(R.string.time_long_ms, h, m);

			return res.getString(R.string.time_long_mm, h, m);
		} else if(useText == TimeDurationFormat.TimeDurationDiff)
		{
			if(isNegative) {
				return res.getString(R.string.time_diff_neg, h, m);
			} else {
				return res.getString(R.string.time_diff_pos, h, m);
			}
		} else if(useText == TimeDurationFormat.TimeDurationDiffWithSeconds)
		{
			if(isNegative) {
				return res.getString(R.string.time_diff_sec_neg, h, m, sec);
			} else {
				return res.getString(R.string.time_diff_sec_pos, h, m, sec);
			}
		} else if(useText == TimeDurationFormat.TimeDurationSimpleWithSeconds)
		{
			if(isNegative) {
				return res.getString(R.string.time_simple_sec_neg, h, m, sec);
			} else {
				return res.getString(R.string.time_simple_sec_pos, h, m, sec);
			}
		} else {
			if(isNegative) {
				return res.getString(R.string.time_simple_neg, h, m);
			} else {
				return res.getString(R.string.time_simple_pos, h, m);
			}
		}
	}
	
	/**
	 * Uses the same pattern as m_dformater but with the default locale stated explicitly.
	 */
	private String getDateTime(Date date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		
		return df.format(date);
	}

	/**
	 * Looks in the cache first, then in settings under "userSettings_" plus the key, then falls
	 * back to defval. Whatever is found is cached, including the default. A later call with a
	 * different default therefore still returns the first one. A null default leaves nothing
	 * cached, so each miss queries again.
	 */
	private String getStringValue(String key, String defval)
	{
		String sval = m_settingsCache.get(key);
		if(sval == null) {
			sval = this.getConfigValue(TOData.STORAGE_SETTING_PREFIX + key);
			if(sval == null)
				sval = defval;
		}
		if(sval != null)
			m_settingsCache.put (key, sval);
		
		return sval;
	}
	
	/**
	 * A null value deletes the row but caches null. Because a cached null reads as a miss, the
	 * next get queries the database again.
	 */
	private void setStringValue(String key, String value)
	{
		this.setConfigValue(TOData.STORAGE_SETTING_PREFIX + key, value);
		m_settingsCache.put (key, value);
	}

	/**
	 * Passes a null default so a missing key is not cached as this int default. Stored text that
	 * is not a number, such as "abc", also yields defval.
	 */
	int getIntValue(String key, int defval)
	{
		String sval = this.getStringValue(key, null);
		if(sval == null)
			return defval;

		try {
		  return Integer.parseInt(sval);
		} catch (NumberFormatException e) {
			e.getMessage();
		}
		return defval;
	}

	/**
	 * Stores the number as decimal text under the prefixed key, where getIntValue parses it back.
	 */
	void setIntValue(String key, int val)
	{
		try {
		  this.setStringValue(key, String.format("%1$d", val));
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Deletes only rows whose key starts with the settings prefix; the %% in the format becomes
	 * the LIKE wildcard. The session keys LoginTime, LastLoginTime and LastLogoutTime do not
	 * match, so login state survives.
	 */
	public void resetAllStoredSettings()
	{
		if(this.m_db == null)
			return;
		
		try {
			String sql = String.format("DELETE FROM settings WHERE key LIKE  '%1$s%%'", TOData.STORAGE_SETTING_PREFIX);
		  this.m_db.execSQL(sql);
		  this.m_settingsCache.clear();
		} catch (Exception e) {
			crashWithError("Error in database reset: " + e.getMessage());
		}
	}
	
	/**
	 * Starts a session at the current time and clears the previous session's Last* keys. It stores
	 * LoginTime so a restart can restore the session. Nothing is written to times until logout().
	 */
	void login()
	{
		this.isLoggedIn = true;
		Calendar cal = Calendar.getInstance();
		this.lastLogin = cal.getTime();
		this.lastLogout = null;
		this.setConfigValue("LastLoginTime", null);
		this.setConfigValue("LastLogoutTime", null);
		this.setConfigValue("LoginTime", m_dformater.format(this.lastLogin));
	}

	/**
	 * Does nothing when no session is open. Otherwise it stores the span from lastLogin to now and
	 * records it as the last session.
	 */
	void logout()
	{
		if(!this.isLoggedIn)
			return;

		this.isLoggedIn = false;
		Calendar cal = Calendar.getInstance();
		this.lastLogout = cal.getTime();
		
		TOTimeData td = new TOTimeData();
		td.startDate = this.lastLogin;
		td.logoutDate = this.lastLogout;
		
		// When ignoreShortTimes is non-zero, sessions of 120 seconds or less are not stored: a 90
		// s session is dropped and a 121 s one is kept. The Last* keys below are written either
		// way.
		int ignoreShort = this.getIntValue("ignoreShortTimes", 0);
		long diffSec = (this.lastLogout.getTime() - this.lastLogin.getTime()) / 1000;
		if(ignoreShort == 0 || diffSec > 120)
			this.setDateInDB(td);
		
		this.setConfigValue("LastLoginTime",  m_dformater.format(this.lastLogin));
		this.setConfigValue("LastLogoutTime", m_dformater.format(this.lastLogout));
		// Removing LoginTime makes the constructor see a logged-out state on the next start.
		this.setConfigValue("LoginTime",      null);
	}

	/**
	 * Only the stored keys are cleared. isLoggedIn, lastLogin and lastLogout keep their values.
	 */
	void resetLoginValues()
	{
		this.setConfigValue("LastLoginTime",  null);
		this.setConfigValue("LastLogoutTime", null);
		this.setConfigValue("LoginTime",      null);
	}

	// returns TRUE (on success) or FALSE (on error) and sets an valid Integer as id
	boolean setDateInDB(TOTimeData td)
	{
		Integer i = this.setDateInDB(td.ID, td.startDate, td.logoutDate);
		// On failure the helper returns -1, so td.ID keeps its previous value.
		boolean bv = (i > 0);
		if(bv) // only set if we really added something
			td.ID = i;
		return bv;
	}
	
	// returns the id of the last stored entry or -1 on error; new entries spanning midnight are split into one entry per day
	private Integer setDateInDB(Integer id, Date loginDate, Date logoutDate)
	{
		if(id > 0)
			return this.setDateInDB_raw(id, loginDate, logoutDate);
		
		Date lastLoginDate;
		Date lastLogoutDate;
		Date nextLoginDate;
		
		lastLoginDate = new Date(loginDate.getTime());
		lastLogoutDate = new Date(loginDate.getTime());
		
		lastLogoutDate.setHours(23);
		lastLogoutDate.setMinutes(59);
		lastLogoutDate.setSeconds(59);
		
		Calendar cal = Calendar.getInstance();
		while(logoutDate.after(lastLogoutDate)) {
			this.setDateInDB_raw(id, lastLoginDate, lastLogoutDate);
			
			// The next piece starts one second after 23:59:59, which is 00:00:00 of the following
			// day.
			cal.setTime(new Date(lastLogoutDate.getTime()));
			cal.add(Calendar.SECOND, 1);
			nextLoginDate = cal.getTime();
			
			// Adding a calendar day rather than a fixed number of milliseconds keeps the end at
			// 23:59:59 across daylight-saving changes.
			cal.setTime(lastLogoutDate);
			cal.add(Calendar.DATE, +1);

			lastLoginDate = nextLoginDate;
			lastLogoutDate = cal.getTime();
		}

		// The last piece ends at the real logout, and only its id is returned to the caller.
		return this.setDateInDB_raw(id, lastLoginDate, logoutDate);
	}

	/**
	 * Times are written at minute precision. After an insert, the newest row by ROWID is read back
	 * as the new id; since id is INTEGER PRIMARY KEY it is the rowid itself. Statistics for the
	 * login day are recomputed even when the write failed.
	 */
	private Integer setDateInDB_raw(Integer id, Date loginDate, Date logoutDate)
	{
		String sql;
		
		Integer i = -1;
		if(this.m_db == null)
			return i;

		try {
			if(id > 0)
				sql = String.format(
						"UPDATE times SET LoginTime='%1$s', logoutTime='%2$s' WHERE id='%3$d'",
						this.m_sqlformater.format(loginDate),
						this.m_sqlformater.format(logoutDate),
						id);
			else
				sql = String.format(
						"INSERT INTO times (LoginTime, LogoutTime) VALUES ('%1$s','%2$s')",
						this.m_sqlformater.format(loginDate),
						this.m_sqlformater.format(logoutDate)
						);
			this.m_db.execSQL(sql);

			sql = "SELECT id FROM times ORDER BY ROWID DESC LIMIT 1";
			Cursor c = this.m_db.rawQuery(sql, null);
			if(c != null) {
				if(c.moveToFirst())
					i = c.getInt(0);
				c.close();
			}
			// An update keeps the id it was given.
			if(id > 0)
				i = id;
		} catch (Exception e) {
			crashWithError("Error in database setDateInDB: " + e.getMessage());
		}
		// Each piece written here lies within one day, so refreshing the login day's statistic
		// covers the whole piece.
		this.updateStatisticDataForDay(loginDate);
		
		return i;
	}
	
	/**
	 * Recomputes the day from stored times only, without open-session pieces, and upserts its
	 * times_statistic row keyed by the start of day. The stored work already has the pause rule
	 * and the work cap applied. A day with no work loses its row, so the period totals skip it.
	 */
	private void updateStatisticDataForDay(Date date)
	{
		WorkAndBreak wab = this.getWorkAndBreakForDate(date, null);
		String dateStr = m_dformater.format(date);

		String sql;
		if(wab.work > 0)
			sql = String.format("INSERT OR REPLACE INTO times_statistic (date, work, pause) VALUES " +
													"(DateTime('%1$s','start of day'), '%2$d', '%3$d')", dateStr, wab.work, wab.break_);
		else
			sql = String.format("DELETE FROM times_statistic WHERE date = DateTime('%1$s','start of day')", dateStr);
		
		try {
			this.m_db.execSQL(sql);
		} catch (Exception e) {
			crashWithError("Error in database update statistic data: " + e.getMessage());
		}
	}
	
	/**
	 * Pairs one day's totals with the midnight Date of that day.
	 */
	static class WorkAndBreakWithDate
	{
		WorkAndBreak wb;
		Date _date;
	}
	/**
	 * All values are in seconds; required is the target work time of the covered days.
	 */
	static class WorkAndBreak
	{
		long work = 0;
		long break_ = 0;
		long required = 0;
	}

	/**
	 * `today` is both the day whose totals are wanted and the end of the open session's last
	 * piece, so callers pass the current time. With no open session, only stored rows count.
	 */
	WorkAndBreak getCurrentWorkAndBreakForToday(Date today)
	{
		ArrayList<TOTimeData> list = null;
		if(this.lastLogin != null && this.lastLogout == null) {
			list = splitLoginInfoIntoDays(this.lastLogin, today);
		}
		
		return this.getWorkAndBreakForDate(today, list);
	}
	
	/**
	 * Stored rows for the day are read as epoch seconds in login order, and the open-session
	 * pieces that start on this day are merged in login order. Work then becomes the span from the
	 * earliest login to the latest logout minus the gaps. Missing pause is taken from work, and
	 * the result is capped by the maximum work time.
	 */
	private WorkAndBreak getWorkAndBreakForDate(Date date, ArrayList<TOTimeData> extraTimes)
	{
		String sql;
		String dateStr = m_dformater.format(date);
		// DateTime(...,'utc') reads the stored text as local time and converts it, so
		// strftime('%s') yields the real epoch. A row belongs to the day when the start of day <=
		// LoginTime < the next day's start.
		sql = String.format("SELECT " +
										    "strftime('%%s', DateTime(LoginTime, 'utc')), " +
                        "strftime('%%s', DateTime(LogoutTime, 'utc'))" +
												" FROM times " +
				    						" WHERE LoginTime>=DateTime('%1$s','start of day') AND LoginTime<DateTime('%2$s','+1 day','start of day')"+
				    						" ORDER BY LoginTime", dateStr, dateStr);
		
		GetWorkAndBreakForDateData d = new GetWorkAndBreakForDateData();
		Calendar cal = Calendar.getInstance();

		if(extraTimes != null) {
			// Whole seconds, so a piece that starts at midnight is not before the day start.
			Date startLimit = new Date(date.getTime() / 1000 * 1000);
			startLimit.setHours(0);
			startLimit.setMinutes(0);
			startLimit.setSeconds(0);
			cal.setTime(startLimit);
			// endLimit is the next midnight; pieces starting in [startLimit, endLimit) belong to
			// this day.
			cal.add(Calendar.DATE, +1);
			Date endLimit = cal.getTime();
			for(int i = 0; i < extraTimes.size(); i++) {
				TOTimeData data = extraTimes.get(i);
				if(data.startDate.compareTo(startLimit) >= 0 && data.startDate.before(endLimit)) {
					GetWorkAndBreakForDateDataExtra e = new GetWorkAndBreakForDateDataExtra();
					e.login = data.startDate;
					e.logout = data.logoutDate;
					d.extraTimes.add(e);
				}
			}
		}
		
		Cursor c = m_db.rawQuery(sql, null);
		if(c != null) {
			if(c.moveToFirst()) {
				do {
					cal.setTimeInMillis(c.getLong(0) * 1000);
					Date loginDate = cal.getTime();
					cal.setTimeInMillis(c.getLong(1) * 1000);
					Date logoutDate = cal.getTime();
					GetWorkAndBreakForDateCalc(d, loginDate, logoutDate);
				} while(c.moveToNext());
      }
			c.close();
		}
		// Pieces that were not consumed while interleaving start after the last stored login and
		// are added here. The list is set to null first so the calculation does not interleave
		// again.
		ArrayList<GetWorkAndBreakForDateDataExtra> temp = d.extraTimes;
		d.extraTimes = null;
		for(int i = 0; i < temp.size(); i++) {
			GetWorkAndBreakForDateDataExtra e = temp.get(i);
			GetWorkAndBreakForDateCalc(d, e.login, e.logout);
		}
		// Span minus gaps counts overlapping intervals only once. For example, 08:00–12:00 and
		// 12:30–17:00 give a 9 h span minus a 30 min break, which is 8 h 30 of work.
		if(d.maxLogout != null && d.minLogin != null) {
			d.info.work = ((d.maxLogout.getTime() - d.minLogin.getTime()) / 1000) - d.info.break_;
		}

		// Example: with 7 h of work, a 10 min break and a rule of 30 min after 6 h, the required
		// pause is 30 min. Work then drops by 20 min to 6 h 40 and the break rises to 30 min.
		long requieredPause = getRequiredPauseForWorktime(d.info.work);
		// A day with no recorded work reports a required time of 0.
		if(d.info.work > 0)
			d.info.required = getRequiredTimeForDate(date);
		
		if(requieredPause > d.info.break_) {
			d.info.work -= requieredPause - d.info.break_;
			d.info.break_ += requieredPause - d.info.break_;
		}
		
		// The cut made by the cap is not added to the break.
		long maxWorkTime = this.maximumWorkTime();
		if(maxWorkTime > 0)
			d.info.work = Math.min(maxWorkTime, d.info.work);

		return d.info;
	}
	
	/**
	 * Cuts the span with the same day rule as setDateInDB but stores nothing, and the last piece
	 * ends at endDate. For example, a login Monday 22:00 with endDate Wednesday 10:00 yields
	 * Monday 22:00–23:59:59, Tuesday 00:00:00–23:59:59 and Wednesday 00:00:00–10:00.
	 */
	private ArrayList<TOTimeData> splitLoginInfoIntoDays(Date startDate, Date endDate)
	{
		Date lastLoginDate;
		Date lastLogoutDate;
		Date nextLoginDate;
		ArrayList<TOTimeData> list = new ArrayList<TOTimeData>();
		Calendar cal = Calendar.getInstance();
		
		lastLogoutDate = new Date(startDate.getTime());
		lastLoginDate  = new Date(startDate.getTime());
		lastLogoutDate.setHours(23);
		lastLogoutDate.setMinutes(59);
		lastLogoutDate.setSeconds(59);
		
		while(endDate.after(lastLogoutDate)) {
			TOTimeData td = new TOTimeData();
			td.startDate = lastLoginDate;
			td.logoutDate = lastLogoutDate;
			list.add(td);
			
			cal.setTime(new Date(lastLogoutDate.getTime()));
			cal.add(Calendar.SECOND, 1);
			nextLoginDate = cal.getTime();
			
			cal.setTime(lastLogoutDate);
			cal.add(Calendar.DATE, +1);
			
			lastLoginDate = nextLoginDate;
			lastLogoutDate = cal.getTime();
		}
		TOTimeData td = new TOTimeData();
		td.startDate = lastLoginDate;
		td.logoutDate = endDate;
		list.add(td);

		return list;
	}
	
	/**
	 * Running state of one day's calculation. minLogin and maxLogout track the covered span, and
	 * info accumulates the totals. extraTimes holds pending open-session pieces in login order;
	 * null means there is nothing to interleave.
	 */
	private class GetWorkAndBreakForDateData
	{
		Date				minLogin = null;
		Date				maxLogout = null;
		WorkAndBreak info = new WorkAndBreak();
		ArrayList<GetWorkAndBreakForDateDataExtra> extraTimes = new ArrayList<GetWorkAndBreakForDateDataExtra>();
	}
	
	private class GetWorkAndBreakForDateDataExtra
	{
		Date login = null;
		Date logout = null;
	}
	/**
	 * Intervals that end before they start are ignored. Before an interval is added, every pending
	 * piece that starts earlier is processed first, with extraTimes set to null during the
	 * recursive call so the list is not re-entered. This keeps intervals in ascending login order,
	 * which the break calculation depends on.
	 */
	private void GetWorkAndBreakForDateCalc(GetWorkAndBreakForDateData d, Date loginDate, Date logoutDate)
	{
		if (logoutDate.compareTo(loginDate) >= 0) {
			if(d.extraTimes != null) {
				while(d.extraTimes.size() > 0) {
					GetWorkAndBreakForDateDataExtra e = d.extraTimes.get(0);
					if(e.login.before(loginDate)) {
						d.extraTimes.remove(0);
						ArrayList<GetWorkAndBreakForDateDataExtra> temp = d.extraTimes;
						d.extraTimes = null;
						GetWorkAndBreakForDateCalc(d, e.login, e.logout);
						d.extraTimes = temp;
					}
					else
						break;
				}
			}
			// This raw sum is later replaced by the span minus the break in
			// getWorkAndBreakForDate.
			d.info.work += (logoutDate.getTime() - loginDate.getTime()) / 1000;
			if(d.minLogin != null && d.maxLogout != null) {
				// Only a start after the latest logout so far adds a break, so overlapping or
				// contained intervals add none.
				if (loginDate.after(d.maxLogout))
					d.info.break_ += (loginDate.getTime() - d.maxLogout.getTime()) / 1000;
				if (loginDate.before(d.minLogin))
					d.minLogin = new Date(loginDate.getTime());
				if (logoutDate.after(d.maxLogout))
					d.maxLogout = new Date(logoutDate.getTime());
			} else {
				d.minLogin = new Date(loginDate.getTime());
				d.maxLogout = new Date(logoutDate.getTime());
			}
		}
	}

	/**
	 * Returns 0 when breakControl is 0; it is on by default. Each enabled rule takes up to its
	 * duration from the work beyond its threshold, with minutes converted to seconds. Rules two
	 * and three test work already reduced by earlier rules. With rule one (30 min at 6 h) and rule
	 * two (15 min at 9 h), 10 h of work requires 45 min, while 6 h 10 requires only 10 min.
	 */
	long getRequiredPauseForWorktime(long workLimit) {

		if(getIntValue("breakControl", 1) == 0)
			return 0;
				
		long work1, required;
		
		required = work1 = workLimit;
		if(getIntValue("break1_enabled", 0) > 0) {
			long duration = getIntValue("break1_duration", 30) * 60;
			long time     = getIntValue("break1_time", 6 * 60) * 60;
			if(duration > 0 && time > 0 && workLimit >= time) {
				work1 = workLimit - Math.min(duration, workLimit - time);
			}
		}
		if(getIntValue("break2_enabled", 0) > 0) {
			long duration = getIntValue("break2_duration", 15) * 60;
			long time     = getIntValue("break2_time", 9 * 60) * 60;
			if (duration > 0 && time > 0 && work1 >= time) {
				work1 -= Math.min(duration, work1 - time);
			}
		}
		if(getIntValue("break3_enabled", 0) > 0) {
			long duration = getIntValue("break3_duration", 15) * 60;
			long time     = getIntValue("break3_time", 11 * 60) * 60;
			if (duration > 0 && time > 0 && work1 >= time) {
				work1 -= Math.min(duration, work1 - time);
			}
		}
		required -= work1;
		return required;
	}
	
	/**
	 * The maxWorkTime setting is in minutes; its default of 0 turns the cap off.
	 */
	private long maximumWorkTime() {
		return getIntValue("maxWorkTime", 0) * 60;
	}
	
	/**
	 * A weekday with a zero target stays zero. Any non-zero tag without halfDay sets the target to
	 * 0. halfDay halves the target with or without a tag, so 28800 s becomes 14400 s.
	 */
	private long getRequiredTimeForDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		long workTime = getRequiredTimeForDayOfWeek(dayOfWeek);
		
		if(workTime == 0)
			return workTime;
				
		TagsAndComment tac = getTagsAndCommentForDay(date);
		if(tac.tags > 0) {
			// if we have the halfDay flag here we got 2 tags and show them

			// if not we can handle this as sickness,vacation,holiday = no work required
			if(tac.halfDay)
				workTime = workTime / 2;
			else
				workTime = 0;
		} else {
			if(tac.halfDay) {
				workTime = workTime / 2;
			}
		}

		return workTime;
	}

	/**
	 * Settings are in minutes and the result is in seconds; 480 min gives 28800 s. Weekends
	 * default to 0. Each weekday defaults to 8 hours unless it has its own setting, as on the
	 * working-hours page; setting Monday-to-Friday there stores all five days.
	 */
	private long getRequiredTimeForDayOfWeek(int dayOfWeek) {
		int defTime = 8 * 60 * 60;
		if(dayOfWeek == Calendar.SUNDAY)
			defTime = getIntValue("worktimeSunday", 0);
		else if(dayOfWeek == Calendar.SATURDAY)
			defTime = getIntValue("worktimeSaturday", 0);
		else {
			defTime = 8 * 60;
			if(dayOfWeek == Calendar.MONDAY)
				defTime = getIntValue("worktimeMonday", defTime);
			else if(dayOfWeek == Calendar.TUESDAY)
				defTime = getIntValue("worktimeTuesday", defTime);
			else if(dayOfWeek == Calendar.WEDNESDAY)
				defTime = getIntValue("worktimeWednesday", defTime);
			else if(dayOfWeek == Calendar.THURSDAY)
				defTime = getIntValue("worktimeThursday", defTime);
			else if(dayOfWeek == Calendar.FRIDAY)
				defTime = getIntValue("worktimeFriday", defTime);
		}

		return defTime * 60;
	}

	/**
	 * tags holds one code, which stringFromTags maps for values 1 to 4; comment is the free-text
	 * note.
	 */
	class TagsAndComment
	{
		int     tags = 0;
		boolean halfDay = false;
		String  comment;
	}
	
	/**
	 * Only the first row in the day's range is read. With no row, tags is 0, halfDay is false and
	 * comment is null.
	 */
	TagsAndComment getTagsAndCommentForDay(Date date)
	{
		String sql;
		String dateStr = this.m_dformater.format(date);				
		sql = String.format(
				"SELECT flags, note, halfDay FROM daily_tags WHERE date>=DateTime('%1$s','start of day')" +
				" AND date<DateTime('%2$s','+1 day','start of day')", dateStr, dateStr);

		return this.getTagsAndCommentForSQL(sql);
	}
	
	private TagsAndComment getTagsAndCommentForSQL(String sql)
	{
		TagsAndComment tc = new TagsAndComment();
		
		Cursor c = this.m_db.rawQuery(sql, null);
		if(c != null) {
			if(c.moveToFirst()) {
				tc.tags = c.getInt(0);
				tc.comment = c.getString(1);
				tc.halfDay = (c.getInt(2) > 0);
			}
			c.close();
		}
		return tc;
	}

	/**
	 * A null date or value is ignored. A day with no tag, no halfDay and an empty comment has its
	 * row deleted instead of stored empty. The day's statistic is recomputed after either write.
	 */
	void setTagsAndCommentForDay(Date date, TagsAndComment tc)
	{
		if(date == null || tc == null)
			return;

		String sql;
		Object[] args = null;
		try {
			String dateStr = this.m_dformater.format(date);
			if(tc.tags == 0 && tc.halfDay == false && (tc.comment == null || tc.comment.length() == 0)) {
				sql = String.format("DELETE FROM daily_tags WHERE date>=DateTime('%1$s','start of day') " +
														"AND date<DateTime('%2$s','+1 day','start of day')", dateStr, dateStr);
			} else {
				// the note is user text, so it is bound instead of formatted into the statement
				sql = String.format("INSERT OR REPLACE INTO daily_tags (date, flags, note, halfDay) VALUES " +
														"(DateTime('%1$s','start of day'), %2$d, ?, %3$d)",
														dateStr, tc.tags, (tc.halfDay ? 1 : 0));
				args = new Object[]{tc.comment};
			}
			if(args != null)
				this.m_db.execSQL(sql, args);
			else
				this.m_db.execSQL(sql);
			this.updateStatisticDataForDay(date);
		} catch (Exception e) {
			crashWithError("Error in database setConfigValue: " + e.getMessage());
		}
	}

	/**
	 * Walks day by day from the start of _startDate's day while the day is before _endDate,
	 * summing live totals from times. The ends passed in carry a time of day, so the last day is
	 * included when that time is after midnight. Open-session pieces go only to the day whose day
	 * of month matches _toDay; the ranges used span at most one month, so that match is unique.
	 */
	private WorkAndBreak getWorkAndBreakFrom(Date _startDate, Date _endDate, Date _toDay, ArrayList<TOTimeData> extraTimes)
	{
		Calendar cal = Calendar.getInstance();

		Date startDate = new Date(_startDate.getTime());
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);

		WorkAndBreak sum = new WorkAndBreak();
		
		int toDayDate = _toDay.getDate();
		while(startDate.before(_endDate)) {
			
			WorkAndBreak wb;
			if(startDate.getDate() == toDayDate)
				wb = getWorkAndBreakForDate(startDate, extraTimes);
			else
				wb = getWorkAndBreakForDate(startDate, null);
			
			sum.break_ += wb.break_;
			sum.work += wb.work;
			sum.required += wb.required;
			
			cal.setTime(startDate);
			cal.add(Calendar.DATE, +1);
			startDate = cal.getTime();
		}

		return sum;
	}

	/**
	 * Expects the columns work, pause and the day's epoch seconds. The pause rule and work cap are
	 * applied again per row; pause is summed as stored. Only days that have a times_statistic row,
	 * meaning days with work, add to required.
	 */
	WorkAndBreak getWorkAndBreakForSql(String sql)
	{
		WorkAndBreak sum = new WorkAndBreak();
		Calendar cal = Calendar.getInstance();

		Cursor c = m_db.rawQuery(sql, null);
		if(c != null) {
			if(c.moveToFirst()) {
				do {
					long work = c.getLong(0);
					long pause = c.getLong(1);
					
					cal.setTimeInMillis(c.getLong(2) * 1000);
					Date calculatedDate = cal.getTime();
					
					long requieredPause = this.getRequiredPauseForWorktime(work);
					if(requieredPause > pause) {
						work -= (requieredPause - pause);
					}
					
					long maxWorkTime = this.maximumWorkTime();
					if(maxWorkTime > 0)
						work = Math.min(maxWorkTime, work);
					
					sum.work += work;
					sum.break_ += pause;
					sum.required += this.getRequiredTimeForDate(calculatedDate);
				} while(c.moveToNext());
      }
			c.close();
		}
		return sum;
	}
	
	/**
	 * Reads the cached statistic for one day; the result is all zero when that day has no row.
	 */
	WorkAndBreak getWorkAndBreakForDay(Date date)
	{
		String dateStr = this.m_sqlformater.format(date);				
		String sql = String.format("SELECT work, pause, strftime('%%s', DateTime(date, 'utc')) FROM times_statistic WHERE "+
				"date>=DateTime('%1$s','start of day') AND date<DateTime('%2$s','+1 day','start of day')", dateStr, dateStr);
		return this.getWorkAndBreakForSql(sql);
	}
	
	/**
	 * The '+1 day','start of day' bound includes the whole of toDate's day.
	 */
	WorkAndBreak getWorkAndBreakForDaysFrom(Date fromDate, Date toDate)
	{
		String sql = String.format(
				"SELECT work, pause, strftime('%%s', DateTime(date, 'utc')) FROM times_statistic WHERE date>=DateTime('%1$s','start of day')" +
				" AND date<DateTime('%2$s','+1 day','start of day')", this.m_sqlformater.format(fromDate), this.m_sqlformater.format(toDate));

		return this.getWorkAndBreakForSql(sql);
	}

	/**
	 * Covers the calendar year containing date, from 'start of year' up to the next year's start.
	 */
	WorkAndBreak getWorkAndBreakForYear(Date date)
	{
		String dateStr = this.m_sqlformater.format(date);				
		String sql = String.format(
				"SELECT work, pause, strftime('%%s', DateTime(date, 'utc')) FROM times_statistic WHERE date>=DateTime('%1$s','start of year')" +
				" AND date<DateTime('%2$s','+1 year','start of year')", dateStr, dateStr);

		return this.getWorkAndBreakForSql(sql);
	}
	
	/**
	 * Day 1 of the month keeps the time of day. One month later minus one day gives the last day.
	 * For December the year is advanced and the month set to January, so stepping back one day
	 * lands on 31 December.
	 */
	WorkAndBreak getWorkAndBreakForMonth(Date date)
	{
		Date start, end;
		Calendar cal = Calendar.getInstance();
		start = new Date(date.getTime());
		start.setDate(1);
		cal.setTime(start);
		if(cal.get(Calendar.MONTH) < 11)
			cal.add(Calendar.MONTH, 1);
		else {
			cal.add(Calendar.YEAR, 1);
			cal.set(Calendar.MONTH, 0);
		}
		cal.add(Calendar.DATE, -1);
		end = cal.getTime();

		return this.getWorkAndBreakForDaysFrom(start, end);
	}

	/**
	 * The week starts at the Calendar's first day of week, which depends on the default locale, so
	 * `monday` can fall on a Sunday.
	 */
	WorkAndBreak getWorkAndBreakForWeek(Date date)
	{
		Date monday, sunday;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		monday = cal.getTime();
		cal.add(Calendar.DATE, 6);
		sunday = cal.getTime();

		return this.getWorkAndBreakForDaysFrom(monday, sunday);
	}
	
	/**
	 * Unlike getWorkAndBreakForMonth, this rebuilds each day from times and adds the open
	 * session's pieces to toDate's day, rather than reading the cached statistics.
	 */
	WorkAndBreak getCurrentWorkAndBreakForThisMonth(Date toDate)
	{
		ArrayList<TOTimeData> list = null;
		if(this.lastLogin != null && this.lastLogout == null) {
			list = splitLoginInfoIntoDays(this.lastLogin, toDate);
		}
		Date start, end;
		Calendar cal = Calendar.getInstance();
		start = new Date(toDate.getTime());
		start.setDate(1);
		cal.setTime(start);
		if(cal.get(Calendar.MONTH) < 11)
			cal.add(Calendar.MONTH, 1);
		else {
			cal.add(Calendar.YEAR, 1);
			cal.set(Calendar.MONTH, 0);
		}
		cal.add(Calendar.DATE, -1);
		end = cal.getTime();

		return this.getWorkAndBreakFrom(start, end, toDate, list);
	}

	/**
	 * Like getCurrentWorkAndBreakForThisMonth but for the Calendar week containing toDate.
	 */
	WorkAndBreak getCurrentWorkAndBreakForThisWeek(Date toDate)
	{
		ArrayList<TOTimeData> list = null;
		if(this.lastLogin != null && this.lastLogout == null) {
			list = splitLoginInfoIntoDays(this.lastLogin, toDate);
		}

		Date monday, sunday;
		Calendar cal = Calendar.getInstance();
		cal.setTime(toDate);
		
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		monday = cal.getTime();
		cal.add(Calendar.DATE, 6);
		sunday = cal.getTime();

		return this.getWorkAndBreakFrom(monday, sunday,  toDate, list);
	}
	
	/**
	 * Builds a zero-length entry at 1 January 00:00 of the year. This set call leaves seconds and
	 * milliseconds from the current time.
	 */
	private TOTimeData getEmptyTimeDataForYear(int year) {
		TOTimeData d = new TOTimeData ();
		Calendar cal = Calendar.getInstance();
		cal.set(year, 0, 1, 0, 0);
		d.startDate = cal.getTime();
		d.logoutDate = new Date(d.startDate.getTime());
		return d;
	}
	
	/**
	 * Lists one entry per year that has stored rows, plus the year before the first. It adds the
	 * current year when the data ends earlier, and from September on (zero-based month above 7)
	 * the next year as well. Gaps are then filled, so data in years X and X+2 gives X-1, X, X+1,
	 * X+2. With no data it lists the last, current and possibly next year.
	 */
	ArrayList<TOTimeData> dataForYears()
	{
		ArrayList<TOTimeData> list = new ArrayList<TOTimeData>();
		
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		
		// Each row is the epoch of the start of a year in which a login occurred, in ascending
		// order.
		String sql = "SELECT strftime('%s',DateTime(LoginTime,'start of year','utc')) as Year FROM times GROUP BY Year ORDER BY Year ASC";
		Cursor c = m_db.rawQuery(sql, null);
		if(c != null) {
			if(c.moveToFirst()) {
				do {
					cal.setTimeInMillis(c.getLong(0) * 1000);
					list.add(TOTimeData.timeDataWithDate(cal.getTime(), null, 0, -1));
				} while(c.moveToNext());
      }
			c.close();
		}
		
		int lastYear;
		int curYear;
		
		if(list.size() > 0) {
			cal.setTime(list.get(0).startDate);
			lastYear = cal.get(Calendar.YEAR);
			list.add(0, this.getEmptyTimeDataForYear(lastYear-1));

			cal.setTime(list.get(list.size()-1).startDate);
			curYear = cal.get(Calendar.YEAR);
			if(curYear < year) {
				list.add(this.getEmptyTimeDataForYear(year));
			}
			
			if(month > 7 && curYear <= year) {
				list.add(this.getEmptyTimeDataForYear(year+1));
			}
			
			// fill gaps between the stored years
			for(int i = 1; i < list.size(); i++) {
				cal.setTime(list.get(i).startDate);
				curYear = cal.get(Calendar.YEAR);
				for (int m = (lastYear + 1); m < curYear; m++) {
					list.add(i, this.getEmptyTimeDataForYear(m));
					i++;
				}
				lastYear = curYear;
			}
		} else {
			list.add(this.getEmptyTimeDataForYear(year-1));
			list.add(this.getEmptyTimeDataForYear(year));
			if(month > 7) {
				list.add(this.getEmptyTimeDataForYear(year+1));
			}
		}
		
		return list;
	}
	
	/**
	 * Codes 1 to 4 map to tag names; any other value, including 0, gives null.
	 */
	String stringFromTags(int tags)
	{
		String tagStr = null;
		
		switch(tags) {
		case 1:
			tagStr = res.getString(R.string.tag_holiday);
			break;
		case 2:
			tagStr = res.getString(R.string.tag_vacation);
			break;
		case 3:
			tagStr = res.getString(R.string.tag_illness);
			break;
		case 4:
			tagStr = res.getString(R.string.tag_unpaid);
			break;
		}
		return tagStr;
	}
	
	/**
	 * Returns raw rows whose login falls from the start of startDate's day up to the end of
	 * endDate's day. The Work column is the difference in seconds between the stored local times.
	 */
	private ArrayList<TOTimeData> getTimeDataFrom(Date startDate, Date endDate)
	{
		ArrayList<TOTimeData> list = new ArrayList<TOTimeData> ();
		Calendar cal = Calendar.getInstance();

		String start = this.m_dformater.format(startDate);				
		String end = this.m_dformater.format(endDate);				
		String sql = String.format("SELECT strftime('%%s', DateTime(LoginTime, 'utc')) as LoginTime, "+
																"strftime('%%s', DateTime(LogoutTime, 'utc')) as LogoutTime, "+
																"strftime('%%s', LogoutTime) - strftime('%%s', LoginTime) as Work, "+
																"id FROM times "+
																"WHERE LoginTime>=DateTime('%1$s','start of day') AND LoginTime<DateTime('%2$s','+1 day','start of day')", start, end);
		Cursor c = m_db.rawQuery(sql, null);
		if(c != null) {
			if(c.moveToFirst()) {
				do {
					// LoginTime, LogoutTime, Work, id
					cal.setTimeInMillis(c.getLong(0) * 1000);
					Date loginDate = cal.getTime();
					cal.setTimeInMillis(c.getLong(1) * 1000);
					Date logoutDate = cal.getTime();

					list.add(TOTimeData.timeDataWithDate(loginDate, logoutDate, c.getLong(2), c.getInt(3)));
				} while(c.moveToNext());
      }
			c.close();
		}
		return list;
	}
	
	ArrayList<TOTimeData> getTimeDataForMonth(Date date)
	{
		Date start, end;
		Calendar cal = Calendar.getInstance();
		start = new Date(date.getTime());
		start.setDate(1);
		cal.setTime(start);
		if(cal.get(Calendar.MONTH) < 11)
			cal.add(Calendar.MONTH, 1);
		else {
			cal.add(Calendar.YEAR, 1);
			cal.set(Calendar.MONTH, 0);
		}
		cal.add(Calendar.DATE, -1);
		end = cal.getTime();
		return this.getTimeDataFrom(start, end);
	}
	
	ArrayList<TOTimeData> getTimeDataForWeek(Date date)
	{
		Date monday, sunday;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		monday = cal.getTime();
		cal.add(Calendar.DATE, 6);
		sunday = cal.getTime();
		
		return this.getTimeDataFrom(monday, sunday);
	}
	
	ArrayList<TOTimeData> getTimeDataForDay(Date date)
	{
		return this.getTimeDataFrom(date, date);
	}

	/**
	 * Builds one map per day from startDate's midnight through endDate's day. The key "raw" holds
	 * the stored rows and "workAndBreak" a one-element list of that day's live totals, without the
	 * open session.
	 */
	private ArrayList<Map<String, ArrayList>> getWorkAndBreakForDaysArrayGrouped(Date startDate, Date endDate)
	{
		ArrayList<Map<String, ArrayList>> weekList = new ArrayList<Map<String, ArrayList>> ();
		Date date = new Date(startDate.getTime());
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);

		Calendar cal = Calendar.getInstance();
		while(endDate.after(date) || endDate.equals(date)) {

			ArrayList<TOTimeData> rawList = this.getTimeDataForDay(date);
			ArrayList<WorkAndBreakWithDate> workList = this.getWorkAndBreakForDaysArray(date, date);

			Map<String, ArrayList> workMap = new HashMap<String, ArrayList>();
			workMap.put("raw", rawList);
			workMap.put("workAndBreak", workList);
			weekList.add(workMap);
			
			cal.setTime(date);
			cal.add(Calendar.DATE, +1);
			date = cal.getTime();
		}

		return weekList;
	}

	/**
	 * Month bounds are computed as in getWorkAndBreakForMonth.
	 */
	ArrayList<Map<String, ArrayList>> getWorkAndBreakForMonthArrayGrouped(Date date)
	{
		Date start, end;
		Calendar cal = Calendar.getInstance();
		start = new Date(date.getTime());
		start.setDate(1);
		cal.setTime(start);
		if(cal.get(Calendar.MONTH) < 11)
			cal.add(Calendar.MONTH, 1);
		else {
			cal.add(Calendar.YEAR, 1);
			cal.set(Calendar.MONTH, 0);
		}
		cal.add(Calendar.DATE, -1);
		end = cal.getTime();
		
		return this.getWorkAndBreakForDaysArrayGrouped(start, end);
	}
	
	/**
	 * Week bounds follow the locale's first day of week, as in getWorkAndBreakForWeek.
	 */
	ArrayList<Map<String, ArrayList>> getWorkAndBreakForWeekArrayGrouped(Date date)
	{
		Date monday, sunday;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		monday = cal.getTime();
		cal.add(Calendar.DATE, 6);
		sunday = cal.getTime();

		return this.getWorkAndBreakForDaysArrayGrouped(monday, sunday);
	}
	
	/**
	 * Recomputes each day from times, without the open session. _date is the day's midnight, and
	 * the end day is included while the date is not after endDate.
	 */
	private ArrayList<WorkAndBreakWithDate> getWorkAndBreakForDaysArray(Date startDate, Date endDate)
	{
		ArrayList<WorkAndBreakWithDate> weekList = new ArrayList<WorkAndBreakWithDate> ();
		Date date = new Date(startDate.getTime());
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);

		Calendar cal = Calendar.getInstance();
		while(endDate.after(date) || endDate.equals(date)) {
			WorkAndBreakWithDate entry = new WorkAndBreakWithDate();
			entry.wb = getWorkAndBreakForDate(date, null);
			entry._date = date; 
			weekList.add(entry);
			
			cal.setTime(date);
			cal.add(Calendar.DATE, +1);
			date = cal.getTime();
		}

		return weekList;
	}
	
	/**
	 * Month bounds are computed as in getWorkAndBreakForMonth.
	 */
	ArrayList<WorkAndBreakWithDate> getWorkAndBreakForMonthArray(Date date)
	{
		Date start, end;
		Calendar cal = Calendar.getInstance();
		start = new Date(date.getTime());
		start.setDate(1);
		cal.setTime(start);
		if(cal.get(Calendar.MONTH) < 11)
			cal.add(Calendar.MONTH, 1);
		else {
			cal.add(Calendar.YEAR, 1);
			cal.set(Calendar.MONTH, 0);
		}
		cal.add(Calendar.DATE, -1);
		end = cal.getTime();
		
		return this.getWorkAndBreakForDaysArray(start, end);
	}
	
	/**
	 * Week bounds follow the locale's first day of week, as in getWorkAndBreakForWeek.
	 */
	ArrayList<WorkAndBreakWithDate> getWorkAndBreakForWeekArray(Date date)
	{
		Date monday, sunday;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		monday = cal.getTime();
		cal.add(Calendar.DATE, 6);
		sunday = cal.getTime();

		return this.getWorkAndBreakForDaysArray(monday, sunday);
	}
	
	/**
	 * The condition is appended verbatim after WHERE. Statistics are not refreshed here, so
	 * callers must recompute the affected days, as deleteDataWithID does.
	 */
	void deleteDataWhere(String where)
	{
		String sql = String.format("DELETE FROM times WHERE %1$s", where);
		try {
		  this.m_db.execSQL(sql);
		} catch (Exception e) {
			crashWithError("Error in database delete Data: " + e.getMessage());
		}
	}
	
	/**
	 * The statistic is refreshed for the logout's day. Stored entries lie within a single day, so
	 * that is also their login day.
	 */
	void deleteDataWithID(Integer id, Date logoutDate)
	{
		deleteDataWhere(String.format("id='%1$d'", id));
		this.updateStatisticDataForDay(logoutDate);
	}
	
	/**
	 * The destination is deleted first so createNewFile can succeed. If createNewFile returns
	 * false, nothing is copied and no dialog appears. Data is copied in 1 KB chunks.
	 */
	private void CopyFile(String source, String dest) {

		byte[] buffer;
		FileInputStream input;
		OutputStream output;

		File inFile = new File(source);
		File outFile = new File(dest);
		int n;
		// delete old file:
		outFile.delete();
		try {
			if(outFile.createNewFile()) {
				input = new FileInputStream(inFile);
				output = new FileOutputStream(outFile);
				buffer = new byte[1024];
				// read returns -1 at end of file, which ends the loop.
				while ((n = input.read(buffer)) > 0) {
					output.write(buffer, 0, n);
				}
				output.flush();
				output.close();
				input.close();
			}
		} catch (IOException e) {
			crashWithError("Error in export file: " + e.getMessage());
		}
	}
	
	/**
	 * VACUUM compacts the database file before the copy; a failure there is ignored and the copy
	 * still runs.
	 */
	void createBackup(String destPath)
	{
		String sql = "VACUUM";
		try {
			this.m_db.execSQL(sql);
		} catch (Exception e) {
		}
		CopyFile(m_context.getDatabasePath(DB_NAME).getPath(), destPath);
	}
	
	/**
	 * logout() clears the in-memory session state; any row it stores is removed by the deletes
	 * below. All four tables are emptied, including every setting, and the cache is cleared so the
	 * getters fall back to their defaults. Failures here are ignored without a dialog.
	 */
	void resetAllData()
	{
		logout();
		
		String cmd1 = "DELETE FROM times;";
		String cmd2 = "DELETE FROM settings;";
		String cmd3 = "DELETE FROM times_statistic;";
		String cmd4 = "DELETE FROM daily_tags;";
		
		resetLoginValues();
		try {
			this.m_db.execSQL(cmd1);
			this.m_db.execSQL(cmd2);
			this.m_db.execSQL(cmd3);
			this.m_db.execSQL(cmd4);
			this.m_settingsCache.clear();
		} catch (Exception e) {}
	}
}
