/*
 * Wraps Robolectric calls into user-level steps for the tests. start builds a fresh main activity.
 * The touch helpers send down, move, move and up events, and idle or pass run the main looper so
 * posted work finishes before a test reads the screen. The data helpers write entries and run
 * single-value SQL queries against TOData's database. Helpers that change the screen idle
 * afterwards, so callers can check results straight away.
 */
package com.zenteren.timeorg;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.zenteren.timeorg.util.IabHelper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user does, and sets up stored days, for the tests. */
final class AppDriver {
    private AppDriver() {
    }

    static TOMainActivity start() {
        // FileProvider keeps the storage folders it saw in a static cache; Robolectric gives each
        // test new folders, a phone keeps its own.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup() runs the activity through create, start and resume; the idle after it lets work
        // posted during startup finish.
        TOMainActivity activity = Robolectric.buildActivity(TOMainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Taps an item of the bottom navigation. */
    static void navigate(TOMainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle();
    }

    /** Another app on the phone that handles intent, such as a mail app or a file picker. */
    static void installApp(Intent intent, String name) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example";
        app.activityInfo.name = name;
        // With this entry the shadowed package manager resolves intents matching intent, so the
        // app sees a handler for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, for animations and the list's delayed taps. */
    static void pass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The row at position, scrolled into view. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        pass(50);
        // Children are indexed from the first visible position: with rows 60 to 72 on screen,
        // position 68 is child 8.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tapItem(ListView list, int position) {
        View row = row(list, position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A finger moving from (x0, y0) to (x1, y1) over the view. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        drag(view, x0, y0, x1, y1, 2000, 1000);
    }

    /** The same finger taking stepMillis between its events, then waitMillis passing. */
    static void drag(View view, float x0, float y0, float x1, float y1, long stepMillis, int waitMillis) {
        // All four events share the down time t. With the defaults they are 2000 ms apart, so the
        // up comes 6000 ms after the down in event time, and then 1000 ms of looper time pass.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + stepMillis, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2 * stepMillis, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3 * stepMillis, MotionEvent.ACTION_UP, x1, y1, 0));
        pass(waitMillis);
    }

    static void touch(View view) {
        // Down and up land on one point with no movement, so the view gets a real touch sequence
        // instead of a performClick.
        drag(view, 1, 1, 1, 1);
    }

    /** A right-to-left swipe over the list's row at position. */
    static void swipeLeft(ListView list, int position) {
        View row = row(list, position);
        // getTop is relative to the list, so y is the middle of the row in the list's own
        // coordinates, where the list receives the events.
        float y = row.getTop() + row.getHeight() / 2f;
        // On a list 1000 wide, the finger goes from x 800 to x 200.
        drag(list, list.getWidth() * 0.8f, y, list.getWidth() * 0.2f, y);
    }

    /** Turns a picker wheel by the given number of items, up for a positive number. */
    static void turn(TOPicker picker, int items) {
        pass(50);
        // One item is taken as an eleventh of the height. For a 440-high picker, step is 40, and
        // items = -1 drags from y 220 down to 260.
        float step = picker.getHeight() / 11f;
        float y = picker.getHeight() / 2f;
        drag(picker, 10, y, 10, y - items * step);
    }

    /** Waits, idling the main thread, until a purchase started on it has finished. */
    static void awaitPurchase(TOMainActivity activity) {
        View overlay = activity.findViewById(R.id.progressBarHolder);
        long end = System.currentTimeMillis() + 10000;
        // Polls in wall-clock time, at least once. After 10 s it stops waiting without failing, so
        // the caller's assertions decide the outcome.
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        } while ((TOApplication.gMainApp.inBuyAction || overlay.getVisibility() == View.VISIBLE)
                && System.currentTimeMillis() < end);
        idle();
    }

    /** The store sells sku (the test's own call), then the app's purchase flow buys feature. */
    static TOMainActivity buy(TOMainActivity activity, String sku, String feature) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        IabHelper.markBought(activity, sku);
        activity.StartPurchase(feature);
        awaitPurchase(activity);
        // Callers go on with the returned activity, built after the purchase, rather than the one
        // they passed in.
        return start();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** "yyyy-MM-dd HH:mm" in local time. */
    static Date at(String time) {
        try {
            // Creates a new formatter on each call, in the JVM's default time zone; a string that
            // doesn't match throws IllegalArgumentException naming that string.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
        } catch (ParseException e) {
            throw new IllegalArgumentException(time, e);
        }
    }

    /** Stores an entry the way the chronicle's editor does. */
    static void addEntry(TOData data, Date from, Date to) {
        data.setDateInDB(TOTimeData.timeDataWithDate(from, to, 0, -1));
    }

    static long count(TOData data, String sql, String... args) {
        // longForQuery reads the first column of the first row; args bind to the ? placeholders in
        // order.
        return DatabaseUtils.longForQuery(data.getReadableDatabase(), sql, args);
    }

    static String query(TOData data, String sql, String... args) {
        return DatabaseUtils.stringForQuery(data.getReadableDatabase(), sql, args);
    }
}
