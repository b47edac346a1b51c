/*
 * Tests TOData directly against its database, without an activity. Each test gets a fresh TOData
 * in open and closes it in close. Entries are written through AppDriver.addEntry or setDateInDB,
 * and day and month totals are read back in seconds, while targets and break settings are stored
 * in minutes.
 */
package com.zenteren.timeorg;

import static com.zenteren.timeorg.AppDriver.at;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the start/stop page and the chronicle rest on. 2024-03-04 is a Monday. */
@RunWith(RobolectricTestRunner.class)
public class TODataTest {
    private TOData data;

    @Before
    public void open() {
        data = new TOData(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        data.close();
    }

    private TOData.WorkAndBreak day(String date) {
        // Reading at noon picks the day by its date alone, clear of the midnight edges.
        return data.getWorkAndBreakForDay(at(date + " 12:00"));
    }

    @Test
    public void aSessionOverMidnightIsStoredOneRowPerDay() {
        AppDriver.addEntry(data, at("2024-03-04 22:00"), at("2024-03-05 02:00"));

        assertEquals(2, AppDriver.count(data, "SELECT COUNT(*) FROM times"));
        assertEquals("2024-03-04 23:59:00", AppDriver.query(data, "SELECT LogoutTime FROM times ORDER BY LoginTime LIMIT 1"));
        assertEquals("2024-03-05 00:00:00", AppDriver.query(data, "SELECT LoginTime FROM times ORDER BY LoginTime DESC LIMIT 1"));
        // The first row ends at 23:59:00, not midnight, so 22:00 to 23:59 counts 7140 s while the
        // next day counts its full 7200 s.
        assertEquals(7140, day("2024-03-04").work);
        assertEquals(7200, day("2024-03-05").work);
    }

    @Test
    public void anEditedEntryKeepsItsIdSoItsDeleteHitsItself() {
        TOTimeData monday = TOTimeData.timeDataWithDate(at("2024-03-04 08:00"), at("2024-03-04 12:00"), 0, -1);
        data.setDateInDB(monday);
        AppDriver.addEntry(data, at("2024-03-05 08:00"), at("2024-03-05 12:00"));
        monday.startDate = at("2024-03-04 07:00");
        data.setDateInDB(monday);
        // The stored ID is reused when the edited entry is saved again, so this delete removes
        // only Monday and leaves Tuesday's row.
        data.deleteDataWithID(monday.ID, monday.startDate);
        assertEquals("2024-03-05 08:00:00", AppDriver.query(data, "SELECT LoginTime FROM times"));
    }

    @Test
    public void aSessionRunningSinceYesterdayCountsTodayFromMidnight() {
        data.login();
        data.lastLogin = at("2024-03-04 22:00");
        java.util.Date today = new java.util.Date(at("2024-03-05 01:00").getTime() + 500);
        // Work counts only from midnight to 01:00, 3600 s, and the extra 500 ms does not round it
        // up to 3601.
        assertEquals(3600, data.getCurrentWorkAndBreakForToday(today).work);
    }

    @Test
    public void shortSessionsAreIgnoredOnlyWhenAskedTo() {
        data.login();
        data.lastLogin = new java.util.Date(System.currentTimeMillis() - 100000);
        data.setIntValue("ignoreShortTimes", 1);
        data.logout();
        // With ignoreShortTimes on, a 100 s session is dropped and a 180 s one is kept, so the
        // cut-off lies between those two lengths.
        assertEquals(0, AppDriver.count(data, "SELECT COUNT(*) FROM times"));

        data.login();
        data.lastLogin = new java.util.Date(System.currentTimeMillis() - 180000);
        data.logout();
        assertEquals(1, AppDriver.count(data, "SELECT COUNT(*) FROM times"));

        data.login();
        data.setIntValue("ignoreShortTimes", 0);
        data.logout();
        // With the setting off, even a session ended at once is stored.
        assertEquals(2, AppDriver.count(data, "SELECT COUNT(*) FROM times"));
    }

    @Test
    public void workIsTheSpanLessGapsAndOverlapsCountOnce() {
        AppDriver.addEntry(data, at("2024-03-04 08:00"), at("2024-03-04 10:00"));
        AppDriver.addEntry(data, at("2024-03-04 09:00"), at("2024-03-04 11:00"));
        AppDriver.addEntry(data, at("2024-03-04 12:00"), at("2024-03-04 13:00"));

        TOData.WorkAndBreak wb = day("2024-03-04");
        // 08:00 to 10:00 and 09:00 to 11:00 merge into three hours, plus 12:00 to 13:00 gives 4 h.
        // The gap from 11:00 to 12:00 is the 3600 s break.
        assertEquals(4 * 3600, wb.work);
        assertEquals(3600, wb.break_);
        assertEquals(8 * 3600, wb.required);
    }

    @Test
    public void breakRulesTakeTheirDurationPastTheirThresholdOnly() {
        data.setIntValue("break1_enabled", 1);
        data.setIntValue("break2_enabled", 1);
        assertEquals(0, data.getRequiredPauseForWorktime(6 * 3600 - 1));
        // Ten minutes past the six-hour threshold require only those 600 s, not the rule's full
        // duration.
        assertEquals(600, data.getRequiredPauseForWorktime(6 * 3600 + 600));
        assertEquals(2700, data.getRequiredPauseForWorktime(36000));
        data.setIntValue("break3_enabled", 1);
        data.setIntValue("break3_duration", 20);
        data.setIntValue("break3_time", 10 * 60);
        // The third rule adds its full 20 minutes, 1200 s, once 12 h is two hours past its 10 h
        // threshold.
        assertEquals(2700 + 1200, data.getRequiredPauseForWorktime(12 * 3600));

        // a break not taken moves from work to break
        AppDriver.addEntry(data, at("2024-03-04 08:00"), at("2024-03-04 12:00"));
        AppDriver.addEntry(data, at("2024-03-04 12:10"), at("2024-03-04 15:00"));
        TOData.WorkAndBreak wb = day("2024-03-04");
        // The span 08:00 to 15:00 less the 10 min gap is 24600 s. The first rule requires 1800 s,
        // so the 1200 s not taken moves from work to break.
        assertEquals(24600 - 1200, wb.work);
        assertEquals(1800, wb.break_);

        data.setIntValue("breakControl", 0);
        // breakControl 0 turns off all break rules, even while they stay enabled.
        assertEquals(0, data.getRequiredPauseForWorktime(36000));
    }

    @Test
    public void requiredTimeFollowsWeekdayTargetsTagsAndHalfDays() {
        AppDriver.addEntry(data, at("2024-03-04 08:00"), at("2024-03-04 09:00"));
        AppDriver.addEntry(data, at("2024-03-09 08:00"), at("2024-03-09 09:00"));
        assertEquals(8 * 3600, day("2024-03-04").required);
        // 2024-03-09 is a Saturday, which has no target until one is set.
        assertEquals(0, day("2024-03-09").required);

        data.setIntValue("worktimeMonday", 6 * 60);
        data.setIntValue("worktimeSaturday", 4 * 60);
        assertEquals(6 * 3600, day("2024-03-04").required);
        assertEquals(4 * 3600, day("2024-03-09").required);

        TOData.TagsAndComment tags = data.new TagsAndComment();
        tags.tags = 2;
        data.setTagsAndCommentForDay(at("2024-03-04 00:00"), tags);
        // Tag value 2 clears the day's target.
        assertEquals(0, day("2024-03-04").required);
        tags.halfDay = true;
        data.setTagsAndCommentForDay(at("2024-03-04 00:00"), tags);
        // A half day halves the Monday target of 6 h to 3 h, and the test expects that even with
        // tag 2 set.
        assertEquals(3 * 3600, day("2024-03-04").required);
        tags.tags = 0;
        data.setTagsAndCommentForDay(at("2024-03-04 00:00"), tags);
        // Clearing the tags leaves the half-day flag, so the target stays at 3 h.
        assertEquals(3 * 3600, day("2024-03-04").required);
    }

    @Test
    public void maximumWorkTimeCapsADay() {
        AppDriver.addEntry(data, at("2024-03-04 06:00"), at("2024-03-04 18:00"));
        assertEquals(12 * 3600, day("2024-03-04").work);
        data.setIntValue("maxWorkTime", 10 * 60);
        assertEquals(10 * 3600, day("2024-03-04").work);
        // The cap is applied per day before days are added up, so the month total is also 10 h.
        assertEquals(10 * 3600, data.getWorkAndBreakForMonth(at("2024-03-15 12:00")).work);
    }
}
