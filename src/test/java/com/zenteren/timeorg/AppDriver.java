package com.zenteren.timeorg;

import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.robolectric.Robolectric;

/** Drives the app as a user does, and sets up stored days, for the tests. */
final class AppDriver {
    private AppDriver() {
    }

    static TOMainActivity start() {
        TOMainActivity activity = Robolectric.buildActivity(TOMainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** "yyyy-MM-dd HH:mm" in local time. */
    static Date at(String time) {
        try {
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
        return DatabaseUtils.longForQuery(data.getReadableDatabase(), sql, args);
    }

    static String query(TOData data, String sql, String... args) {
        return DatabaseUtils.stringForQuery(data.getReadableDatabase(), sql, args);
    }
}
