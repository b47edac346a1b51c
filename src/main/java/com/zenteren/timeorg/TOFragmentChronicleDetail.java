/*
 * Shows one day of the history: a list of its time entries plus the day's tag, half-day flag and
 * comment. The day comes from the parent fragment's m_actWeekDay and the data from the activity's
 * m_data; RefreshData loads both, on each resume and when the parent switches to this page. Tag
 * buttons and the half-day switch change only the in-memory m_tac, and the comment box is read
 * only in OnLeaveFragment, which writes all three back for m_date. A horizontal swipe on a row
 * shows or hides its delete button, while a plain tap opens that entry in the parent's editor
 * page.
 */
package com.zenteren.timeorg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TOFragmentChronicleDetail extends Fragment {

    private View rootView = null;
    private TOFragmentChronicle ParentFragment = null;
    /**
     * Supplies the day's entries; its m_data list is also read directly to map a tapped position
     * to an entry.
     */
    private TOHistoryDetailListAdapter listDetailAdapter = null;
    private TOMainActivity mainActivity = null;
    private TOHistoryListView listviewdetail;
    private SimpleDateFormat dateformater = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Set as the list's touch listener so it sees each gesture before the item click fires; the
     * click handler then asks it whether that tap was a swipe.
     */
    private TOSwipeDetection swipeDetector = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_chronicle_detail, container, false);

        ParentFragment = (TOFragmentChronicle)getParentFragment();
        mainActivity = (TOMainActivity)getActivity();

        listviewdetail = rootView.findViewById(R.id.detaillistview);
        listDetailAdapter = new TOHistoryDetailListAdapter(rootView.getContext(), mainActivity);
        swipeDetector = new TOSwipeDetection( rootView.getContext() );
        listviewdetail.setOnTouchListener(swipeDetector);
        listviewdetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A right-to-left swipe reveals the row's delete button and a left-to-right
                    // swipe hides it; in both cases the tap does not open the editor. A swipe with
                    // any other action falls through to the normal tap.
                    if (swipeDetector.swipeDetected()) {
                        if (swipeDetector.getAction() == TOSwipeDetection.Action.RL) {
                            Button delBtn = view.findViewById(R.id.histdetail_delete);
                            if (delBtn != null) {
                                delBtn.setVisibility(View.VISIBLE);
                            }
                            return;
                        } else if (swipeDetector.getAction() == TOSwipeDetection.Action.LR) {
                            Button delBtn = view.findViewById(R.id.histdetail_delete);
                            if (delBtn != null) {
                                delBtn.setVisibility(View.GONE);
                            }
                            return;
                        }
                    }

                    // Positions beyond the loaded list are ignored, e.g. position 3 with three
                    // entries (indices 0 to 2) opens nothing.
                    if (listDetailAdapter.m_data != null) {
                        if (position < listDetailAdapter.m_data.size())
                        ParentFragment.SetHeaderAddTime(listDetailAdapter.m_data.get(position));
                    }


            }});

        // All five tag buttons share one handler that tells them apart by view id.
        TOSelectImageButton te = rootView.findViewById(R.id.tag_none);
        te.setOnTouchListener(selectTagHandler);
        te= rootView.findViewById(R.id.tag_holiday);
        te.setOnTouchListener(selectTagHandler);
        te= rootView.findViewById(R.id.tag_vacation);
        te.setOnTouchListener(selectTagHandler);
        te= rootView.findViewById(R.id.tag_illness);
        te.setOnTouchListener(selectTagHandler);
        te= rootView.findViewById(R.id.tag_unpaid);
        te.setOnTouchListener(selectTagHandler);

        Switch tb = rootView.findViewById(R.id.switchhalfday);
        tb.setOnCheckedChangeListener(HalfDaySwitchHandler);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on each resume, in addition to the reload the parent triggers in
        // SetHeaderDetail.
        RefreshData();
    }

    /**
     * Tags, half-day flag and comment for m_date, edited in memory and stored only by
     * OnLeaveFragment; m_date is null when no day is selected.
     */
    private TOData.TagsAndComment m_tac = null;
    private Date m_date = null;

    /**
     * Only updates m_tac, which is stored when the page is left. setHeaderText also sets the
     * switch, which calls this again with the value already held.
     */
    private CompoundButton.OnCheckedChangeListener HalfDaySwitchHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (m_tac == null) return;

            if (isChecked) m_tac.halfDay = true;
            else m_tac.halfDay = false;

        }
    };

    /**
     * Maps the touched button to a tag code (none 0, holiday 1, vacation 2, illness 3, unpaid 4),
     * then redraws the header. Returning true consumes every touch event, so the tag is applied on
     * the first event of a touch rather than on release; with no day loaded the touch is swallowed
     * without effect.
     */
    private View.OnTouchListener selectTagHandler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (m_tac == null) return true;



            if (v.getId() == R.id.tag_none) {
                m_tac.tags = 0;
            } else if (v.getId() == R.id.tag_holiday) {
                m_tac.tags = 1;
            } else if (v.getId() == R.id.tag_vacation) {
                m_tac.tags = 2;
            } else if (v.getId() == R.id.tag_illness) {
                m_tac.tags = 3;
            } else if (v.getId() == R.id.tag_unpaid) {
                m_tac.tags = 4;
            }

            setHeaderText();

            return true;
        }
    };


    /**
     * Copies the comment box into m_tac and writes tags, half-day flag and comment for m_date.
     * With m_date null nothing is written; the parent calls this before leaving for the year or
     * the editor.
     */
    void OnLeaveFragment() {
        if (m_date !=null) {
            EditText et = rootView.findViewById(R.id.comment_text);
            m_tac.comment = et.getText().toString();
            mainActivity.m_data.setTagsAndCommentForDay(m_date, m_tac);
        }
    }

    /**
     * Asks the adapter for the selected day's entries and reattaches it so the list redraws.
     */
    void RefreshData() {

        listDetailAdapter.RequestNewData( ParentFragment.m_actWeekDay );
        listviewdetail.setAdapter(listDetailAdapter);

        // Cleared first so that, with no day selected, OnLeaveFragment writes nothing and the
        // header is left as it was.
        m_date = null;
        if (ParentFragment.m_actWeekDay != null) {
            m_date = ParentFragment.m_actWeekDay.dateVal;
            m_tac = mainActivity.m_data.getTagsAndCommentForDay(m_date);
        }


        if (m_date != null) {
            setHeaderText();
        }

    }

    /**
     * Redraws the header from m_tac: all five tag buttons are cleared, then one is selected for
     * tags 0 to 4. Tag 0 titles the header with the date, any other tag with stringFromTags; e.g.
     * tags 3 selects illness and shows stringFromTags(3). A tags value outside 0 to 4 gets the
     * text but no selected button.
     */
    private void setHeaderText() {
        TextView tv = rootView.findViewById(R.id.detail_header_time);
        TOSelectImageButton none = rootView.findViewById(R.id.tag_none);
        TOSelectImageButton holiday = rootView.findViewById(R.id.tag_holiday);
        TOSelectImageButton vacation = rootView.findViewById(R.id.tag_vacation);
        TOSelectImageButton illness = rootView.findViewById(R.id.tag_illness);
        TOSelectImageButton unpaid =  rootView.findViewById(R.id.tag_unpaid);

        none.SetSelectedState(false);
        holiday.SetSelectedState(false);
        vacation.SetSelectedState(false);
        illness.SetSelectedState(false);
        unpaid.SetSelectedState(false);

        // No stored data for the day: shown as untagged, with the switch off and an empty comment.
        if (m_tac == null) {
            tv.setText("");
            none.SetSelectedState(true);

            Switch tb = rootView.findViewById(R.id.switchhalfday);
            tb.setChecked(false);


            EditText et = rootView.findViewById(R.id.comment_text);
            et.setText("");
        }
        else {

            if (m_tac.tags == 0) {
                if (ParentFragment.m_actWeekDay != null)
                    tv.setText(dateformater.format(m_date));
                else
                    tv.setText("");
                none.SetSelectedState(true);
            }
            else {
                tv.setText(mainActivity.m_data.stringFromTags(m_tac.tags));
                if (m_tac.tags == 1) {
                    holiday.SetSelectedState(true);
                } else if (m_tac.tags == 2) {
                    vacation.SetSelectedState(true);
                } else if (m_tac.tags == 3) {
                    illness.SetSelectedState(true);
                } else if (m_tac.tags == 4) {
                    unpaid.SetSelectedState(true);
                }
            }


            Switch tb = rootView.findViewById(R.id.switchhalfday);
            if (m_tac.halfDay) tb.setChecked(true);
            else tb.setChecked(false);

            EditText et = rootView.findViewById(R.id.comment_text);
            // A null comment shows as an empty box.
            if (m_tac.comment!=null)
                et.setText(m_tac.comment);
            else et.setText("");
        }

    }
}
