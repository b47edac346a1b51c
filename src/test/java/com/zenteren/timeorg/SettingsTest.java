/*
 * Drives the settings page through its controls under Robolectric and checks both the screen and
 * the values stored in the activity's m_data. Each test begins with openSettings, which keeps the
 * started activity in a field. The helpers and assertions read that field, and answer and the
 * language test replace it when the app restarts. Bars, pickers and the wheel are moved with
 * simulated gestures. Native graphics mode lets darkestItem read real pixels back from a drawn
 * bitmap.
 */
package com.zenteren.timeorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Set by openSettings and reassigned by tests that restart the app, so assertions on m_data
     * read the instance now on screen.
     */
    private TOMainActivity activity;

    private View openSettings() {
        activity = AppDriver.start();
        AppDriver.navigate(activity, R.id.navigation_setting);
        // The decor view is returned so that lookups reach every view in the window, not only
        // those of one page.
        return activity.getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean selected(View button) {
        // Looks for the app's own state_selected attribute in the button's current drawable state,
        // so it checks how the button is drawn.
        return Arrays.stream(button.getDrawableState()).anyMatch(state -> state == R.attr.state_selected);
    }

    /** A finger on the bar moved to the given step. */
    private static void slide(SeekBar bar, int step) {
        // Only the track between the paddings maps to the bar's range, so the drag starts at the
        // left padding and moves by the step's share of that width.
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        // The end point is step/max of the track, so with a 300 px track and a max of 30, step 10
        // ends 100 px right of the left padding; y stays at the bar's vertical centre.
        AppDriver.drag(bar, bar.getPaddingLeft(), y, bar.getPaddingLeft() + width * step / bar.getMax(), y);
    }

    @Test
    public void aBreakRuleIsSetWithItsBarsAndApplied() {
        View root = openSettings();
        assertEquals(View.VISIBLE, root.findViewById(R.id.breakview).getVisibility());
        // The duration bar stays disabled until its rule's switch is turned on.
        assertFalse(root.findViewById(R.id.seekbreakonedur).isEnabled());

        AppDriver.click(root, R.id.switchbreak_one);
        assertTrue(root.findViewById(R.id.seekbreakonedur).isEnabled());
        slide(root.findViewById(R.id.seekbreakonedur), 9);
        slide(root.findViewById(R.id.seekbreakonetime), 10);
        // The expected text pairs the two bar positions with the stored values below: 45 minutes
        // of break after 300 minutes of work.
        assertEquals("45 min after 5:00", text(root, R.id.textbreak_one));
        assertEquals(45, activity.m_data.getIntValue("break1_duration", 0));
        assertEquals(300, activity.m_data.getIntValue("break1_time", 0));
        // Seven hours of work is past the 5:00 threshold, so the full 45 minutes, 2700 s, is
        // required.
        assertEquals(2700, activity.m_data.getRequiredPauseForWorktime(7 * 3600));

        AppDriver.click(root, R.id.switchbreaks);
        assertEquals(View.GONE, root.findViewById(R.id.breakview).getVisibility());
        // Turning the breaks switch off both hides the rule views and drops the required pause to
        // zero.
        assertEquals(0, activity.m_data.getRequiredPauseForWorktime(7 * 3600));
    }

    @Test
    public void viewTypeIgnoreShortTimesAndAutomaticBackupAreStored() {
        View root = openSettings();
        assertTrue(selected(root.findViewById(R.id.btn_monthly)));
        AppDriver.touch(root.findViewById(R.id.btn_weekly));
        assertTrue(selected(root.findViewById(R.id.btn_weekly)));
        assertFalse(selected(root.findViewById(R.id.btn_monthly)));
        // Monthly is selected on first start; touching weekly moves the selection and stores
        // viewType 1.
        assertEquals(1, activity.m_data.getIntValue("viewType", 0));

        AppDriver.click(root, R.id.switchignore);
        assertEquals(1, activity.m_data.getIntValue("ignoreShortTimes", 0));
        AppDriver.click(root, R.id.switchautobackup);
        // The default of 1 means a missing key would fail this check, so the switch must have
        // written 0.
        assertEquals(0, activity.m_data.getIntValue("autoBackup", 1));

        activity = AppDriver.start();
        TabHost tabs = activity.findViewById(R.id.menu_tabhost);
        // A fresh start reads the stored viewType, so the fourth tab's title changes to Week.
        assertEquals("Week", ((TextView) tabs.getTabWidget().getChildAt(3).findViewById(android.R.id.title)).getText());
    }

    @Test
    public void workTimesArePickedStoredCopiedAndAveraged() {
        View root = openSettings();
        assertEquals("8:00 h", text(root, R.id.worktime_week_text));

        // Monday alone: 6 h, Mon-Fri becomes the average
        AppDriver.click(root, R.id.worktime_week);
        assertEquals("Working hours", text(root, R.id.settingsheader));
        assertEquals("< Settings", text(root, R.id.settingsback));
        AppDriver.click(root, R.id.worktimesheet_monday);
        assertEquals("Monday", text(root, R.id.settingsheader));
        assertEquals("< Working hours", text(root, R.id.settingsback));
        AppDriver.turn(root.findViewById(R.id.timePickerHour), -2);
        AppDriver.click(root, R.id.settingsback);
        assertEquals(360, activity.m_data.getIntValue("worktimeMonday", 0));
        // With the four other weekdays at the 480 min default, (360 + 4 × 480) / 5 = 456 min,
        // shown below as Ø 7:36 h.
        assertEquals(456, activity.m_data.getIntValue("worktimeMondayTillFriday", 0));
        assertEquals("6:00 h", text(root, R.id.worktimesheet_monday_text));
        assertEquals("Ø 7:36 h", text(root, R.id.worktimesheet_week_text));
        AppDriver.addEntry(activity.m_data, AppDriver.at("2024-03-05 08:00"), AppDriver.at("2024-03-05 16:00"));
        // 2024-03-05 is a Tuesday, so changing Monday leaves that day's target at 8 h.
        assertEquals(8 * 3600, activity.m_data.getWorkAndBreakForDay(AppDriver.at("2024-03-05 00:00")).required);

        // Mon-Fri: 8:36 h for all five days
        AppDriver.click(root, R.id.worktimesheet_week);
        // The Mon-Fri picker starts at the 7:36 average, so one hour up gives 8:36, which is 516
        // minutes written to all five days.
        AppDriver.turn(root.findViewById(R.id.timePickerHour), 1);
        AppDriver.click(root, R.id.settingsback);
        for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday"})
            assertEquals(516, activity.m_data.getIntValue("worktime" + day, 0));
        assertEquals("8:36 h", text(root, R.id.worktimesheet_week_text));
        AppDriver.click(root, R.id.settingsback);
        assertEquals("8:36 h", text(root, R.id.worktime_week_text));

        // Saturday opens the picker page directly
        AppDriver.click(root, R.id.worktime_saturday);
        assertEquals("Saturday", text(root, R.id.settingsheader));
        AppDriver.turn(root.findViewById(R.id.timePickerHour), 4);
        AppDriver.click(root, R.id.settingsback);
        // Saturday starts at 0 h, so four rows up gives 4:00 h, and 2024-03-09 is a Saturday.
        assertEquals("4:00 h", text(root, R.id.worktime_saturday_text));
        AppDriver.addEntry(activity.m_data, AppDriver.at("2024-03-09 08:00"), AppDriver.at("2024-03-09 09:00"));
        assertEquals(4 * 3600, activity.m_data.getWorkAndBreakForDay(AppDriver.at("2024-03-09 00:00")).required);
    }

    /** The darkest red of the wheel's lower rows, on a drawing after the first; faint edges left out. */
    private static int darkestItem(TOPicker wheel) {
        // The bitmap matches the wheel's size so that each pixel of the lower rows can be read.
        Bitmap bitmap = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(bitmap));
        // Clearing the first drawing leaves only the pixels of the second one to be measured.
        bitmap.eraseColor(0);
        wheel.draw(new Canvas(bitmap));
        int darkest = 255;
        // Only the lower third is scanned; with a height of 330, rows 220 to 329 are read.
        for (int y = wheel.getHeight() * 2 / 3; y < wheel.getHeight(); y++)
            for (int x = 0; x < wheel.getWidth(); x++)
                if (Color.alpha(bitmap.getPixel(x, y)) > 0x40)
                    darkest = Math.min(darkest, Color.red(bitmap.getPixel(x, y)));
        return darkest;
    }

    @Test
    public void theWheelDrawsGreyItemsAndAFlingCaughtByTheFingerStopsThere() {
        View root = openSettings();
        AppDriver.click(root, R.id.worktime_saturday);
        TOPicker wheel = root.findViewById(R.id.timePickerHour);
        AppDriver.pass(50);
        // Every opaque pixel in the lower rows must have red above 0x60, so items are drawn grey
        // rather than black.
        assertTrue(darkestItem(wheel) > 0x60);

        // a quick flick up over two rows, caught by a touch while the wheel still turns
        float step = wheel.getHeight() / 11f;
        float y = wheel.getHeight() / 2f;
        AppDriver.drag(wheel, 10, y, 10, y - 2 * step, 10, 100);
        AppDriver.touch(wheel);
        AppDriver.click(root, R.id.settingsback);
        // Saturday starts at 0, so the stored value must end past the two rows dragged, that is
        // beyond 2 h, after the touch catches the turning wheel.
        assertTrue(activity.m_data.getIntValue("worktimeSaturday", 0) > 2 * 60);
    }

    /**
     * Returns null when pressing the button started no new activity, as with a declined dialog.
     * Otherwise it checks that the old activity is finishing, builds the restarted one from the
     * same intent and returns it.
     */
    private TOMainActivity answer(int id, int button) {
        AppDriver.click(activity.getWindow().getDecorView(), id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        AppDriver.idle();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        if (restart == null)
            return null;
        assertTrue(activity.isFinishing());
        TOMainActivity reloaded = Robolectric.buildActivity(TOMainActivity.class, restart).setup().get();
        AppDriver.idle();
        // The reloaded app must open its pager at index 2, the page the dialog was started from.
        assertEquals(2, ((ViewPager) reloaded.findViewById(R.id.content)).getCurrentItem());
        return reloaded;
    }

    @Test
    public void resetSettingsAndDeleteAllDataAskFirst() {
        openSettings();
        activity.m_data.setIntValue("viewType", 1);
        AppDriver.addEntry(activity.m_data, AppDriver.at("2024-03-09 08:00"), AppDriver.at("2024-03-09 09:00"));

        // Declining leaves the app running and the stored viewType untouched.
        assertEquals(null, answer(R.id.resetsettings, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, activity.m_data.getIntValue("viewType", 0));
        activity = answer(R.id.resetsettings, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, activity.m_data.getIntValue("viewType", 0));
        // Resetting settings restores viewType to 0 but keeps the stored time entry.
        assertEquals(1, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM times"));

        // The old data object is kept so the check below shows that deleting all data also cleared
        // the settings it reads.
        TOData before = activity.m_data;
        before.setIntValue("viewType", 1);
        activity = answer(R.id.deletedata, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, before.getIntValue("viewType", 0));
        assertEquals(0, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM times"));
        assertEquals(0, AppDriver.count(activity.m_data, "SELECT COUNT(*) FROM times_statistic"));
    }

    @Test
    public void choosingDeutschRestartsTheAppInGerman() {
        View root = openSettings();
        Spinner languages = root.findViewById(R.id.languagespinner);
        assertEquals("English", languages.getSelectedItem());
        languages.setSelection(1);
        // Time passes so that the spinner's selection handler can run and request the restart.
        AppDriver.pass(100);

        Intent restart = shadowOf(activity).getNextStartedActivity();
        TOMainActivity german = Robolectric.buildActivity(TOMainActivity.class, restart).setup().get();
        AppDriver.idle();
        // The German header shows that the restarted app reopens on the settings page in the new
        // language.
        assertEquals("Einstellungen", text(german.getWindow().getDecorView(), R.id.settingsheader));
        AppDriver.navigate(german, R.id.navigation_startstop);
        TabHost tabs = german.findViewById(R.id.menu_tabhost);
        assertEquals("Zeit", ((TextView) tabs.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).getText());
        String date = text(german.getWindow().getDecorView(), R.id.textDate);
        // The date text is passed as the message so that a failing match shows what was displayed.
        assertTrue(date, date.matches("(Montag|Dienstag|Mittwoch|Donnerstag|Freitag|Samstag|Sonntag), .*"));
    }
}
