/*
 * Each test starts the app through AppDriver, builds a TOHistoryYearAdapter on the activity,
 * requests one year's data and reads m_data, a list of sections whose second element holds the day
 * entries. assertWholeYear walks all sections in order against a calendar advanced one day per
 * entry, so a skipped, repeated or out-of-year day fails. The last test checks the years the
 * activity's data store lists instead.
 */
package com.zenteren.timeorg;

import static com.zenteren.timeorg.AppDriver.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a year is cut into sections of weeks or months, and where their rows lie. */
@RunWith(RobolectricTestRunner.class)
public class TOHistoryYearAdapterTest {
    private TOMainActivity activity;
    private TOHistoryYearAdapter adapter;

    @Before
    public void create() {
        activity = AppDriver.start();
        adapter = new TOHistoryYearAdapter(activity, activity);
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /** Every day of the year once, in order, and each week section from Monday. */
    private void assertWholeYear(int year) {
        Calendar expected = Calendar.getInstance();
        expected.setTime(at(year + "-01-01 00:00"));
        for (int s = 0; s < adapter.m_data.size(); s++) {
            List<TOHistoryYearAdapter.WeekDayEntry> days = adapter.m_data.get(s).second;
            for (TOHistoryYearAdapter.WeekDayEntry day : days) {
                Calendar got = Calendar.getInstance();
                got.setTime(day.dateVal);
                assertEquals(expected.get(Calendar.YEAR), got.get(Calendar.YEAR));
                assertEquals(expected.get(Calendar.DAY_OF_YEAR), got.get(Calendar.DAY_OF_YEAR));
                // (DAY_OF_WEEK + 5) % 7 turns Calendar's Sunday 1 to Saturday 7 into Monday 0 to
                // Sunday 6: Monday 2 gives 0, Sunday 1 gives 6.
                assertEquals((expected.get(Calendar.DAY_OF_WEEK) + 5) % 7, day.WeekDay.intValue());
                expected.add(Calendar.DATE, 1);
            }
        }
        // Landing on 1 January of the next year proves no day is missing at the end.
        assertEquals(year + 1, expected.get(Calendar.YEAR));
        assertEquals(1, expected.get(Calendar.DAY_OF_YEAR));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (String title : adapter.getSections())
            titles.add(title);
        return titles;
    }

    @Test
    public void weeksCoverTheYearWithIsoNumbers() {
        // 2020: Wednesday to Thursday, 53 weeks
        adapter.RequestNewWeekData(2020, root(), null);
        assertWholeYear(2020);
        assertEquals(53, adapter.m_data.size());
        assertEquals("Week 1", titles().get(0));
        assertEquals("Week 53", titles().get(52));
        // 1 January 2020 is a Wednesday, leaving 5 days in the first section; 31 December, a
        // Thursday, leaves 4 in week 53.
        assertEquals(5, adapter.m_data.get(0).second.size());
        assertEquals(4, adapter.m_data.get(52).second.size());

        // 2021 starts in week 53 of 2020
        adapter.RequestNewWeekData(2021, root(), null);
        assertWholeYear(2021);
        // 1 to 3 January 2021, Friday to Sunday, form the first section; week 1 starts Monday 4
        // January.
        assertEquals("Week 53", titles().get(0));
        assertEquals("Week 1", titles().get(1));
        assertEquals("Week 52", titles().get(titles().size() - 1));

        // 2024 starts on a Monday and ends in week 1 of 2025
        adapter.RequestNewWeekData(2024, root(), null);
        assertWholeYear(2024);
        // The 53rd section, titled Week 1, holds 30 and 31 December 2024.
        assertEquals(7, adapter.m_data.get(0).second.size());
        assertEquals("Week 52", titles().get(51));
        assertEquals("Week 1", titles().get(52));

        // 2018 ends on a Monday, alone in its section
        adapter.RequestNewWeekData(2018, root(), null);
        assertWholeYear(2018);
        assertEquals(1, adapter.m_data.get(adapter.m_data.size() - 1).second.size());
    }

    @Test
    public void monthsAndTheRowsOfHeaderDaysAndSummary() {
        adapter.RequestNewMonthData(2024, root(), null);
        assertWholeYear(2024);
        assertEquals("January", titles().get(0));
        assertEquals(29, adapter.m_data.get(1).second.size());
        // Each of the 12 months adds a header and a summary row: 366 + 12 × 2 = 390.
        assertEquals(366 + 24, adapter.getCount());

        // January: header 0, days 1-31, summary 32; February starts at 33
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(31));
        assertEquals(2, adapter.getItemViewType(32));
        assertEquals(0, adapter.getItemViewType(33));
        assertEquals(33, adapter.getPositionForSection(1));
        // February's days fill rows 34 to 62, so 63 is its summary row and 62, a day row, gives
        // -1.
        assertEquals(1, adapter.getSectionForPosition(63));
        assertEquals(1, adapter.getSummarySectionForPosition(63));
        assertEquals(-1, adapter.getSummarySectionForPosition(62));
        assertNull(adapter.getItem(32));
        // Row 37 is 4 February, day of year 31 + 4 = 35, and getEntryPosForDay maps it back.
        assertEquals(35, adapter.getItem(37).DayOfYear.intValue());
        assertEquals(37, adapter.getEntryPosForDay(35));
        assertEquals(33, adapter.getFirstGroupEntryPosForDay(35));
        assertEquals(1, adapter.getGroupPosForDay(35));
        // Row 32 is the last before the next header, so the pinned header is pushed up there.
        assertEquals(TOHistoryYearAdapter.PINNED_HEADER_PUSHED_UP, adapter.getPinnedHeaderState(32));
        assertEquals(TOHistoryYearAdapter.PINNED_HEADER_VISIBLE, adapter.getPinnedHeaderState(33));
    }

    @Test
    public void dataForYearsListsStoredYearsWithGapsAndNeighbours() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so above 7 means September to December.
        boolean nextYearToo = Calendar.getInstance().get(Calendar.MONTH) > 7;
        assertEquals(nextYearToo ? 3 : 2, activity.m_data.dataForYears().size());

        AppDriver.addEntry(activity.m_data, at("2020-05-04 08:00"), at("2020-05-04 09:00"));
        AppDriver.addEntry(activity.m_data, at("2022-05-04 08:00"), at("2022-05-04 09:00"));
        ArrayList<TOTimeData> years = activity.m_data.dataForYears();
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < years.size(); i++) {
            cal.setTime(years.get(i).startDate);
            // Years must run on from 2019 without a gap: 2019 precedes the earliest entry and 2021
            // has none.
            assertEquals(2019 + i, cal.get(Calendar.YEAR));
        }
        assertEquals(year + (nextYearToo ? 1 : 0), 2019 + years.size() - 1);
    }
}
