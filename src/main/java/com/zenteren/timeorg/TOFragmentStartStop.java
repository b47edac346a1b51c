/*
 * Shows four tabs built on the activity's time data: the current date, a running stopwatch with
 * today's work total, today's balance of work against required time with an estimated end time,
 * and the month or week balance. The selected tab index lives on the activity as SelectedMenuPos,
 * so it outlasts this fragment and picks the tab shown when the view is created. Each tab
 * refreshes through a Runnable that reposts itself on the shared mHandler. onEnterPage starts that
 * loop for a page, and onLeavePage cancels it and clears the handler; onLeavePage must run with
 * the old index before SelectedMenuPos changes. The login switch reports through
 * onChangeAttempted, which logs in or out on the activity and restarts the ticking for the current
 * page.
 */
package com.zenteren.timeorg;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TOFragmentStartStop extends Fragment implements
            TabHost.OnTabChangeListener,
            TOSwitchCtrl.OnChangeAttemptListener
{
    /**
     * Owner of the shared state: m_data holds the time records and the login state, and
     * SelectedMenuPos holds the tab index.
     */
    private TOMainActivity mainActivity = null;
    private TabHost th = null;
    /**
     * False while onCreateView runs. onTabChanged ignores calls until it is true, because adding
     * tabs and setting the current tab can fire that listener before the views below are bound.
     */
    private boolean ViewCreated = false;

    private TextView m_dateview = null;
    private TextView m_StopwatchView = null;
    private TextView m_WorkTodayView = null;
    private TextView m_RemainingTimeView = null;
    private TextView m_WorkUntilView = null;
    private TextView m_MonthDurationView = null;
    private TextView m_MonthDiffView = null;

    private SimpleDateFormat m_dayFormat = null;
    private Calendar m_calendar = null;
    private Runnable m_postToGui = null;

    private ImageView mPauseDrawable = null;
    private ImageView mWorkDrawable = null;
    private TOSwitchCtrl mSwitchCtrl = null;

    /**
     * Start of the running stopwatch. It is taken from m_data.lastLogin when the work page opens
     * while logged in, or right after a login.
     */
    private Date startRecordDate = null;

    private static final int PAGE_TIMER         =0;
    private static final int PAGE_WORK          =1;
    private static final int PAGE_LEFT          =2;
    private static final int PAGE_MONTH         =3;

    private static final int TIMER_DELAY_PAGE_TIME = 5000;      // refresh date every 5 seconds
    /**
     * The three counting pages tick twice a second, so the seconds shown lag the clock by about
     * half a second at most.
     */
    private static final int TIMER_DELAY_PAGE_WORK = 500;
    private static final int TIMER_DELAY_PAGE_REMAINING = 500;
    private static final int TIMER_DELAY_PAGE_MONTH = 500;

    /**
     * One handler is shared by all pages, so only one refresh loop is meant to run at a time.
     * Setting it to null stops a loop, because each task reposts itself only while it is non-null.
     */
    private Handler mHandler = null;

    /**
     * Each task refreshes its page first and then schedules its own next run on mHandler.
     */
    private Runnable UpdatePageTimeTask = new Runnable()
    {
        public void run()
        {
            OnIntervalUpdatePageTime();
            if(mHandler!=null)
                mHandler.postDelayed(this,TIMER_DELAY_PAGE_TIME);
        }
    };
    private Runnable UpdatePageWorkTask = new Runnable()
    {
        public void run()
        {
            OnIntervalUpdatePageWork();
            if(mHandler!=null)
                mHandler.postDelayed(this,TIMER_DELAY_PAGE_WORK);
        }
    };
    private Runnable UpdatePageRemainingTask = new Runnable()
    {
        public void run()
        {
            OnIntervalUpdatePageRemaining();
            if(mHandler!=null)
                mHandler.postDelayed(this,TIMER_DELAY_PAGE_REMAINING);
        }
    };
    private Runnable UpdatePageMonthTask = new Runnable()
    {
        public void run()
        {
            OnIntervalUpdatePageMonth();
            if(mHandler!=null)
                mHandler.postDelayed(this, TIMER_DELAY_PAGE_MONTH);
        }
    };

    /**
     * Clock time for the estimated end of work, for example 16:20.
     */
    private SimpleDateFormat m_untilformater = new SimpleDateFormat("HH:mm");

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        ViewCreated = false;
        View v = inflater.inflate(R.layout.fragment_startstop, parent, false);
        mainActivity = (TOMainActivity)getActivity();

        th = v.findViewById(R.id.menu_tabhost);
        // Without the tab host, no view fields are bound and no refresh starts; the bare layout is
        // returned.
        if(th==null)
            return v;

        // A TabHost found in a layout needs setup() before addTab.
        th.setup();
        th.setOnTabChangedListener(TOFragmentStartStop.this);

        // Tabs are added in the order of the PAGE_ constants, so a tab index equals its page
        // constant.
        String tabName1 = getResources().getString(R.string.menu_time);
        TabSpec spec = th.newTabSpec(tabName1);
        spec.setContent(R.id.menutabtime);
        spec.setIndicator(tabName1);
        th.addTab(spec);

        String tabName2 = getResources().getString(R.string.menu_work);
        spec = th.newTabSpec(tabName2);
        spec.setContent(R.id.menutabwork);
        spec.setIndicator(tabName2);
        th.addTab(spec);

        String tabName3 = getResources().getString(R.string.menu_left);
        spec = th.newTabSpec(tabName3);
        spec.setContent(R.id.menutableft);
        spec.setIndicator(tabName3);
        th.addTab(spec);

        String tabName4 = getResources().getString(R.string.menu_month);
        spec = th.newTabSpec(tabName4);
        spec.setContent(R.id.menutabmonth);
        spec.setIndicator(tabName4);
        th.addTab(spec);

        // Converts 2dp and 30dp to pixels. At density 2.0 this gives 4 px of top padding and a 60
        // px tab height.
        final int pad = (int)(2.f * getResources().getDisplayMetrics().density);
        final int height = (int)(30.f * getResources().getDisplayMetrics().density);

        for (int i = 0; i < th.getTabWidget().getChildCount(); i++)
        {
            TextView tv = th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,10.f);
            // The active tab's title is white and the rest use colorTabUnselect; onTabChanged
            // repaints them the same way.
            if (i == mainActivity.SelectedMenuPos)
                tv.setTextColor(Color.WHITE);
            else
                tv.setTextColor(getResources().getColor(R.color.colorTabUnselect));

            tv.setPadding(0, pad, 0, 0);
            th.getTabWidget().getChildAt(i).setBackground(null);

            th.getTabWidget().getChildAt(i).getLayoutParams().height = height;
        }

        th.getTabWidget().setStripEnabled(false);
        // Restores the tab chosen last, even when this fragment is created again.
        th.setCurrentTab(mainActivity.SelectedMenuPos);

        m_dateview = v.findViewById(R.id.textDate);
        m_dayFormat = new SimpleDateFormat("EEEE, dd.MMMM yyyy", mainActivity.theAppLocale);
        m_calendar = Calendar.getInstance();

        // The date is shown at once; the timer page first refreshes it TIMER_DELAY_PAGE_TIME
        // later.
        m_dateview.setText(m_dayFormat.format(m_calendar.getTime()));

        m_StopwatchView = v.findViewById(R.id.stopwatch);
        m_WorkTodayView = v.findViewById(R.id.worktoday);
        m_RemainingTimeView = v.findViewById(R.id.remainingtime);
        m_WorkUntilView = v.findViewById(R.id.workuntil);
        m_MonthDurationView = v.findViewById(R.id.monthweekduration);
        m_MonthDiffView = v.findViewById(R.id.diffmonthweek);
        mPauseDrawable = v.findViewById(R.id.imagepause);
        mWorkDrawable = v.findViewById(R.id.imagework);
        mSwitchCtrl = v.findViewById(R.id.switchwork);
        // The switch and icons start in the stored login state: the work icon is enabled only
        // while logged in, and the pause icon is disabled while logged in.
        mSwitchCtrl.setChecked(mainActivity.m_data.isLoggedIn);
        mSwitchCtrl.setOnChangeAttemptListener(this);
        mWorkDrawable.setEnabled(false);
        if (mainActivity.m_data.isLoggedIn)
        {
            if(mPauseDrawable!=null)
                mPauseDrawable.setEnabled(false);
            if(mWorkDrawable!=null)
                mWorkDrawable.setEnabled(true);
        }

        // Registers this fragment on the activity; onDestroy clears it again.
        mainActivity.m_StartStopPage = this;

        if (!TOApplication.gMainApp.isFullVersionAvailable(mainActivity))
        {
            final Button BuyMe = v.findViewById(R.id.btn_buyme);
            BuyMe.setVisibility(View.VISIBLE);
            BuyMe.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mainActivity.StartPurchase("noads");
                }
            });
        }

        m_postToGui = new Runnable() {
            @Override
            public void run() {
                m_dateview.setText(m_dayFormat.format(m_calendar.getTime()));
            }
        };

        // Starts the refresh loop for the restored tab. ViewCreated is set only afterwards, so tab
        // callbacks fired during setup did nothing.
        onEnterPage(mainActivity.SelectedMenuPos);

        ViewCreated = true;

        return v;
    }

    /**
     * Runs on each resume, so the tab label follows the current viewType setting whenever the
     * fragment returns to the foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // A "viewType" of 0 labels the month tab month and any other value labels it week, the
        // same switch OnIntervalUpdatePageMonth uses.
        TextView tv = th.getTabWidget().getChildAt(PAGE_MONTH).findViewById(android.R.id.title);
        if( mainActivity.m_data.getIntValue("viewType",0) == 0
        )
        {
            tv.setText(getResources().getString(R.string.menu_month));
        }
        else
            tv.setText(getResources().getString(R.string.menu_week));
    }

    @Override
    public void onDestroy()
    {
        // Stops the current page's loop before the fragment goes away.
        onLeavePage(mainActivity.SelectedMenuPos);
        mainActivity.m_StartStopPage = null;
        super.onDestroy();
    }

    /**
     * Draws the given page once and starts its refresh loop. The timer page always ticks, while
     * the other three tick only while logged in. Each branch that ticks creates a fresh handler.
     */
    private void onEnterPage(int page)
    {
        if(page==PAGE_TIMER)
        {
            mHandler = new Handler();
            mHandler.postDelayed(UpdatePageTimeTask, TIMER_DELAY_PAGE_TIME);
            return;
        }
        else if(page==PAGE_WORK)
        {
            if (mainActivity.m_data.isLoggedIn)
            {
                // When logged out, startRecordDate keeps its old value; the stopwatch does not
                // read it then.
                startRecordDate = mainActivity.m_data.lastLogin;
            }

            OnIntervalUpdatePageWork();
            if (mainActivity.m_data.isLoggedIn)
            {
                mHandler = new Handler();
                mHandler.postDelayed(UpdatePageWorkTask, TIMER_DELAY_PAGE_WORK);
            }

            return;
        }
        else if(page==PAGE_LEFT)
        {
            OnIntervalUpdatePageRemaining();
            if (mainActivity.m_data.isLoggedIn)
            {
                mHandler = new Handler();
                mHandler.postDelayed(UpdatePageRemainingTask, TIMER_DELAY_PAGE_REMAINING);
            }
            return;
        }
        else if(page==PAGE_MONTH)
        {
            OnIntervalUpdatePageMonth();
            if (mainActivity.m_data.isLoggedIn)
            {
                mHandler = new Handler();
                mHandler.postDelayed(UpdatePageMonthTask, TIMER_DELAY_PAGE_MONTH);
            }
            return;
        }
    }

    /**
     * Cancels the pending task of the given page and drops the handler. Only that page's task is
     * removed, so pass the page whose loop is running.
     */
    private void onLeavePage(int page)
    {
        if(page==PAGE_TIMER)
        {
            if(mHandler!=null)
                mHandler.removeCallbacks(UpdatePageTimeTask);
            mHandler = null;
        }
        else if(page==PAGE_WORK)
        {
            if(mHandler!=null)
                mHandler.removeCallbacks(UpdatePageWorkTask);
            mHandler = null;
        }
        else if(page==PAGE_LEFT)
        {
            if(mHandler!=null)
                mHandler.removeCallbacks(UpdatePageRemainingTask);
            mHandler = null;
        }
        else if(page==PAGE_MONTH)
        {
            if(mHandler!=null)
                mHandler.removeCallbacks(UpdatePageMonthTask);
            mHandler = null;
        }
    }

    public void onTabChanged(String tabId)
    {
        if(th!=null && ViewCreated)
        {
            // Leaving uses the old index, read before SelectedMenuPos is overwritten with the new
            // tab.
            onLeavePage(mainActivity.SelectedMenuPos);
            mainActivity.SelectedMenuPos = th.getCurrentTab();
            // change the text color

            for (int i = 0; i < th.getTabWidget().getChildCount(); i++)
            {
                TextView tv = th.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.colorTabUnselect));
            }
            // After every title is reset to the unselected color, only the current one is
            // whitened.
            TextView tv = th.getCurrentTabView().findViewById(android.R.id.title);
            tv.setTextColor(Color.WHITE);
            onEnterPage(mainActivity.SelectedMenuPos);
        }
    }

    /**
     * Called by the login switch with the requested state. It updates the icons, logs in or out on
     * the activity, then redraws the current page and starts its refresh loop; the timer page is
     * left as it is.
     */
    @Override
    public void onChangeAttempted(boolean isLoggedIn)
    {
        if(mPauseDrawable!=null)
            mPauseDrawable.setEnabled(!isLoggedIn);
        if(mWorkDrawable!=null)
            mWorkDrawable.setEnabled(isLoggedIn);

        if (isLoggedIn)
        {
            mainActivity.Login();
            // Read after Login() has run, so the stopwatch counts from the login time that call
            // left in lastLogin.
            startRecordDate = mainActivity.m_data.lastLogin;
        }
        else
        {
            mainActivity.Logout();
        }

        if(mainActivity.SelectedMenuPos==PAGE_WORK)
        {
            OnIntervalUpdatePageWork();
            mHandler = new Handler();
            mHandler.postDelayed(UpdatePageWorkTask, TIMER_DELAY_PAGE_WORK);
        }
        else if(mainActivity.SelectedMenuPos==PAGE_LEFT)
        {
            OnIntervalUpdatePageRemaining();
            mHandler = new Handler();
            mHandler.postDelayed(UpdatePageRemainingTask, TIMER_DELAY_PAGE_REMAINING);
        }
        else if(mainActivity.SelectedMenuPos==PAGE_MONTH)
        {
            OnIntervalUpdatePageMonth();
            mHandler = new Handler();
            mHandler.postDelayed(UpdatePageMonthTask, TIMER_DELAY_PAGE_MONTH);
        }
    }

    /**
     * Shows the tab stored in SelectedMenuPos.
     */
    public void RefreshTabPosition()
    {
        th.setCurrentTab(mainActivity.SelectedMenuPos);
    }

    /**
     * Uses the current time rather than m_calendar, so the date rolls over at midnight within one
     * refresh interval.
     */
    public void OnIntervalUpdatePageTime()
    {
        if(m_dateview!=null)
            m_dateview.setText(m_dayFormat.format(new Date()));
    }

    /**
     * Shows the stopwatch counted from startRecordDate, or the break text when logged out, plus
     * today's work total.
     */
    public void OnIntervalUpdatePageWork()
    {
        if(mainActivity==null ||  mainActivity.m_data ==null || m_StopwatchView==null)
            return;

        Calendar cal = Calendar.getInstance();
        Date d = cal.getTime();

        if (mainActivity.m_data.isLoggedIn)
        {
            // Example: 3,725,000 ms gives 3725 s, 1 hour, (3725 - 3600) / 60 = 2 minutes and 3725
            // % 60 = 5 seconds, shown as 01:02:05. Hours are not wrapped at 24.
            long msDiff = d.getTime() - startRecordDate.getTime();
            long secondsTotalDiff = msDiff / 1000;
            long hours = secondsTotalDiff / 3600;
            long secondsHoursSubtract = hours * 3600;
            long minutes = (secondsTotalDiff - secondsHoursSubtract) / 60;
            long seconds = msDiff / 1000 % 60;
            m_StopwatchView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }
        else
        {
            m_StopwatchView.setText(getResources().getString(R.string.workbreak));
        }

        TOData.WorkAndBreak workTillToday = mainActivity.m_data.getCurrentWorkAndBreakForToday(d);
        // The work-today text changes only once today's work is above zero; otherwise the view
        // keeps what it showed before.
        if (workTillToday != null && workTillToday.work > 0)
        {
            m_WorkTodayView.setText(getResources().getString(R.string.worktoday,
                    mainActivity.m_data.formatSecondsToTimeDuration(workTillToday.work
                            ,TOData.TimeDurationFormat.TimeDurationSimple)
            ));
        }
    }

    /**
     * Shows today's work minus the required time, which is negative while work is still owed.
     * While logged in it also shows the clock time at which the requirement will be met.
     */
    public void OnIntervalUpdatePageRemaining()
    {
        if(mainActivity==null ||  mainActivity.m_data ==null || m_RemainingTimeView==null)
            return;

        Calendar cal = Calendar.getInstance();
        Date d = cal.getTime();
        TOData.WorkAndBreak workTillToday = mainActivity.m_data.getCurrentWorkAndBreakForToday(d);

        int diffInSeconds = (int) (workTillToday.work - workTillToday.required);
        m_RemainingTimeView.setText(mainActivity.m_data.formatSecondsToTimeDuration(diffInSeconds,TOData.TimeDurationFormat.TimeDurationDiffWithSeconds));

        if (mainActivity.m_data.isLoggedIn)
        {
            if (diffInSeconds<0)
            {
                // Example: at 14:00 with 6 h worked of 8 h required, diffInSeconds is -7200. If
                // the required pause is 1800 s and 600 s were taken, pauseDiff is 1200, so 8400 s
                // are added and the view shows 16:20. A pause already over the requirement makes
                // pauseDiff negative, which counts as zero.
                int pauseDiff = (int) (mainActivity.m_data.getRequiredPauseForWorktime(workTillToday.required)-workTillToday.break_);
                cal.add(Calendar.SECOND, -diffInSeconds + (pauseDiff<0?0:pauseDiff));        // add missing break

                Date endTime = cal.getTime();
                m_WorkUntilView.setText(getResources().getString(R.string.workuntil, m_untilformater.format(endTime)));
            }
            else
            {
                // Requirement met, so there is no end time to show.
                m_WorkUntilView.setText("");
            }
        }
        else
        {
            m_WorkUntilView.setText(getResources().getString(R.string.workbreak));
        }

    }

    /**
     * Fills the duration and balance views from this month's totals when viewType is 0, and from
     * this week's otherwise. The balance, work minus required, may be negative.
     */
    public void OnIntervalUpdatePageMonth()
    {
        if(mainActivity==null ||  mainActivity.m_data ==null || m_MonthDurationView==null)
            return;

        Calendar cal = Calendar.getInstance();
        Date d = cal.getTime();
        if( mainActivity.m_data.getIntValue("viewType",0) == 0)
        {
            TOData.WorkAndBreak thisMonth = mainActivity.m_data.getCurrentWorkAndBreakForThisMonth(d);
            long diff = thisMonth.work - thisMonth.required;

            m_MonthDurationView.setText(mainActivity.m_data.formatSecondsToTimeDuration(thisMonth.work, TOData.TimeDurationFormat.TimeDurationSimpleWithSeconds));
            m_MonthDiffView.setText(mainActivity.m_data.formatSecondsToTimeDuration(diff, TOData.TimeDurationFormat.TimeDurationDiffWithSeconds));
        }
        else
        {
            TOData.WorkAndBreak thisWeek = mainActivity.m_data.getCurrentWorkAndBreakForThisWeek(d);
            long diff = thisWeek.work - thisWeek.required;

            m_MonthDurationView.setText(mainActivity.m_data.formatSecondsToTimeDuration(thisWeek.work,TOData.TimeDurationFormat.TimeDurationSimpleWithSeconds));
            m_MonthDiffView.setText(mainActivity.m_data.formatSecondsToTimeDuration(diff,TOData.TimeDurationFormat.TimeDurationDiffWithSeconds));
        }

    }
}
