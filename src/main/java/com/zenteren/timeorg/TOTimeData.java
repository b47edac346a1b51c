/*
 * Carries one time entry between the database and the screens; timeDataWithDate fills all four
 * fields in a single call.
 */
package com.zenteren.timeorg;

import java.util.Date;

/**
 * One time entry: a login and a logout. ID is the row id in the times table, -1 until stored.
 * worktime is the length in seconds.
 */
class TOTimeData
{
	Integer ID = -1;
	Date    startDate = null;
	Date    logoutDate = null;
	long    worktime = 0;

	static TOTimeData timeDataWithDate(Date startDate, Date logoutDate, long worktime, int id)
	{
		TOTimeData td = new TOTimeData();
		td.startDate = startDate;
		td.logoutDate = logoutDate;
		td.worktime = worktime;
		td.ID = id;
		return td;
	}
}
