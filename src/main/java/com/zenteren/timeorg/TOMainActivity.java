/*
 * Hosts a three-page pager driven by a bottom navigation bar, owns the TOData store, and runs the
 * backup, import, restore and purchase flows. The store is created in onCreate, closed in
 * onDestroy and replaced in RestoreDB. Purchases run on a background task that shows a
 * touch-blocking overlay and polls the application object's flags until the purchase ends. Storage
 * permission goes through RequestExternalPermission, which keeps one listener that
 * onRequestPermissionsResult calls once access is granted. onStop takes an automatic backup at
 * most once a day.
 */
package com.zenteren.timeorg;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TOMainActivity extends TOBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Index of the page to show. Login loads it from the "LoginDefaultPage" setting (default 1),
	 * and Logout saves it there before falling back to 0.
	 */
	public int SelectedMenuPos = 0;
    public TOData m_data = null;
	private PagerAdapter mAdapter;
	private ViewPager viewPager;
    public TOFragmentStartStop m_StartStopPage = null;
    /**
     * Set to this in onCreate; the purchase task and BackupDB use it to reach the activity.
     */
    TOMainActivity mainActivity = null;
    AlphaAnimation m_inAnimation;
    AlphaAnimation m_outAnimation;
    // Progress bar Holder
    private FrameLayout m_progressBarHolder;
    /**
     * Maps the three navigation items to pager pages 0, 1 and 2; any other id is reported as not
     * handled.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_startstop:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.navigation_chronicle:
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.navigation_setting:
                    viewPager.setCurrentItem(2);
                    return true;
            }
            return false;
        }
    };
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        mainActivity = this;

		viewPager = findViewById(R.id.content);
        BottomNavigationView navigation = findViewById(R.id.navigation);

		mAdapter = new TOFragmentAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

		// After the application flags a restart from settings, the settings tab is selected once
		// and the flag is cleared, so later launches open normally.
		if (TOApplication.gMainApp.RestartFromSettings)
        {
            navigation.setSelectedItemId(R.id.navigation_setting);
            TOApplication.gMainApp.RestartFromSettings = false;
        }

        // progress bar view
        m_progressBarHolder = findViewById(R.id.progressBarHolder);
        // Returning true consumes every touch, so the controls under the overlay can't be used
        // while it is visible.
        m_progressBarHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disable touch on transparent view
                return true;
            }
        });

        m_data = new TOData(this);
	}

	@Override
    protected void onStart()
    {
        super.onStart();
    }

	@Override
	protected void onDestroy()
    {
        if (m_data != null)
        {
            m_data.close();
            m_data = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        if (m_data != null)
        {
            TOApplication appl = TOApplication.gMainApp;

            if (appl.isBackupAvailable(this))
            {
                // Automatic backup is on by default (setting 1) and runs only when the application
                // reports that backups are available.
                int autobackup = m_data.getIntValue("autoBackup", 1);
                if (autobackup == 1)
                {
                    int lastAutoBackup = m_data.getIntValue("lastautobackup", 0);
                    // Day number since the epoch in UTC: milliseconds divided by 86400000, the
                    // count of milliseconds in a day. A stored 0 means no automatic backup has run
                    // yet.
                    int todayday = (int)(new Date().getTime() / 86400000);

                    boolean needBackup = lastAutoBackup == 0;

                    // Any later day number triggers a backup, e.g. last 19000 and today 19001
                    // gives 1 > 0. A second stop on the same day gives 0 and is skipped.
                    if (!needBackup && (todayday - lastAutoBackup) > 0) // daily
                        needBackup = true;

                    if (needBackup) {
                        BackupDB(true);
                        // The day is recorded as soon as BackupDB returns; when permission had to
                        // be asked for first, the file is written later from the permission
                        // callback.
                        m_data.setIntValue("lastautobackup", todayday);
                    }
                }
            }
        }
        super.onStop();
    }


    /**
     * Acts only when logged out: logs in, switches to the saved default page and lets the
     * start/stop page update its tabs if it exists.
     */
    public void Login()
    {
        if (m_data.isLoggedIn == false)
        {
            m_data.login();
            SelectedMenuPos = m_data.getIntValue("LoginDefaultPage", 1);
            if (m_StartStopPage != null)
                m_StartStopPage.RefreshTabPosition();
        }

    }
    /**
     * Acts only when logged in. Page 0 is never saved as the default, so the setting keeps the
     * last other page.
     */
    public void Logout()
    {
        if (m_data.isLoggedIn == true)
        {
            m_data.logout();
            if (SelectedMenuPos != 0)
                m_data.setIntValue("LoginDefaultPage", SelectedMenuPos);
            SelectedMenuPos = 0; // ButtonPage
            if (m_StartStopPage != null)
                m_StartStopPage.RefreshTabPosition();
        }
    }

    /**
     * Shows the application's last purchase error message in a dialog with a Close button.
     */
    public void PurchaseError()
    {
        if (TOApplication.gMainApp.lastPurchaseError != "")
        {
            new AlertDialog.Builder(this)
                    .setTitle("TimeOrg Purchase Error")
                    .setMessage(TOApplication.gMainApp.lastPurchaseError)
                    .setPositiveButton("Close", null)
                    .show();
        }
    }

    /**
     * Runs a purchase or restore in the background while a fading overlay blocks input. When it
     * ends, the overlay fades out, and the activity reloads on success or shows the purchase error
     * otherwise.
     */
    private class PurchaseOverlayTask extends AsyncTask<String, Void, Boolean>
    {
        Context context;

        public PurchaseOverlayTask (Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            m_inAnimation = new AlphaAnimation(0f, 1f);
            m_inAnimation.setDuration(200);
            m_progressBarHolder.setAnimation(m_inAnimation);
            m_progressBarHolder.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            m_outAnimation = new AlphaAnimation(1f, 0f);
            m_outAnimation.setDuration(200);
            m_progressBarHolder.setAnimation(m_outAnimation);
            m_progressBarHolder.setVisibility(View.GONE);

            if (result) // buy is successfull
                ReloadView();
            else
                PurchaseError();
        }

        @Override
        protected Boolean doInBackground(String... param) {
            // The single parameter is a product id or "restore", handed to the application's
            // purchase starter.
            String productID = param[0];
            TOApplication.gMainApp.StartPurchaseFeature(context, productID, mainActivity);
            // Waits in 10 ms steps until the application clears inBuyAction, then reads the
            // outcome from resultBuyAction. An interrupt does not end the wait.
            while (TOApplication.gMainApp.inBuyAction) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            return TOApplication.gMainApp.resultBuyAction;
        }

        }

    public void StartPurchase(String accountTag)
    {
        new PurchaseOverlayTask(this).execute(accountTag);
    }

    /**
     * Same flow as a purchase, with "restore" as the product id.
     */
    public void StartRestore()
    {
        new PurchaseOverlayTask(this).execute("restore");
    }

    /**
     * Starts a new instance of this activity and finishes the current one, so every page is
     * rebuilt from fresh state.
     */
    public void ReloadView()
    {
        Intent intent = new Intent(this, TOMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * List position 0 starts the "noads" purchase and position 1 "backupsupport"; Cancel only
     * closes the dialog.
     */
    public void ShowBackupBuyRequest()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.upgrade_backup_header));

        ArrayAdapter<String> arr = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        arr.add(getResources().getString(R.string.settings_trial_btn_upgrade));
        arr.add(getResources().getString(R.string.settings_trial_btn_buy_backup));

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        alert.setAdapter(arr, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                    StartPurchase("noads");
                else if (which == 1)
                    StartPurchase("backupsupport");
            }
        });
        alert.show();
    }

    /**
     * Same dialog as the backup offer, but position 1 starts "exportsupport".
     */
    public void ShowExportBuyRequest()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.upgrade_export_header));

        ArrayAdapter<String> arr = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

        arr.add(getResources().getString(R.string.settings_trial_btn_upgrade));
        arr.add(getResources().getString(R.string.settings_trial_btn_buy_export));

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        alert.setAdapter(arr, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                    StartPurchase("noads");
                else if (which == 1)
                StartPurchase("exportsupport");
            }
        });
        alert.show();
    }

    /**
     * Keeps the autoBackup argument across the permission request, so the retry after access is
     * granted runs in the same mode.
     */
    private Boolean mBackupAuto;

    /**
     * Writes a time-stamped copy of the database into the external "backups" folder; only a manual
     * backup shows the confirmation toast.
     */
    public void BackupDB(Boolean autoBackup)
    {
        // Without access, the first call sets the flag, asks for permission and returns. The
        // granted callback calls again; the set flag lets that call pass this check, and the next
        // line clears it. A denial clears it in onRequestPermissionsResult.
        if (mBackupPermission == false && needsPermissionRequest())
        {
            mBackupPermission = true;
            mBackupAuto = autoBackup;

            mainActivity.RequestExternalPermission(new OnPermissionGrantedListener()
            {
                public void OnPermissionGranted()
                {
                    BackupDB(mBackupAuto);
                }
            });
            return;
        }

        mBackupPermission = false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        // Hyphens stand in for colons in the time, e.g. 14:05:09 becomes "14-05-09", and the names
        // sort by the time they were taken.
        String fileName = sdf.format(Calendar.getInstance().getTime());

        fileName += ".timeorg-backup";

        final String DIR_BACKUP = Environment.getExternalStorageDirectory()
                + File.separator + "backups" + File.separator;
        File bdir = new File(DIR_BACKUP);
        if (!bdir.exists())
            bdir.mkdirs();

        m_data.createBackup(DIR_BACKUP + fileName);

        if (!autoBackup)
        {
            Toast.makeText(this, getResources().getString(R.string.backupdone), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system document picker for any file type; the chosen file arrives in
     * onActivityResult under request code 333.
     */
    public void PlayBackDB()
    {
        // choose a file via the system's file browser
        PackageManager packmgr = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        // If no app can handle the picker intent, an error is shown instead of starting it.
        List<ResolveInfo> list = packmgr.queryIntentActivities(intent, 0);
        // if no suitable activity is found, show an error message
        if (list.size() == 0) {
            m_data.showError(getResources().getString(R.string.importerror));
            return;
        }
        startActivityForResult(Intent.createChooser(intent, "Import database file..."), 333/* READ_REQUEST_CODE */);
        // onActivityResult will handle it
    }

    /**
     * True while write access to external storage is not yet granted.
     */
    Boolean needsPermissionRequest()
    {
        // Permission has not been granted and must be requested.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    public interface OnPermissionGrantedListener
    {
        public void OnPermissionGranted();
    }

    private static final int MY_ACCESS_WRITE_EXTERNAL_STORAGE = 1;
    private Boolean mBackupPermission = false;
    /**
     * Only the latest listener is kept; a new request replaces one that is still pending.
     */
    private OnPermissionGrantedListener permissionListener;

    void RequestExternalPermission(OnPermissionGrantedListener listener)
    {
        permissionListener = listener;

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_ACCESS_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            switch (requestCode)
            {
                case MY_ACCESS_WRITE_EXTERNAL_STORAGE:
                    if (permissionListener != null)
                        permissionListener.OnPermissionGranted();
            }
        }
        else
        {
            // App_storage permissions needed; the next backup asks again
            mBackupPermission = false;
            m_data.showError(getResources().getString(R.string.permissionneeded));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Code 333 with RESULT_OK is a picked import file. Every other result goes to the purchase
        // helper, if one exists.
        if (requestCode == 333 && resultCode == RESULT_OK) // for restore
        {
            // this filename is used, if we have to ask for permission.
            if (resultData != null)
            {
                Uri uri = resultData.getData();

                // The display name is read from the content provider because the Uri itself need
                // not contain the file name.
                Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    cursor.close();

                    int pos = displayName.lastIndexOf(".");
                    // Only files whose text after the last dot is "timeorg-backup" are accepted;
                    // any other file shows an error.
                    if (displayName.substring(pos+1, displayName.length()).equals("timeorg-backup"))
                    {
                        // Name and Uri are kept in fields because WriteBackupFile may run later,
                        // from the permission callback.
                        newBackupDisplayName = displayName;
                        BackupSelectedUri = uri;

                        if (needsPermissionRequest())
                        {
                            RequestExternalPermission(new OnPermissionGrantedListener()
                            {
                                public void OnPermissionGranted()
                                {
                                    WriteBackupFile();
                                }
                            });
                        }
                        else
                            WriteBackupFile();
                    }
                    else
                    {
                        m_data.showError(getResources().getString(R.string.wrongfileerror));
                    }
                }
            }
        }
        else
        {
            if (TOApplication.gMainApp.mHelper != null)
                TOApplication.gMainApp.mHelper.handleActivityResult(requestCode, resultCode, resultData);
        }
    }

    private String newBackupDisplayName;
    private Uri BackupSelectedUri;

    /**
     * Copies the picked file into the backups folder under its display name, replacing a file with
     * the same name; the database itself is not changed here. Both success and an IOException show
     * a message.
     */
    private void WriteBackupFile()
    {
        try
        {
            final String DIR_BACKUP = Environment.getExternalStorageDirectory()
                    + File.separator + "backups";
            File bdir = new File(DIR_BACKUP);
            if (!bdir.exists())
                bdir.mkdirs();

            // getName keeps only the last part of the display name, so the copy always lands
            // directly in the backups folder.
            File outFile = new File(DIR_BACKUP, new File(newBackupDisplayName).getName());
            outFile.delete();

            InputStream inStream = getContentResolver().openInputStream(BackupSelectedUri);
            OutputStream outStream = new FileOutputStream(outFile);

            try
            {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB blocks until read returns -1 at the end of the stream.
                while ((len = inStream.read(buf)) > 0)
                    outStream.write(buf, 0, len);
            } finally
            {
                outStream.close();
                inStream.close();
            }

            Toast.makeText(this, getResources().getString(R.string.backuprestoreok), Toast.LENGTH_SHORT).show();
        }
        catch (IOException e)
        {
            m_data.showError(getResources().getString(R.string.backuprestoreerror));
        }
    }

    /**
     * Overwrites the app database file "TimeOrg.db" with the given file, then reopens the store
     * and restarts the activity. A missing file returns with nothing changed.
     */
    void RestoreDB(String path)
    {
        File restoreFile = new File(path);

        String currentDBPath = getDatabasePath("TimeOrg.db").getPath();

        if (!restoreFile.exists())
            return;

        Logout(); // to be sure, that the state is saved to settings

        // The store is closed and dropped before its file is overwritten; a new TOData is created
        // only after the copy succeeds.
        if (m_data != null)
            m_data.close();
        m_data = null;

        try
        {
            FileInputStream is = new FileInputStream(restoreFile);

            OutputStream out_os = new FileOutputStream(currentDBPath);

            try
            {
                byte[] buf = new byte[1024];
                int length;
                while ((length = is.read(buf)) > 0)
                    out_os.write(buf, 0, length);

                out_os.flush();
            } finally
            {
                out_os.close();
                is.close();
            }

            Toast.makeText(this, getResources().getString(R.string.backuprestore), Toast.LENGTH_SHORT).show();
            m_data = new TOData(this);
            // Login values are reset on the fresh store before the reload shows the restored data.
            m_data.resetLoginValues();
            ReloadView();
        }
        catch (final IOException e)
        {
            // On failure a dialog shows the message and its Close button finishes the activity;
            // m_data stays null in that case.
            final String errorMessage = "Error in restore file: " + e.getMessage();

            // show the error on an AlertDialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("TimeOrg Internal Error")
                    .setMessage(errorMessage)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finish();
                        }
                    })
                    .show();
        }
    }
}
