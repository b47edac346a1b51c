/*
 * Builds the main settings page, which is nested inside a TOFragmentSettings parent and hosted by
 * a TOMainActivity. onCreateView reads persisted integer flags and values from the activity's
 * m_data store and pushes them into switches, seek bars, select buttons and a language spinner. It
 * then attaches listeners that write each change back through m_data.setIntValue. Work-time rows
 * are filled in by updateWorkTimes from the parent's mCurrentTimeValues map, and tapping them
 * hands control back to the parent, which switches its header. Purchase, restore and backup
 * actions go to the activity, with backup actions gated by TOApplication.gMainApp availability
 * checks.
 */
package com.zenteren.timeorg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class TOFragmentSettingsMain extends Fragment {

    /**
     * Keys for the m_data integer store; every flag is stored as 1 for on and 0 for off, and
     * getIntValue supplies the default when a key has not been written yet.
     */
    public static final String BREAK_CTRL =
            "breakControl";
    public static final String AUTO_BACKUP =
            "autoBackup";
    public static final String VIEW_TYPE_IDX =
            "viewType";
    public static final String IGNORE_SWITCH =
            "ignoreShortTimes";
    public static final String SHOW_BADGE =
            "showBadgeOnHomeScreen";
    public static final String BREAK_CTRL_ONE =
            "break1_enabled";
    /**
     * Break duration in minutes; the slider writes multiples of 5.
     */
    public static final String BREAK_CTRL_DUR_ONE =
            "break1_duration";
    /**
     * Break start time in minutes, shown as hours and minutes, so the default of 360 reads as
     * 6:00; the slider writes multiples of 30.
     */
    public static final String BREAK_CTRL_TIME_ONE =
            "break1_time";
    public static final String BREAK_CTRL_SECOND =
            "break2_enabled";
    public static final String BREAK_CTRL_DUR_SECOND =
            "break2_duration";
    public static final String BREAK_CTRL_TIME_SECOND =
            "break2_time";
    public static final String BREAK_CTRL_THIRD =
            "break3_enabled";
    public static final String BREAK_CTRL_DUR_THIRD =
            "break3_duration";
    public static final String BREAK_CTRL_TIME_THIRD =
            "break3_time";

    /**
     * Spinner position of the language last applied, compared in the spinner listener so
     * reselecting the current language does not trigger a restart.
     */
    private int lastLangPos = 0;
    /**
     * Set in onCreateView; every handler and updateWorkTimes look views up through it, so none of
     * them may run before the view is created.
     */
    private View rootView = null;
    /**
     * Parent settings fragment that owns mCurrentTimeValues and mCurrentWorkTimeId and switches
     * the header shown for editing.
     */
    private TOFragmentSettings ParentFragment = null;
    /**
     * Hosting activity; its m_data field is the store every setting here is read from and written
     * to.
     */
    private TOMainActivity mainActivity = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings_main, container, false);
        // Both casts throw ClassCastException if the fragment is hosted anywhere other than
        // TOFragmentSettings inside TOMainActivity.
        ParentFragment = (TOFragmentSettings) getParentFragment();
        mainActivity = (TOMainActivity) getActivity();

        // in case of trialmode, we show the buy fullversion and restore button
        if (IsTrialMode()) {
            // The trial container and its buttons are made visible only in this branch, so a
            // full-version user never gets the upgrade or restore buttons wired.
            rootView.findViewById(R.id.trialcontainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btnupgrade).setOnClickListener(BuyFullVersionHandler);
            rootView.findViewById(R.id.btnrestore).setOnClickListener(RestoreHandler);

            // The export and backup purchase buttons are checked only inside trial mode, and each
            // is shown only while its own feature is not yet available.
            if (IsExportNotAvailable()) {
                View exportButton = rootView.findViewById(R.id.btnbuyexport);
                exportButton.setVisibility(View.VISIBLE);
                exportButton.setOnClickListener(BuyExportHandler);
            }
            if (IsBackupNotAvailable()) {
                View backupButton = rootView.findViewById(R.id.btnbuybackup);
                backupButton.setVisibility(View.VISIBLE);
                backupButton.setOnClickListener(BuyBackupHandler);
            }
        }

        boolean state = false;
        Switch autoswitch = rootView.findViewById(R.id.switchbreaks);
        // The listener is attached before setChecked, so if the stored state differs from the
        // switch's current state EnableBreaksHandler runs right away; it then sets breakview
        // visibility and writes the same value back to the store.
        autoswitch.setOnCheckedChangeListener(EnableBreaksHandler);
        // Default 1, so the break feature counts as enabled when the key has never been stored.
        state = (mainActivity.m_data.getIntValue(BREAK_CTRL, 1) > 0);
        autoswitch.setChecked(state);

        autoswitch = rootView.findViewById(R.id.switchbreak_one);
        // As with the main switch, a state change here runs EnableBreakOneHandler, which looks up
        // the seek bars and writes the flag back; the enabled state of the bars is then set
        // explicitly below anyway.
        autoswitch.setOnCheckedChangeListener(EnableBreakOneHandler);
        int break_enabled = mainActivity.m_data.getIntValue(BREAK_CTRL_ONE, 0);
        state = (break_enabled > 0);
        autoswitch.setChecked(state);

        SeekBar breakseek = rootView.findViewById(R.id.seekbreakonedur);
        SeekBar timeseek = rootView.findViewById(R.id.seekbreakonetime);
        // Both sliders have 25 steps (0 to 24): duration covers 0 to 120 minutes in 5-minute
        // steps, and time covers 0 to 720 minutes (0:00 to 12:00) in 30-minute steps.
        breakseek.setMax(24);
        timeseek.setMax(24);
        int dur_value = mainActivity.m_data.getIntValue(BREAK_CTRL_DUR_ONE, 30);
        int time_value = mainActivity.m_data.getIntValue(BREAK_CTRL_TIME_ONE, 360);
        // Integer division maps stored minutes to steps and rounds down, so a stored 33 puts the
        // slider at 6 (30 minutes) while the text below still shows 33 until the slider is moved;
        // the defaults 30 and 360 map to steps 6 and 12.
        breakseek.setProgress(dur_value / 5);
        timeseek.setProgress(time_value / 30);
        TextView info = rootView.findViewById(R.id.textbreak_one);
        // Format arguments are duration, hours and leftover minutes, so time 360 gives 6 and 0,
        // and 390 would give 6 and 30.
        String text = getResources().getString(R.string.break_time_text, dur_value,
                time_value / 60, time_value % 60);
        info.setText(text);
        // Listeners are attached after setProgress, so the initial positioning does not reach the
        // handler's save logic.
        breakseek.setOnSeekBarChangeListener(BreakOneSeekHandler);
        timeseek.setOnSeekBarChangeListener(BreakOneSeekHandler);
        // The enabled state of the bars follows the stored flag directly rather than relying on
        // the switch handler having run.
        if (break_enabled > 0) {
            breakseek.setEnabled(true);
            timeseek.setEnabled(true);
        } else {
            breakseek.setEnabled(false);
            timeseek.setEnabled(false);
        }

        autoswitch = rootView.findViewById(R.id.switchbreak_second);
        autoswitch.setOnCheckedChangeListener(EnableBreakSecondHandler);
        break_enabled = mainActivity.m_data.getIntValue(BREAK_CTRL_SECOND, 0);
        state = (break_enabled > 0);
        autoswitch.setChecked(state);

        breakseek = rootView.findViewById(R.id.seekbreakseconddur);
        timeseek = rootView.findViewById(R.id.seekbreaksecondtime);
        breakseek.setMax(24);
        timeseek.setMax(24);
        // Second break defaults to 15 minutes at 540, which gives slider steps 3 and 18 and reads
        // as 9:00.
        dur_value = mainActivity.m_data.getIntValue(BREAK_CTRL_DUR_SECOND, 15);
        time_value = mainActivity.m_data.getIntValue(BREAK_CTRL_TIME_SECOND, 540);
        breakseek.setProgress(dur_value / 5);
        timeseek.setProgress(time_value / 30);
        info = rootView.findViewById(R.id.textbreak_second);
        text = getResources().getString(R.string.break_time_text, dur_value,
                time_value / 60, time_value % 60);
        info.setText(text);
        breakseek.setOnSeekBarChangeListener(BreakSecondSeekHandler);
        timeseek.setOnSeekBarChangeListener(BreakSecondSeekHandler);
        if (break_enabled > 0) {
            breakseek.setEnabled(true);
            timeseek.setEnabled(true);
        } else {
            breakseek.setEnabled(false);
            timeseek.setEnabled(false);
        }

        autoswitch = rootView.findViewById(R.id.switchbreak_third);
        autoswitch.setOnCheckedChangeListener(EnableBreakThirdHandler);
        break_enabled = mainActivity.m_data.getIntValue(BREAK_CTRL_THIRD, 0);
        state = (break_enabled > 0);
        autoswitch.setChecked(state);

        breakseek = rootView.findViewById(R.id.seekbreakthirddur);
        timeseek = rootView.findViewById(R.id.seekbreakthirdtime);
        breakseek.setMax(24);
        timeseek.setMax(24);
        // Third break defaults to 15 minutes at 660, which gives slider steps 3 and 22 and reads
        // as 11:00.
        dur_value = mainActivity.m_data.getIntValue(BREAK_CTRL_DUR_THIRD, 15);
        time_value = mainActivity.m_data.getIntValue(BREAK_CTRL_TIME_THIRD, 660);
        breakseek.setProgress(dur_value / 5);
        timeseek.setProgress(time_value / 30);
        info = rootView.findViewById(R.id.textbreak_third);
        text = getResources().getString(R.string.break_time_text, dur_value,
                time_value / 60, time_value % 60);
        info.setText(text);
        breakseek.setOnSeekBarChangeListener(BreakThirdSeekHandler);
        timeseek.setOnSeekBarChangeListener(BreakThirdSeekHandler);
        if (break_enabled > 0) {
            breakseek.setEnabled(true);
            timeseek.setEnabled(true);
        } else {
            breakseek.setEnabled(false);
            timeseek.setEnabled(false);
        }

        // Weekly and monthly act as a two-way choice; both share viewTypeHandler, which keeps
        // exactly one selected.
        TOSelectButton weekButton = rootView.findViewById(R.id.btn_weekly);
        TOSelectButton monthButton = rootView.findViewById(R.id.btn_monthly);
        weekButton.setOnTouchListener(viewTypeHandler);
        monthButton.setOnTouchListener(viewTypeHandler);

        // A stored 0 (also the default) selects monthly; any other value selects weekly.
        if (mainActivity.m_data.getIntValue(VIEW_TYPE_IDX, 0) == 0) {
            monthButton.SetSelectedState(true);
            weekButton.SetSelectedState(false);
        } else {
            monthButton.SetSelectedState(false);
            weekButton.SetSelectedState(true);
        }

        autoswitch = rootView.findViewById(R.id.switchignore);
        autoswitch.setOnCheckedChangeListener(IgnoreSwitchHandler);
        // Default 0, so this switch starts off until the user turns it on.
        int ignore = mainActivity.m_data.getIntValue(IGNORE_SWITCH, 0);
        state = (ignore > 0);
        autoswitch.setChecked(state);

        autoswitch = rootView.findViewById(R.id.switchautobackup);
        autoswitch.setOnCheckedChangeListener(AutoBackupHandler);
        // Default 1, so auto backup starts on until the user turns it off.
        int autoBackup = mainActivity.m_data.getIntValue(AUTO_BACKUP, 1);
        state = (autoBackup > 0);
        autoswitch.setChecked(state);

        // The backup list, create and restore actions each check backup availability when clicked,
        // not here.
        rootView.findViewById(R.id.localbackups).setOnClickListener(ListBackupsHandler);
        rootView.findViewById(R.id.btncreatebackup).setOnClickListener(BackupDBHandler);
        rootView.findViewById(R.id.btnrestorebackup).setOnClickListener(RestoreDBHandler);
        rootView.findViewById(R.id.resetsettings).setOnClickListener(ResetAllData);
        rootView.findViewById(R.id.deletedata).setOnClickListener(DeleteAllData);

        Spinner languageSpin = rootView.findViewById(R.id.languagespinner);
        // Initial position comes from the activity and is stored in lastLangPos, which the
        // listener compares against.
        lastLangPos = mainActivity.GetLanguagePos();
        languageSpin.setSelection(lastLangPos);
        // A Spinner delivers an onItemSelected callback for its initial selection after layout;
        // the isLoaded flag makes that first callback do nothing but arm the listener.
        languageSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean isLoaded = false;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The first callback only sets isLoaded, whatever its position; later callbacks
                // act only when the position differs from the last applied one.
                if (isLoaded && lastLangPos != pos) {
                    // The restart flag is raised before SaveLanguage so it is already set when the
                    // activity reloads with the new locale.
                    TOApplication.gMainApp.RestartFromSettings = true;
                    lastLangPos = pos;
                    // The locale array is indexed by spinner position, so its entries must be in
                    // the same order as the spinner's entries.
                    String[] languages = getResources().getStringArray(R.array.array_languages_locale);
                    String locale = languages[pos];
                    mainActivity.SaveLanguage(locale, TOMainActivity.class);
                } else {
                    isLoaded = true;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values are reread on every resume because the parent may have edited them while another
        // header was showing.
        updateWorkTimes("");
    }

    /**
     * Reads four minute values from the parent's map, shows each as hours and minutes (510 shows
     * as 8 and 30), and attaches WorkTimeHandler to each row. The map must hold all four keys,
     * because get returns an Integer that is unboxed into an int.
     */
    public void updateWorkTimes(String changedId) {
        Resources res = getResources();
        int working_minuten = 0;

        TextView hours_info = rootView.findViewById(R.id.worktime_week_text);
        working_minuten = ParentFragment.mCurrentTimeValues.get("worktimeMondayTillFriday");
        hours_info.setText(res.getString(R.string.time_short, working_minuten / 60,
                working_minuten % 60));
        rootView.findViewById(R.id.worktime_week).setOnClickListener(WorkTimeHandler);

        hours_info = rootView.findViewById(R.id.worktime_saturday_text);
        working_minuten = ParentFragment.mCurrentTimeValues.get("worktimeSaturday");
        hours_info.setText(res.getString(R.string.time_short, working_minuten / 60,
                working_minuten % 60));
        rootView.findViewById(R.id.worktime_saturday).setOnClickListener(WorkTimeHandler);

        hours_info = rootView.findViewById(R.id.worktime_sonday_text);
        working_minuten = ParentFragment.mCurrentTimeValues.get("worktimeSunday");
        hours_info.setText(res.getString(R.string.time_short, working_minuten / 60,
                working_minuten % 60));
        rootView.findViewById(R.id.worktime_sonday).setOnClickListener(WorkTimeHandler);

        hours_info = rootView.findViewById(R.id.worktime_max_text);
        working_minuten = ParentFragment.mCurrentTimeValues.get("maxWorkTime");
        hours_info.setText(res.getString(R.string.time_short, working_minuten / 60,
                working_minuten % 60));
        rootView.findViewById(R.id.worktime_max).setOnClickListener(WorkTimeHandler);
    }

    /**
     * Routes a tap on a work-time row to the parent. The weekday row opens the working-hours
     * header directly, while the Saturday, Sunday and maximum rows first record which map key is
     * being edited and then open the shared weekend header with a matching title.
     */
    private View.OnClickListener WorkTimeHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Returns early when there is no parent to hand the edit to.
            if (ParentFragment == null)
                return;

            Resources res = getResources();
            switch (view.getId()) {
                case R.id.worktime_week:
                    ParentFragment.SetHeaderWorkingHours();
                    break;
                case R.id.worktime_saturday:
                    ParentFragment.mCurrentWorkTimeId = "worktimeSaturday";
                    ParentFragment.SetHeaderWeekendHours(res.getString(R.string.settings_time_sa));
                    break;
                case R.id.worktime_sonday:
                    ParentFragment.mCurrentWorkTimeId = "worktimeSunday";
                    ParentFragment.SetHeaderWeekendHours(res.getString(R.string.settings_time_so));
                    break;
                case R.id.worktime_max:
                    ParentFragment.mCurrentWorkTimeId = "maxWorkTime";
                    ParentFragment.SetHeaderWeekendHours(res.getString(R.string.settings_worktime_max));
                default:
                    break;
            }
        }
    };

    /**
     * Asks for confirmation before resetting stored settings; choosing no only closes the dialog.
     */
    private View.OnClickListener ResetAllData = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainActivity == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(getResources().getString(R.string.resetvalues));
            builder.setPositiveButton(getResources().getString(R.string.dlgyes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resets first, then raises the restart flag and dismisses the dialog, so
                    // ReloadView runs against the reset data with the flag already set.
                    mainActivity.m_data.resetAllStoredSettings();
                    TOApplication.gMainApp.RestartFromSettings = true;
                    dialog.dismiss();
                    mainActivity.ReloadView();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.dlgno), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };

    /**
     * Same confirmation flow as ResetAllData, but the yes branch calls resetAllData instead of
     * resetAllStoredSettings.
     */
    private View.OnClickListener DeleteAllData = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainActivity == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(getResources().getString(R.string.deletedatahint));
            builder.setPositiveButton(getResources().getString(R.string.dlgyes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mainActivity.m_data.resetAllData();
                    TOApplication.gMainApp.RestartFromSettings = true;
                    dialog.dismiss();
                    mainActivity.ReloadView();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.dlgno), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };

    /**
     * Purchase handlers pass a fixed product identifier string to StartPurchase, one per button.
     */
    private View.OnClickListener BuyFullVersionHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mainActivity.StartPurchase("noads");
        }
    };

    /**
     * Hands the restore action to the activity.
     */
    private View.OnClickListener RestoreHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mainActivity.StartRestore();
        }
    };

    private View.OnClickListener BuyExportHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mainActivity.StartPurchase("exportsupport");
        }
    };

    private View.OnClickListener BuyBackupHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mainActivity.StartPurchase("backupsupport");
        }
    };

    /**
     * Opens the backup list in the parent only when backup is available; otherwise it shows the
     * activity's buy prompt.
     */
    private View.OnClickListener ListBackupsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ParentFragment == null)
                return;

            if (!TOApplication.gMainApp.isBackupAvailable(mainActivity)) {
                mainActivity.ShowBackupBuyRequest();
            } else {
                ParentFragment.SetHeaderBackup();
            }
        }
    };

    /**
     * Creates a backup through the activity when backup is available, otherwise shows the buy
     * prompt.
     */
    private View.OnClickListener BackupDBHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!TOApplication.gMainApp.isBackupAvailable(mainActivity)) {
                mainActivity.ShowBackupBuyRequest();
            } else {
                mainActivity.BackupDB(false);
            }
        }
    };

    /**
     * Restores the database through the activity when backup is available, otherwise shows the buy
     * prompt.
     */
    private View.OnClickListener RestoreDBHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!TOApplication.gMainApp.isBackupAvailable(mainActivity)) {
                mainActivity.ShowBackupBuyRequest();
            } else {
                mainActivity.PlayBackDB();
            }
        }
    };

    /**
     * Shows or hides the whole break section and stores the master flag as 1 or 0.
     */
    private CompoundButton.OnCheckedChangeListener EnableBreaksHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            if (state) {
                rootView.findViewById(R.id.breakview).setVisibility(View.VISIBLE);
                mainActivity.m_data.setIntValue(BREAK_CTRL, 1);
            } else {
                rootView.findViewById(R.id.breakview).setVisibility(View.GONE);
                mainActivity.m_data.setIntValue(BREAK_CTRL, 0);
            }
        }
    };

    /**
     * Enables or disables break one's two sliders to match the switch and stores the flag; the
     * break 2 and 3 handlers below do the same for their own views and keys.
     */
    private CompoundButton.OnCheckedChangeListener EnableBreakOneHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            SeekBar breakseek = rootView.findViewById(R.id.seekbreakonedur);
            SeekBar timeseek = rootView.findViewById(R.id.seekbreakonetime);
            if (state) {
                breakseek.setEnabled(true);
                timeseek.setEnabled(true);
                mainActivity.m_data.setIntValue(BREAK_CTRL_ONE, 1);
            } else {
                breakseek.setEnabled(false);
                timeseek.setEnabled(false);
                mainActivity.m_data.setIntValue(BREAK_CTRL_ONE, 0);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener EnableBreakSecondHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            SeekBar breakseek = rootView.findViewById(R.id.seekbreakseconddur);
            SeekBar timeseek = rootView.findViewById(R.id.seekbreaksecondtime);
            if (state) {
                breakseek.setEnabled(true);
                timeseek.setEnabled(true);
                mainActivity.m_data.setIntValue(BREAK_CTRL_SECOND, 1);
            } else {
                breakseek.setEnabled(false);
                timeseek.setEnabled(false);
                mainActivity.m_data.setIntValue(BREAK_CTRL_SECOND, 0);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener EnableBreakThirdHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            SeekBar breakseek = rootView.findViewById(R.id.seekbreakthirddur);
            SeekBar timeseek = rootView.findViewById(R.id.seekbreakthirdtime);
            if (state) {
                breakseek.setEnabled(true);
                timeseek.setEnabled(true);
                mainActivity.m_data.setIntValue(BREAK_CTRL_THIRD, 1);
            } else {
                breakseek.setEnabled(false);
                timeseek.setEnabled(false);
                mainActivity.m_data.setIntValue(BREAK_CTRL_THIRD, 0);
            }
        }
    };

    /**
     * Shared by both sliders of break one; each callback rereads both bars, so it does not matter
     * which one moved. The text updates live while dragging, and the values are saved only when
     * the drag ends.
     */
    private SeekBar.OnSeekBarChangeListener BreakOneSeekHandler = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                SeekBar breakseek = rootView.findViewById(R.id.seekbreakonedur);
                SeekBar timeseek = rootView.findViewById(R.id.seekbreakonetime);
                // Steps are converted back to minutes: duration step 7 gives 35, and time step 13
                // gives 390, which displays as 6 and 30.
                int duration = breakseek.getProgress() * 5;
                int time = timeseek.getProgress() * 30;
                TextView info = rootView.findViewById(R.id.textbreak_one);
                String text = getResources().getString(R.string.break_time_text, duration,
                        time / 60, time % 60);
                info.setText(text);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saving on release writes both keys once per drag instead of on every progress step.
            SeekBar breakseek = rootView.findViewById(R.id.seekbreakonedur);
            SeekBar timeseek = rootView.findViewById(R.id.seekbreakonetime);
            int duration = breakseek.getProgress() * 5;
            int time = timeseek.getProgress() * 30;
            mainActivity.m_data.setIntValue(BREAK_CTRL_DUR_ONE, duration);
            mainActivity.m_data.setIntValue(BREAK_CTRL_TIME_ONE, time);
        }
    };

    /**
     * Same live-update and save-on-release scheme as BreakOneSeekHandler, applied to the second
     * break's views and keys.
     */
    private SeekBar.OnSeekBarChangeListener BreakSecondSeekHandler = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                SeekBar breakseek = rootView.findViewById(R.id.seekbreakseconddur);
                SeekBar timeseek = rootView.findViewById(R.id.seekbreaksecondtime);
                int duration = breakseek.getProgress() * 5;
                int time = timeseek.getProgress() * 30;
                TextView info = rootView.findViewById(R.id.textbreak_second);
                String text = getResources().getString(R.string.break_time_text, duration,
                        time / 60, time % 60);
                info.setText(text);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            SeekBar breakseek = rootView.findViewById(R.id.seekbreakseconddur);
            SeekBar timeseek = rootView.findViewById(R.id.seekbreaksecondtime);
            int duration = breakseek.getProgress() * 5;
            int time = timeseek.getProgress() * 30;
            mainActivity.m_data.setIntValue(BREAK_CTRL_DUR_SECOND, duration);
            mainActivity.m_data.setIntValue(BREAK_CTRL_TIME_SECOND, time);
        }
    };

    /**
     * Same scheme again, applied to the third break's views and keys.
     */
    private SeekBar.OnSeekBarChangeListener BreakThirdSeekHandler = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                SeekBar breakseek = rootView.findViewById(R.id.seekbreakthirddur);
                SeekBar timeseek = rootView.findViewById(R.id.seekbreakthirdtime);
                int duration = breakseek.getProgress() * 5;
                int time = timeseek.getProgress() * 30;
                TextView info = rootView.findViewById(R.id.textbreak_third);
                String text = getResources().getString(R.string.break_time_text, duration,
                        time / 60, time % 60);
                info.setText(text);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            SeekBar breakseek = rootView.findViewById(R.id.seekbreakthirddur);
            SeekBar timeseek = rootView.findViewById(R.id.seekbreakthirdtime);
            int duration = breakseek.getProgress() * 5;
            int time = timeseek.getProgress() * 30;
            mainActivity.m_data.setIntValue(BREAK_CTRL_DUR_THIRD, duration);
            mainActivity.m_data.setIntValue(BREAK_CTRL_TIME_THIRD, time);
        }
    };

    /**
     * Handles every motion event of a touch, not just a completed tap, so the selection switches
     * and the value is saved on touch-down and again on each move and on release. Returning true
     * consumes the event, so the buttons' own touch handling does not run.
     */
    private View.OnTouchListener viewTypeHandler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            TOSelectButton week = rootView.findViewById(R.id.btn_weekly);
            TOSelectButton month = rootView.findViewById(R.id.btn_monthly);
            // Weekly stores 1; any other view that reaches this listener is treated as monthly and
            // stores 0.
            if (view.getId() == R.id.btn_weekly) {
                week.SetSelectedState(true);
                month.SetSelectedState(false);
                mainActivity.m_data.setIntValue(VIEW_TYPE_IDX, 1);
            } else {
                week.SetSelectedState(false);
                month.SetSelectedState(true);
                mainActivity.m_data.setIntValue(VIEW_TYPE_IDX, 0);
            }
            return true;
        }
    };

    /**
     * Stores the switch state as 1 or 0 and has no other effect on the screen.
     */
    private CompoundButton.OnCheckedChangeListener IgnoreSwitchHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            if (state) {
                mainActivity.m_data.setIntValue(IGNORE_SWITCH, 1);
            } else {
                mainActivity.m_data.setIntValue(IGNORE_SWITCH, 0);
            }
        }
    };

    /**
     * Stores the auto-backup switch state as 1 or 0.
     */
    private CompoundButton.OnCheckedChangeListener AutoBackupHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            if (state) {
                mainActivity.m_data.setIntValue(AUTO_BACKUP, 1);
            } else {
                mainActivity.m_data.setIntValue(AUTO_BACKUP, 0);
            }
        }
    };

    /**
     * Trial mode means the full version is not available for the current activity.
     */
    private boolean IsTrialMode() {
        return !TOApplication.gMainApp.isFullVersionAvailable(getActivity());
    }

    /**
     * True while the export feature has not been made available, which is when its purchase button
     * is shown.
     */
    private boolean IsExportNotAvailable() {
        return !TOApplication.gMainApp.isExportAvailable(getActivity());
    }

    /**
     * True while backup is not available, which is when its purchase button is shown.
     */
    private boolean IsBackupNotAvailable() {
        return !TOApplication.gMainApp.isBackupAvailable(getActivity());
    }
}
