/*
 * Checks the monthly export reached from May's sum row in the chronicle. Each of the four formats
 * is written to the exports folder and attached to a mail through a chooser, and the tests read
 * the written file to check its rows. It also covers storage permission, the purchase lock, a
 * missing mail app, and CSV separators that depend on the locale. The data is five May 2014
 * entries, one on a Saturday, plus a half-day vacation tag with a note on the 6th.
 */
package com.zenteren.timeorg;

import static com.zenteren.timeorg.AppDriver.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Export of May 2014 by mail. May 1st 2014 is a Thursday, the 5th a Monday, the 10th a Saturday. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private TOMainActivity activity;

    @Before
    public void storeMay2014() {
        TOData data = new TOData(RuntimeEnvironment.getApplication());
        AppDriver.addEntry(data, at("2014-05-05 08:00"), at("2014-05-05 12:00"));
        AppDriver.addEntry(data, at("2014-05-05 12:30"), at("2014-05-05 17:00"));
        AppDriver.addEntry(data, at("2014-05-06 09:00"), at("2014-05-06 13:00"));
        AppDriver.addEntry(data, at("2014-05-07 09:00"), at("2014-05-07 12:00"));
        AppDriver.addEntry(data, at("2014-05-10 10:00"), at("2014-05-10 11:00"));
        // TagsAndComment is an inner class, so it is created through the data instance.
        TOData.TagsAndComment tags = data.new TagsAndComment();
        // tags 2 is the value the day page stores for Vacation, shown below as [Vacation].
        tags.tags = 2;
        tags.halfDay = true;
        tags.comment = "Doctor";
        data.setTagsAndCommentForDay(at("2014-05-06 00:00"), tags);
        data.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void installMailApp() {
        AppDriver.installApp(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), "org.example.Mail");
    }

    /** Opens 2014 in the chronicle and taps the export icon of May's summary row. */
    private void tapMayExport() {
        AppDriver.navigate(activity, R.id.navigation_chronicle);
        ListView years = activity.findViewById(R.id.historyview);
        // The year at position 1 of the year list is opened, which these tests expect to be 2014.
        AppDriver.tapItem(years, 1);
        // January 33 rows, February 30, March 33, April 32: May's summary is row 160
        AppDriver.row(years, 160).findViewById(R.id.histsum_export).performClick();
        AppDriver.idle();
    }

    private String export(int format) throws Exception {
        activity = AppDriver.buy(AppDriver.start(), "export", "exportsupport");
        installMailApp();
        tapMayExport();
        // Items 0 to 3 are HTML, full HTML, CSV and raw CSV; the two HTML forms share the .html
        // name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
        AppDriver.idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("TimeOrg - May 2014", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content Uri, not a file path.
        assertEquals("content", attached.getScheme());
        String name = format < 2 ? "TimeOrg_May_2014.html" : "TimeOrg_May_2014.csv";
        assertTrue(attached.getPath().endsWith("/" + name));
        File file = new File(Environment.getExternalStorageDirectory(), "exports/" + name);
        // The file is read back from the exports folder the attachment points at.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void html() throws Exception {
        String html = export(0);
        assertTrue(html.contains("<title>TimeOrg - May 2014</title>"));
        // May 5th: 4:00 + 4:30 = 8:30 of work, the 12:00–12:30 gap counts as a 0:30 break, and
        // 8:30 − 8:00 = +0:30.
        assertTrue(html, html.contains("<tr><td>05 May 2014</td><td>8:30</td><td class=\"\">0:30</td><td><span class=\"plus\">+0:30</span></td><td>&nbsp;</td></tr>"));
        // The half day puts the target at 4:00, so 4:00 worked gives +0:00; the note joins the
        // half-day mark, the tag and the comment.
        assertTrue(html.contains("<tr class=\"odd\"><td>06 May 2014</td><td>4:00</td><td class=\"\">&nbsp;</td><td><span class=\"plus\">+0:00</span></td><td>[½] [Vacation] Doctor</td></tr>"));
        assertTrue(html.contains("<tr><td>07 May 2014</td><td>3:00</td><td class=\"\">&nbsp;</td><td><span class=\"minus\">-5:00</span></td>"));
        // Saturdays get a weekend row class, alternating like the other rows.
        assertTrue(html.contains("<tr class=\"weekendodd\"><td>10 May 2014</td><td>1:00</td>"));
        // Total 8:30 + 4:00 + 3:00 + 1:00 = 16:30. The differences +0:30 + 0:00 − 5:00 add up to
        // −3:30 only with the Saturday hour counted fully as plus.
        assertTrue(html.contains("<tr class=\"total\"><td>Total</td><td>16:30</td><td class=\"\">0:30</td><td><span class=\"minus\">-3:30</span></td>"));
    }

    @Test
    public void htmlFull() throws Exception {
        String html = export(1);
        // The full form gives each entry its own row; a day's date and work span its entries with
        // rowspan.
        assertTrue(html, html.contains("<tr class=\"\"><td rowspan=\"2\">05 May 2014</td><td>08:00</td><td>12:00</td><td rowspan=\"2\">8:30</td>"));
        assertTrue(html.contains("<tr class=\"\"><td>12:30</td><td>17:00</td></tr>"));
        // Days without entries still get a row, with empty cells.
        assertTrue(html.contains("<tr class=\"\"><td rowspan=\"1\">01 May 2014</td><td>&nbsp;</td><td>&nbsp;</td>"));
        assertTrue(html.contains("<tr class=\"weekendodd\"><td rowspan=\"1\">10 May 2014</td><td>10:00</td><td>11:00</td>"));
        assertTrue(html.contains("<td>Total</td><td>&nbsp;</td><td>&nbsp;</td><td>16:30</td>"));
    }

    @Test
    public void csv() throws Exception {
        String[] lines = export(2).split("\n");
        assertEquals("Date,Work,Break,Difference,Note", lines[0]);
        assertEquals("01 May 2014,,,,", lines[1]);
        assertEquals("05 May 2014,8:30,0:30,+0:30,", lines[5]);
        assertEquals("06 May 2014,4:00,,+0:00,[½] [Vacation] Doctor", lines[6]);
        assertEquals("07 May 2014,3:00,,-5:00,", lines[7]);
        assertEquals("31 May 2014,,,,", lines[31]);
        assertEquals("Total,16:30,0:30,-3:30,", lines[32]);
    }

    @Test
    public void csvRaw() throws Exception {
        String[] lines = export(3).split("\n");
        assertEquals("Date,Start,End", lines[0]);
        assertEquals("05 May 2014,08:00,12:00", lines[1]);
        assertEquals("05 May 2014,12:30,17:00", lines[2]);
        assertEquals("10 May 2014,10:00,11:00", lines[5]);
        // One header plus the five entries; only days with entries appear.
        assertEquals(6, lines.length);
    }

    @Test
    public void theExportAsksForStorageAndGoesOnWhenGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = AppDriver.buy(AppDriver.start(), "export", "exportsupport");
        installMailApp();
        tapMayExport();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppDriver.idle();
        File file = new File(Environment.getExternalStorageDirectory(), "exports/TimeOrg_May_2014.csv");
        // Nothing is written while the permission is missing; the export waits for the answer.
        assertFalse(file.exists());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting in the shadow as well makes later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result resumes the pending CSV export without the dialog being used again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(file.exists());
    }

    @Test
    public void csvUsesSemicolonsWhereTheDecimalSeparatorIsACommaAndDropsTheBreaksWhenOff() {
        Locale before = Locale.getDefault();
        TOData data = new TOData(RuntimeEnvironment.getApplication());
        data.setIntValue("breakControl", 0);
        TOExportGenerator generator = new TOExportGenerator(RuntimeEnvironment.getApplication(), data);
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        try {
            // In the German locale the decimal separator is a comma, so fields are split by
            // semicolons. With breakControl 0 the Break column is missing, and 05.05.2014 is the
            // Monday of the week holding the 7th.
            Locale.setDefault(Locale.GERMANY);
            String csv = generator.generateExport("csv", data.getWorkAndBreakForWeekArray(at("2014-05-07 00:00")), null, "", day);
            assertTrue(csv, csv.startsWith("Date;Work;Difference;Note\n05.05.2014;8:30;+0:30;\n"));
            Locale.setDefault(Locale.UK);
            // The HTML keeps a Break heading but marks it hidden.
            String html = generator.generateExport("html", data.getWorkAndBreakForWeekArray(at("2014-05-07 00:00")), null, "", day);
            assertTrue(html, html.contains("<th class=\"hidden\">Break</th>"));
        } finally {
            // The default locale is restored even when an assertion fails, so later tests keep the
            // locale they started with.
            Locale.setDefault(before);
        }
    }

    @Test
    public void unpaidExportAsksToBuyAndExportsNothing() {
        activity = AppDriver.start();
        installMailApp();
        tapMayExport();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Export needs the full version or the export feature", shadowOf(dialog).getTitle());
        assertEquals("Buy export", dialog.getListView().getAdapter().getItem(1));
        // Item 1 starts a purchase the store doesn't complete.
        shadowOf(dialog).clickOnItem(1);
        AppDriver.awaitPurchase(activity);
        assertFalse(TOApplication.gMainApp.isExportAvailable(activity));
        // No exports folder means no file was ever written.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "exports").exists());
    }

    @Test
    public void noMailAppShowsTheErrorAndWritesNothing() throws Exception {
        activity = AppDriver.buy(AppDriver.start(), "export", "exportsupport");
        tapMayExport();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppDriver.idle();
        // The mail app is checked before any file is written, so the exports folder is never
        // created.
        assertEquals("No mail app was found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "exports").exists());
    }
}
