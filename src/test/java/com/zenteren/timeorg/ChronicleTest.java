/*
 * Drives the chronicle page over two stored weekdays. It covers the year list, a year's rows
 * grouped by month or by week with sums and differences, a day page with its tag, half-day switch
 * and note, and the editor that changes, adds and deletes entries. The ViewPager chroniclecontent
 * holds the levels: page 0 the year rows, 1 a day, 2 the editor. historyback goes up one level,
 * and historyfront opens a new entry. The fixed row positions rely on each month or week taking a
 * header row, its day rows and a sum row.
 */
package com.zenteren.timeorg;

import static com.zenteren.timeorg.AppDriver.at;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The chronicle page. 2024 starts on a Monday; 2024-03-04 is a Monday, day 64 of the year. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChronicleTest {
    private TOMainActivity activity;

    @Before
    public void storeTwoDays() {
        // Stored through a separate TOData, which is closed before the activity opens its own.
        TOData data = new TOData(RuntimeEnvironment.getApplication());
        AppDriver.addEntry(data, at("2024-03-04 08:00"), at("2024-03-04 12:00"));
        AppDriver.addEntry(data, at("2024-03-05 09:00"), at("2024-03-05 17:30"));
        data.close();
    }

    private void openChronicle() {
        activity = AppDriver.start();
        AppDriver.navigate(activity, R.id.navigation_chronicle);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private void tapYear(String year) {
        ListView years = list(R.id.historyview);
        for (int i = 0; i < years.getCount(); i++) {
            // Rows are read through AppDriver.row, so a year beyond the screen is scrolled into
            // view before its header is compared.
            if (text(AppDriver.row(years, i), R.id.histrow_year_header).equals(year)) {
                AppDriver.tapItem(years, i);
                return;
            }
        }
        throw new AssertionError("no year " + year);
    }

    private int chroniclePage() {
        return ((ViewPager) activity.findViewById(R.id.chroniclecontent)).getCurrentItem();
    }

    /** Taps Monday 2024-03-04 in the open year and gives the screen with its day page. */
    private View openMonday() {
        // Row 68: January takes 33 rows and February 31 (29 days plus header and sum), so March's
        // header is row 64 and the 4th is 64 + 4.
        AppDriver.row(list(R.id.historyview), 68).performClick();
        AppDriver.idle();
        return activity.getWindow().getDecorView();
    }

    @Test
    public void yearsOpenTheirMonthsOrWeeksAndBackReturns() {
        openChronicle();
        ListView years = list(R.id.historyview);
        assertEquals("2023", text(AppDriver.row(years, 0), R.id.histrow_year_header));
        // 2024's total is 4:00 plus 8:30.
        assertEquals("12:30 h", text(AppDriver.row(years, 1), R.id.history_year_time));

        tapYear("2024");
        assertEquals("2024", text(activity.getWindow().getDecorView(), R.id.historyheader));
        ListView days = list(R.id.historyview);
        assertEquals("March", text(AppDriver.row(days, 64), R.id.histrow_header));
        View monday = AppDriver.row(days, 68);
        assertEquals("Mon, 04. Mar", text(monday, R.id.histrow_title));
        assertEquals("4:00 h", text(monday, R.id.histrow_time));
        // The differences fit an 8-hour day: 4:00 − 8:00 = −4:00, and for March 12:30 − 16:00 =
        // −3:30.
        assertEquals("-4:00", text(monday, R.id.histrow_timediff));
        // March's sum row follows its 31 days: 64 + 1 + 31 = 96.
        View march = AppDriver.row(days, 96);
        assertEquals("March", text(march, R.id.histsum_title));
        assertEquals("12:30 h", text(march, R.id.histsum_time));
        assertEquals("-3:30", text(march, R.id.histsum_timediff));

        AppDriver.click(activity.getWindow().getDecorView(), R.id.historyback);
        assertEquals("2023", text(AppDriver.row(list(R.id.historyview), 0), R.id.histrow_year_header));
        // Back on the year list, the back button is hidden again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.historyback).getVisibility());

        // viewType 1 groups the year by week. Each earlier week takes 9 rows, so week 10's header
        // is 9 × 9 = 81, its Monday 82, and its sum 82 + 7 = 89.
        activity.m_data.setIntValue("viewType", 1);
        tapYear("2024");
        days = list(R.id.historyview);
        assertEquals("Week 10", text(AppDriver.row(days, 81), R.id.histrow_header));
        assertEquals("Mon, 04. Mar", text(AppDriver.row(days, 82), R.id.histrow_title));
        // Week 10 holds both days, so its sum equals March's.
        assertEquals("12:30 h", text(AppDriver.row(days, 89), R.id.histsum_time));
    }

    @Test
    public void aYearRowScrolledIntoViewOpensItsOwnYear() {
        TOData data = new TOData(RuntimeEnvironment.getApplication());
        // An entry from years earlier makes the year list long enough to scroll.
        AppDriver.addEntry(data, at("2005-03-04 08:00"), at("2005-03-04 12:00"));
        data.close();
        openChronicle();
        ListView years = list(R.id.historyview);
        // 40 scrolls of 40 pixels, with time passing after each, so rows leave the screen and
        // their views are reused.
        for (int i = 0; i < 40; i++) {
            years.scrollListBy(40);
            AppDriver.pass(20);
        }
        int pos = years.getLastVisiblePosition();
        View row = years.getChildAt(pos - years.getFirstVisiblePosition());
        String last = text(row, R.id.histrow_year_header);
        // The click uses the visible row's own position, so the opened year must match the year
        // that row shows.
        years.performItemClick(row, pos, pos);
        AppDriver.idle();
        assertEquals(last, text(activity.getWindow().getDecorView(), R.id.historyheader));
    }

    @Test
    public void aDaysTagHalfDayAndNoteAreSavedWhenGoingBack() {
        openChronicle();
        tapYear("2024");
        View root = openMonday();
        assertEquals(1, chroniclePage());
        assertEquals("04.03.2024", text(root, R.id.historyheader));
        View entry = AppDriver.row(list(R.id.detaillistview), 0);
        assertEquals("08:00 - 12:00", text(entry, R.id.histdetail_title));
        assertEquals("04:00", text(entry, R.id.histdetail_sum));

        // The tag is pressed with touch events, and the day header then names it.
        AppDriver.touch(root.findViewById(R.id.tag_vacation));
        assertEquals("Vacation", text(root, R.id.detail_header_time));
        root.findViewById(R.id.switchhalfday).performClick();
        ((EditText) root.findViewById(R.id.comment_text)).setText("Dentist");
        AppDriver.click(root, R.id.historyback);

        assertEquals(0, chroniclePage());
        // Vacation is stored as flags 2 and the half day as 1.
        assertEquals("2", AppDriver.query(activity.m_data, "SELECT flags FROM daily_tags"));
        assertEquals("1", AppDriver.query(activity.m_data, "SELECT halfDay FROM daily_tags"));
        View monday = AppDriver.row(list(R.id.historyview), 68);
        assertEquals("Mon, 04. Mar [½]", text(monday, R.id.histrow_title));
        assertEquals("Dentist", text(monday, R.id.histrow_comment));
        // With the half day, the 4:00 worked meets the day's target, so the difference is +0:00.
        assertEquals("+0:00", text(monday, R.id.histrow_timediff));
    }

    @Test
    public void aDaysTagAndNoteAreKeptThroughTheNewEntryPage() {
        openChronicle();
        tapYear("2024");
        View root = openMonday();
        AppDriver.touch(root.findViewById(R.id.tag_illness));
        ((EditText) root.findViewById(R.id.comment_text)).setText("Flu");

        // Opening the new-entry page and coming back must not lose the tag and note set on the day
        // page.
        AppDriver.click(root, R.id.historyfront);
        AppDriver.click(root, R.id.historyback);
        assertEquals("Illness", text(root, R.id.detail_header_time));
        assertEquals("Flu", text(root, R.id.comment_text));
        AppDriver.click(root, R.id.historyback);
        // Illness is stored as flags 3.
        assertEquals("3", AppDriver.query(activity.m_data, "SELECT flags FROM daily_tags"));
        assertEquals("Flu", text(AppDriver.row(list(R.id.historyview), 68), R.id.histrow_comment));
    }

    @Test
    public void aRecycledEntryRowShowsOnlyWhatItsNewPositionHolds() {
        openChronicle();
        tapYear("2024");
        openMonday();
        ListView entries = list(R.id.detaillistview);
        // The swipe leaves the first entry's delete button showing on its row view.
        AppDriver.swipeLeft(entries, 0);
        View row = AppDriver.row(entries, 0);

        // the list hands the entry's row view to a blank row, then back to the entry
        entries.getAdapter().getView(3, row, entries);
        // Position 3 holds no entry, so the reused view must hide the delete button the swipe
        // showed.
        assertEquals(View.GONE, row.findViewById(R.id.histdetail_delete).getVisibility());
        entries.getAdapter().getView(0, row, entries);
        // Back at the entry, the row shows its enter control again.
        assertEquals(View.VISIBLE, row.findViewById(R.id.histdetail_enter).getVisibility());
    }

    /** The colour at the top right of the year list, scrolled to position. */
    private int topColour(int position) {
        ListView days = list(R.id.historyview);
        AppDriver.row(days, position);
        Bitmap bitmap = Bitmap.createBitmap(days.getWidth(), days.getHeight(), Bitmap.Config.ARGB_8888);
        days.draw(new Canvas(bitmap));
        // Reads the pixel two in from the top-right corner, where the pinned header sits once the
        // list is scrolled to position.
        return bitmap.getPixel(days.getWidth() - 2, 2);
    }

    @Test
    public void theMonthHeaderIsPinnedAgainAfterTheEditPage() {
        openChronicle();
        tapYear("2024");
        int pinned = topColour(68);
        // This colour is taken as the pinned March header's; later checks compare against the
        // value read here.
        assertEquals(0xFFE8EAF6, pinned);

        View root = openMonday();
        AppDriver.tapItem(list(R.id.detaillistview), 0);
        AppDriver.click(root, R.id.historyback);
        AppDriver.click(root, R.id.historyback);
        // After the editor and the day page, the same pixel must show the header again.
        assertEquals(pinned, topColour(68));
    }

    @Test
    public void entriesAreEditedAddedAndDeleted() {
        openChronicle();
        tapYear("2024");
        View root = openMonday();

        // edit: the start hour goes from 8 to 7
        AppDriver.tapItem(list(R.id.detaillistview), 0);
        assertEquals(2, chroniclePage());
        assertEquals("08:00 - 12:00", text(root, R.id.txt_time));
        // A turn of -1 drags the hour wheel down one item, taking the start from 8 to 7.
        AppDriver.turn(root.findViewById(R.id.timeDurPickerHour), -1);
        assertEquals("07:00 - 12:00", text(root, R.id.txt_time));
        AppDriver.click(root, R.id.historyback);
        assertEquals(1, chroniclePage());
        assertEquals("2024-03-04 07:00:00", AppDriver.query(activity.m_data, "SELECT LoginTime FROM times ORDER BY LoginTime"));
        // 07:00 to 12:00 is 5 hours, 18,000 seconds.
        assertEquals(5 * 3600, activity.m_data.getWorkAndBreakForDay(at("2024-03-04 00:00")).work);
        // and back to 8, as it was when the editor first opened
        AppDriver.tapItem(list(R.id.detaillistview), 0);
        // The reopened editor starts from the saved 07:00, so one turn up gives 8 again.
        AppDriver.turn(root.findViewById(R.id.timeDurPickerHour), 1);
        AppDriver.click(root, R.id.historyback);
        assertEquals("2024-03-04 08:00:00", AppDriver.query(activity.m_data, "SELECT LoginTime FROM times ORDER BY LoginTime"));

        // add: 09:00, the end set to 13:00; start can't pass the end
        AppDriver.click(root, R.id.historyfront);
        // A new entry starts at 09:00, with the end equal to the start.
        assertEquals("09:00 - 09:00", text(root, R.id.txt_time));
        AppDriver.turn(root.findViewById(R.id.timeDurPickerHour), 1);
        // Turning the start up is refused because it would pass the end.
        assertEquals("09:00 - 09:00", text(root, R.id.txt_time));
        AppDriver.touch(root.findViewById(R.id.btn_endtime));
        AppDriver.turn(root.findViewById(R.id.timeDurPickerHour), 4);
        assertEquals("09:00 - 13:00", text(root, R.id.txt_time));
        AppDriver.click(root, R.id.historyback);
        // Three rows: both Monday entries and the Tuesday one.
        assertEquals(3, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM times"));
        // Monday's 08–12 and 09–13 overlap, and the day still counts 5 hours, not 4 + 4 = 8.
        assertEquals(5 * 3600, activity.m_data.getWorkAndBreakForDay(at("2024-03-04 00:00")).work);

        // delete with the edit page's icon
        AppDriver.tapItem(list(R.id.detaillistview), 1);
        // Position 1 is the entry starting at 09:00, listed after the 08:00 one.
        assertEquals("09:00 - 13:00", text(root, R.id.txt_time));
        AppDriver.click(root, R.id.del_entry);
        assertEquals(2, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM times"));

        // delete with a swipe over the row
        AppDriver.swipeLeft(list(R.id.detaillistview), 0);
        View delete = AppDriver.row(list(R.id.detaillistview), 0).findViewById(R.id.histdetail_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(1, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM times"));
        // With both Monday entries gone, the day's work is 0.
        assertEquals(0, activity.m_data.getWorkAndBreakForDay(at("2024-03-04 00:00")).work);
    }
}
