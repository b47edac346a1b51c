/*
 * Checks the backup features end to end from the settings page. It covers what stays locked until
 * the store sells a product, and creating, listing, renaming, mailing, restoring and deleting a
 * backup in the backups folder on external storage. It also covers the daily automatic backup on
 * stop, importing a picked file, and asking for the storage permission. The helpers keep the
 * current activity in a field, and backupNames reads the folder directly, so results are checked
 * on disk as well as on screen.
 */
package com.zenteren.timeorg;

import static com.zenteren.timeorg.AppDriver.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private TOMainActivity activity;

    /**
     * Granted before every test, so only the permission test has to deny it.
     */
    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private View openSettings(TOMainActivity started) {
        activity = started;
        AppDriver.navigate(activity, R.id.navigation_setting);
        return activity.getWindow().getDecorView();
    }

    private static File backups() {
        return new File(Environment.getExternalStorageDirectory(), "backups");
    }

    private static String[] backupNames() {
        String[] names = backups().list();
        // list() returns null when the folder doesn't exist yet, which counts here as no backups.
        return names == null ? new String[0] : names;
    }

    private static void chooseInLatestDialog(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppDriver.idle();
    }

    @Test
    public void purchasesStayLockedUntilTheStoreSellsThem() {
        activity = AppDriver.start();
        AppDriver.click(activity.getWindow().getDecorView(), R.id.btn_buyme);
        // The buy button starts a purchase the store never completes. The full version stays
        // locked, no dialog remains, and the progress overlay is hidden again.
        AppDriver.awaitPurchase(activity);
        assertFalse(TOApplication.gMainApp.isFullVersionAvailable(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarHolder).getVisibility());

        View root = openSettings(activity);
        AppDriver.click(root, R.id.btnrestore);
        // Restoring finds nothing bought: the toast still reports success, yet backup stays
        // unavailable.
        AppDriver.awaitPurchase(activity);
        assertEquals("Your purchases are restored.", ShadowToast.getTextOfLatestToast());
        assertFalse(TOApplication.gMainApp.isBackupAvailable(activity));

        // The premium product unlocks more than the feature named in the call: export becomes
        // available, and the buy button and the trial box disappear.
        activity = AppDriver.buy(activity, "premium", "noads");
        assertEquals("Thank you for buying the full version!", ShadowToast.getTextOfLatestToast());
        assertTrue(TOApplication.gMainApp.isExportAvailable(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_buyme).getVisibility());
        root = openSettings(activity);
        assertEquals(View.GONE, root.findViewById(R.id.trialcontainer).getVisibility());
    }

    @Test
    public void unpaidBackupsAskToBuy() {
        View root = openSettings(AppDriver.start());
        // Each of the three backup buttons must stop at the same buy dialog, whose second item
        // offers the backup feature.
        for (int button : new int[]{R.id.btncreatebackup, R.id.btnrestorebackup, R.id.localbackups}) {
            AppDriver.click(root, button);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Backups need the full version or the backup feature", shadowOf(dialog).getTitle());
            assertEquals("Buy backup", dialog.getListView().getAdapter().getItem(1));
            // Dismissed before the next button is tapped, so only one dialog is open at a time.
            dialog.dismiss();
        }
        assertEquals(0, backupNames().length);
        // Page 0 still showing proves the local-backups button didn't open the list.
        assertEquals(0, ((ViewPager) root.findViewById(R.id.settingscontent)).getCurrentItem());
    }

    @Test
    public void aBoughtBackupIsCreatedListedRenamedRestoredMailedAndDeleted() throws Exception {
        activity = AppDriver.buy(AppDriver.start(), "backup", "backupsupport");
        // Added after buy, since buy hands back a new activity and that activity's m_data is the
        // one in use.
        AppDriver.addEntry(activity.m_data, at("2024-03-04 08:00"), at("2024-03-04 12:00"));
        assertEquals("Thank you for buying the backup feature!", ShadowToast.getTextOfLatestToast());
        View root = openSettings(activity);

        AppDriver.click(root, R.id.btncreatebackup);
        assertEquals("Backup created.", ShadowToast.getTextOfLatestToast());
        String[] names = backupNames();
        assertEquals(1, names.length);
        // Names are the creation time, year-month-day then hour-minute-second, with the
        // .timeorg-backup ending.
        assertTrue(names[0], names[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.timeorg-backup"));
        // This second entry is added after the backup, so a restore that works leaves one row, not
        // two.
        AppDriver.addEntry(activity.m_data, at("2024-03-05 08:00"), at("2024-03-05 12:00"));

        // the list: name, date and size
        AppDriver.click(root, R.id.localbackups);
        assertEquals("Local backups", ((TextView) root.findViewById(R.id.settingsheader)).getText());
        ListView list = root.findViewById(R.id.backup_listview);
        View row = AppDriver.row(list, 0);
        assertEquals(names[0].replace(".timeorg-backup", ""), ((TextView) row.findViewById(R.id.backup_title)).getText());
        // Uses integer division: a 3000-byte file shows as 2 KB.
        long kb = new File(backups(), names[0]).length() / 1024;
        assertTrue(((TextView) row.findViewById(R.id.backup_comment)).getText().toString().endsWith(" (" + kb + " KB)"));

        // rename
        AppDriver.tapItem(list, 0);
        // Dialog items: 0 restores, 1 mails, 2 renames.
        chooseInLatestDialog(2);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        name.setText("before");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The typed name gets the .timeorg-backup ending added back.
        assertEquals("before.timeorg-backup", backupNames()[0]);

        // send by mail
        Intent sendTo = new Intent(Intent.ACTION_SENDTO);
        sendTo.setType("message/rfc822");
        AppDriver.installApp(sendTo, "org.example.Mail");
        AppDriver.tapItem(list, 0);
        chooseInLatestDialog(1);
        // The activity started is a chooser; the mail itself travels in its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("TimeOrg - Database Export", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/before.timeorg-backup"));

        // restore: the data of the backup comes back
        AppDriver.tapItem(list, 0);
        chooseInLatestDialog(0);
        assertEquals("Backup restored.", ShadowToast.getTextOfLatestToast());
        // Restore ends by starting the main activity again. Building it from that intent and
        // counting rows shows the database holds only the entry that was backed up.
        TOMainActivity restored = Robolectric.buildActivity(TOMainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(1, AppDriver.count(restored.m_data, "SELECT COUNT(*) FROM times"));

        // delete with a swipe
        AppDriver.swipeLeft(list, 0);
        // The swipe reveals the row's delete button; clicking it removes both the file and the
        // row.
        View delete = AppDriver.row(list, 0).findViewById(R.id.backup_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(0, backupNames().length);
        assertEquals(0, list.getCount());
    }

    @Test
    public void automaticBackupRunsOnStopOnceADay() {
        ActivityController<TOMainActivity> controller = Robolectric.buildActivity(TOMainActivity.class).setup();
        controller.pause().stop();
        // No purchase has been made yet, so stopping writes nothing.
        assertEquals(0, backupNames().length);

        AppDriver.buy(controller.get(), "backup", "backupsupport");
        controller = Robolectric.buildActivity(TOMainActivity.class).setup();
        controller.pause().stop();
        assertEquals(1, backupNames().length);
        // The day of the last automatic backup is kept as whole days since the epoch: at
        // 1,000,000,000,000 ms that is 11574.
        assertEquals((int) (System.currentTimeMillis() / 86400000), controller.get().m_data.getIntValue("lastautobackup", 0));

        new File(backups(), backupNames()[0]).delete();
        // The file is gone, but the stored day is today, so a second stop on the same day writes
        // no new backup.
        controller.restart().resume().pause().stop();
        assertEquals(0, backupNames().length);
    }

    private void pick(String displayName) throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), "exports/" + displayName);
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Every picked file gets the same SQLite header text, so the refusal of notes.txt
            // below can only come from its name.
            out.write("SQLite format 3".getBytes());
        }
        AppDriver.click(activity.getWindow().getDecorView(), R.id.btnrestorebackup);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The restore button asks another app for a file, using request code 333.
        assertEquals(333, chooser.requestCode);
        // The answer is a content Uri from the app's FileProvider; clearing the provider's cache
        // in AppDriver.start keeps its root pointing at this test's storage.
        Intent result = new Intent().setData(FileProvider.getUriForFile(activity, "com.zenteren.timeorg.fileprovider", picked));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        AppDriver.idle();
    }

    @Test
    public void aPickedBackupFileIsImportedAndAnotherFileRefused() throws Exception {
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        open.addCategory(Intent.CATEGORY_OPENABLE);
        open.setType("*/*");
        // A file-picking app is registered so the restore button's intent resolves.
        AppDriver.installApp(open, "org.example.Files");
        openSettings(AppDriver.buy(AppDriver.start(), "backup", "backupsupport"));

        pick("old.timeorg-backup");
        assertEquals("Backup file imported.", ShadowToast.getTextOfLatestToast());
        // The picked file is copied byte for byte into backups under its own name.
        assertEquals("SQLite format 3", new String(Files.readAllBytes(new File(backups(), "old.timeorg-backup").toPath())));

        pick("notes.txt");
        assertEquals("This is not a TimeOrg backup file.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Still one backup: the refused file wasn't copied.
        assertEquals(1, backupNames().length);
    }

    @Test
    public void storagePermissionIsAskedAndTheBackupGoesOnOnlyWhenGranted() {
        // Denied before the activity starts, overriding the grant made in @Before.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View root = openSettings(AppDriver.buy(AppDriver.start(), "backup", "backupsupport"));

        AppDriver.click(root, R.id.btncreatebackup);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The denial is passed to the activity's result handler, and the app answers with an
        // explanation and writes nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("TimeOrg needs the storage permission for this.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, backupNames().length);

        // asked again, and nothing written while it is denied
        AppDriver.click(root, R.id.btncreatebackup);
        // A second tap asks again instead of remembering the refusal.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, backupNames().length);
        request = shadowOf(activity).getLastRequestedPermission();
        // The shadow's permission is granted too, since the result array alone doesn't change what
        // permission checks report.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the backup that was asked for goes ahead without another tap.
        assertEquals(1, backupNames().length);
    }
}
