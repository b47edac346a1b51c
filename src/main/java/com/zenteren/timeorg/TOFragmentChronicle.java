/*
 * Hosts a three-page ViewPager for the history screen (page 0 the main list, page 1 one day's
 * entries, page 2 the entry editor) and drives it through a shared header with a back link, a
 * title and a new-entry button. Each SetHeader method switches the page, relabels the header for
 * that level and points the back link at the listener that returns one level up. The chosen year
 * and day are kept in m_actYear and m_actWeekDay, which the day page reads when it reloads.
 * Leaving the day or editor page first writes that page's edits to the activity's data object
 * before the next page is shown.
 */
package com.zenteren.timeorg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class TOFragmentChronicle extends Fragment {

    View rootView;
    ViewPager viewPager;
    /**
     * Pager adapter whose getRegisteredFragment(i) can return null for page i, which every lookup
     * below checks before use.
     */
    private TOChronicleAdapter mAdapter = null;
    private TOMainActivity mainActivity = null;
    /**
     * Header depth: set to 0 at the root and 1 at the year view; the day and editor steps leave it
     * unchanged.
     */
    int ListViewLevel = 0;

    /**
     * Year and day last chosen; the back-link labels are built from them, and the day page reads
     * m_actWeekDay in its RefreshData.
     */
    Integer m_actYear = 0;
    TOHistoryYearAdapter.WeekDayEntry m_actWeekDay = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_chronicle, container, false);

        viewPager = rootView.findViewById(R.id.chroniclecontent);
        mAdapter = new TOChronicleAdapter(getChildFragmentManager());
        viewPager.setAdapter(mAdapter);

        // Kept for its m_data store, used when deleting or saving an entry.
        mainActivity = (TOMainActivity)getActivity();

        TextView tv = rootView.findViewById(R.id.historyfront);
        // The new-entry button opens the editor page through OnNewEntry.
        if (tv != null) tv.setOnClickListener(OnNewEntry);

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    View.OnClickListener BackToYearList = null;

    /**
     * Returns the header to the top level: back link hidden, generic history title, level 0. The
     * pager page is not changed here.
     */
    void SetHeaderRoot() {

        View back = rootView.findViewById(R.id.historyback);
        if (back != null) back.setVisibility(View.INVISIBLE);
        TextView tv = rootView.findViewById(R.id.historyheader);
        if (tv != null) tv.setText(getResources().getString(R.string.history_header));

        ListViewLevel = 0;
    }

    /**
     * Shows the year level: the back link returns to the top list, the title becomes the year, and
     * the new-entry button is hidden. With refresh true the main page's UpdateListViewRow is also
     * called; BacktoYearView passes true after saving the day.
     */
    void SetHeaderYear(Integer year, boolean refresh) {

        m_actYear = year;
        TextView back = rootView.findViewById(R.id.historyback);
        if (back != null) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(BackToYearList);
            back.setText( "< " + getResources().getString(R.string.history_header));
        }

        TextView tv = rootView.findViewById(R.id.historyheader);
        if (tv != null) {
            tv.setText(year.toString());
            // Opaque dark grey in ARGB; the day title uses a partly transparent black instead.
            tv.setTextColor(0xff434343);
        }

        tv = rootView.findViewById(R.id.historyfront);
        if (tv != null)
            tv.setVisibility(View.INVISIBLE);


        ListViewLevel = 1;
        // Switches to page 0 only when another page is showing.
        if (viewPager.getCurrentItem()!=0) viewPager.setCurrentItem(0);
        if (refresh) {
            TOFragmentChronicleMain mainPage = (TOFragmentChronicleMain) mAdapter.getRegisteredFragment(0);
            if (mainPage != null) mainPage.UpdateListViewRow();
        }
    }

    /**
     * Back link from the day page: saves the day's tags and comment through OnLeaveFragment, then
     * reopens the year with a list refresh.
     */
    private View.OnClickListener BacktoYearView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TOFragmentChronicleDetail detailPage = (TOFragmentChronicleDetail)mAdapter.getRegisteredFragment(1);
            if (detailPage != null) {
                detailPage.OnLeaveFragment();
            }

            SetHeaderYear(m_actYear, true);
        }
    };

    /**
     * Day.month.four-digit-year, used for the day title and for the editor's back link.
     */
    private SimpleDateFormat dateformater = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Shows the day level: the back link goes to the year and is labelled with m_actYear, the
     * title is the formatted date and the new-entry button is shown again. m_actWeekDay is set
     * first because the day page reloads from it after the switch to page 1.
     */
    void SetHeaderDetail(TOHistoryYearAdapter.WeekDayEntry week) {

        m_actWeekDay = week;
        TextView tv = rootView.findViewById(R.id.historyback);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(BacktoYearView);
            tv.setText("< " + m_actYear.toString());
        }
        tv = rootView.findViewById(R.id.historyheader);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            String sDate = dateformater.format(week.dateVal);
            tv.setText(sDate);
            tv.setTextColor(0xcf000000);
        }

        tv = rootView.findViewById(R.id.historyfront);
        if (tv != null)
            tv.setVisibility(View.VISIBLE);


        if (viewPager.getCurrentItem()!=1) viewPager.setCurrentItem(1);

        TOFragmentChronicleDetail detailPage = (TOFragmentChronicleDetail)mAdapter.getRegisteredFragment(1);
        if (detailPage != null) {
            detailPage.RefreshData();
        }
    }



    /**
     * Deletes the entry open in the editor, then returns to the day page. Only an ID above -1 is
     * deleted; with ID -1 the day page is shown and nothing is removed.
     */
    void OnDeleteDayClick() {
        TOFragmentChronicleEdit editPage = (TOFragmentChronicleEdit)mAdapter.getRegisteredFragment(2);
        if (editPage != null) {
            if (editPage.m_actTd.ID >-1) mainActivity.m_data.deleteDataWithID(editPage.m_actTd.ID, editPage.m_actTd.startDate);
        }
        SetHeaderDetail( m_actWeekDay );
    }

    /**
     * Back link from the editor: the entry is written with setDateInDB only when the editor's
     * m_WasChanged flag is set, then the day page is shown and reloaded.
     */
    private View.OnClickListener BacktoDayView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TOFragmentChronicleEdit editPage = (TOFragmentChronicleEdit)mAdapter.getRegisteredFragment(2);
            if (editPage != null)
                if (editPage.m_WasChanged) {
                    mainActivity.m_data.setDateInDB(editPage.m_actTd);
                }

            SetHeaderDetail(m_actWeekDay);
        }
    };



    /**
     * Opens the editor page with null in place of an existing entry.
     */
    private View.OnClickListener OnNewEntry = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetHeaderAddTime(null);
            }
        };

    /**
     * Shows the editor for data, or for null from the new-entry button. m_actWeekDay must be set,
     * since its date labels the back link; the title and new-entry button are hidden while
     * editing.
     */
    void SetHeaderAddTime(TOTimeData data) {
        // The day page's tags and comment are stored first, since it reloads them on return.
        TOFragmentChronicleDetail detailPage = (TOFragmentChronicleDetail)mAdapter.getRegisteredFragment(1);
        if (detailPage != null) detailPage.OnLeaveFragment();

        TextView tv = rootView.findViewById(R.id.historyback);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(BacktoDayView);
            String sDate = dateformater.format(m_actWeekDay.dateVal);
            tv.setText("< " + sDate);
        }

        tv = rootView.findViewById(R.id.historyheader);
        if (tv != null)
            tv.setVisibility(View.INVISIBLE);

        tv = rootView.findViewById(R.id.historyfront);
        if (tv != null)
            tv.setVisibility(View.INVISIBLE);

        if (viewPager.getCurrentItem()!=2) viewPager.setCurrentItem(2);

        TOFragmentChronicleEdit editPage = (TOFragmentChronicleEdit)mAdapter.getRegisteredFragment(2);
        if (editPage != null) {
            editPage.RefreshData(data);
        }
    }




}
