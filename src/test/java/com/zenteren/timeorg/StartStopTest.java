/*
 * Checks clocking in and out from the start/stop page and the times the tabs show. Some tests
 * drive the switch directly, while others first write settings or entries through their own TOData
 * before AppDriver.start opens the app on them. Because the tests run at the real current time,
 * minutesAgo and the day-of-year checks allow for a login that falls on the day before.
 */
package com.zenteren.timeorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabHost;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

    private static String text(TOMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void selectTab(TOMainActivity activity, int tab) {
        TabHost tabs = activity.findViewById(R.id.menu_tabhost);
        // Tabs are changed by clicking the tab's view, as a user does, followed by an idle so the
        // tab's content is updated before it is read.
        tabs.getTabWidget().getChildAt(tab).performClick();
        AppDriver.idle();
    }

    /** A login that was running when the app last stopped, as Login stores it. */
    private static TOData storeRunningLogin(Date loginTime) {
        TOData data = new TOData(RuntimeEnvironment.getApplication());
        ContentValues row = new ContentValues();
        row.put("key", "LoginTime");
        // The string has whole seconds only, so the Date is written without milliseconds.
        row.put("value", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(loginTime));
        // CONFLICT_REPLACE overwrites any earlier LoginTime row, so one running login is stored.
        // The TOData is returned open, and the caller must close it.
        data.getWritableDatabase().insertWithOnConflict("settings", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return data;
    }

    private static Date minutesAgo(int minutes) {
        Calendar cal = Calendar.getInstance();
        // Clearing milliseconds makes the stored whole-second string equal the Date the test later
        // compares against.
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, -minutes);
        return cal.getTime();
    }

    @Test
    public void clockInAndOutWithTheSwitch() {
        TOMainActivity activity = AppDriver.start();

        AppDriver.click(activity.getWindow().getDecorView(), R.id.switchwork);
        assertTrue(activity.m_data.isLoggedIn);
        assertEquals(1, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM settings WHERE key='LoginTime'"));
        assertTrue(activity.findViewById(R.id.imagework).isEnabled());
        assertFalse(activity.findViewById(R.id.imagepause).isEnabled());
        TabHost tabs = activity.findViewById(R.id.menu_tabhost);
        // Clocking in switches to tab 1, where the stopwatch starts at zero; the pattern allows up
        // to 9 seconds to have passed.
        assertEquals(1, tabs.getCurrentTab());
        assertTrue(text(activity, R.id.stopwatch).matches("00:00:0\\d"));

        selectTab(activity, 2);
        AppDriver.click(activity.getWindow().getDecorView(), R.id.switchwork);
        assertFalse(activity.m_data.isLoggedIn);
        assertEquals(0, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM settings WHERE key='LoginTime'"));
        assertEquals(1, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM times"));
        assertEquals(0, tabs.getCurrentTab());
        // Logging out returns to tab 0 and stores the tab that was open, 2. The default of 1 shows
        // the value was written.
        assertEquals(2, activity.m_data.getIntValue("LoginDefaultPage", 1));
        assertFalse(activity.findViewById(R.id.imagework).isEnabled());
    }

    @Test
    public void restartKeepsTheRunningLoginAndLogoutStoresADayRowEach() {
        Date loginTime = minutesAgo(61);
        storeRunningLogin(loginTime).close();
        TOMainActivity activity = AppDriver.start();

        assertTrue(((TOSwitchCtrl) activity.findViewById(R.id.switchwork)).isChecked());
        selectTab(activity, 1);
        // A login 61 minutes old must show as 01:01 on the stopwatch, so the restart kept the
        // stored login time.
        assertTrue(text(activity, R.id.stopwatch), text(activity, R.id.stopwatch).startsWith("01:01:"));
        activity.findViewById(R.id.switchwork).performClick();

        Calendar login = Calendar.getInstance();
        login.setTime(loginTime);
        // A login from before midnight is split at midnight, so each table gets two rows instead
        // of one. Comparing the day of the year also yields two when the login fell in the
        // previous year.
        int days = login.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) ? 1 : 2;
        assertEquals(days, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM times"));
        assertEquals(days, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM times_statistic"));
    }

    @Test
    public void tabsShowTodaysStoredWorkAgainstTheTarget() {
        TOData data = new TOData(RuntimeEnvironment.getApplication());
        for (String day : new String[]{"worktimeSaturday", "worktimeSunday"})
            data.setIntValue(day, 480);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.set(Calendar.MINUTE, 0);
        Date from = day.getTime();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 30);
        AppDriver.addEntry(data, from, day.getTime());
        data.close();

        TOMainActivity activity = AppDriver.start();
        // The expected date is formatted with Locale.UK, giving a weekday name followed by the
        // day, month name and year.
        assertEquals(new SimpleDateFormat("EEEE, dd.MMMM yyyy", Locale.UK).format(new Date()), text(activity, R.id.textDate));
        selectTab(activity, 1);
        // With no login running, the stopwatch shows Break in place of a time.
        assertEquals("Break", text(activity, R.id.stopwatch));
        assertEquals("Work today: 4:30", text(activity, R.id.worktoday));
        selectTab(activity, 2);
        // 4:30 h worked against an 8 h target leaves -3:30:00.
        assertEquals("-3:30:00", text(activity, R.id.remainingtime));
        selectTab(activity, 3);
        assertEquals("4:30:00", text(activity, R.id.monthweekduration));
        // The month total holds only today's entry, and the test expects its difference to match
        // the day's -3:30:00.
        assertEquals("-3:30:00", text(activity, R.id.diffmonthweek));

        // viewType 1 switches the fourth tab to a week; the values below must not change for
        // today's single entry.
        activity.m_data.setIntValue("viewType", 1);
        activity = AppDriver.start();
        TabHost tabs = activity.findViewById(R.id.menu_tabhost);
        assertEquals("Week", ((TextView) tabs.getTabWidget().getChildAt(3).findViewById(android.R.id.title)).getText());
        selectTab(activity, 3);
        assertEquals("4:30:00", text(activity, R.id.monthweekduration));
        assertEquals("-3:30:00", text(activity, R.id.diffmonthweek));
    }

    @Test
    public void workUntilAddsTheRemainingTargetAndTheBreakNotYetTaken() {
        Date loginTime = minutesAgo(30);
        TOData data = storeRunningLogin(loginTime);
        data.setIntValue("break1_enabled", 1);
        for (String day : new String[]{"worktimeSaturday", "worktimeSunday"})
            data.setIntValue(day, 480);
        data.close();
        Calendar start = Calendar.getInstance();
        start.setTime(loginTime);
        // A login from before midnight counts from today's midnight, so the expected time is taken
        // from 00:00.
        if (start.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            start.setTime(AppDriver.at(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00"));
        }
        // The expected end adds the 8 h target plus 30 minutes for the enabled first break rule. A
        // login at 09:00 gives Work until 17:30.
        start.add(Calendar.MINUTE, 8 * 60 + 30);

        TOMainActivity activity = AppDriver.start();
        selectTab(activity, 2);
        assertEquals("Work until " + new SimpleDateFormat("HH:mm").format(start.getTime()), text(activity, R.id.workuntil));
    }
}
