/*
 * Shows the working time for each weekday from Monday to Friday plus one Monday-till-Friday value,
 * all in minutes, read from the parent fragment's mCurrentTimeValues. Tapping a row tells the
 * parent which value to edit next by setting mCurrentWorkTimeId and the time picker's header.
 * updateWorkTimes keeps the week value and the day values consistent after an edit, then redraws
 * every label. When the weekday values differ, the week label uses the average format instead of
 * the plain time format.
 */
package com.zenteren.timeorg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TOFragmentSettingsWorktime extends android.support.v4.app.Fragment
{


	private View rootView = null;
	private TOFragmentSettings ParentFragment = null;

	/**
	 * Shared by all six rows: each one stores the key that the time picker will edit and sets a
	 * header for it; a view id not listed here changes nothing. The key strings must match those
	 * used in updateWorkTimes.
	 */
	private View.OnClickListener TimePickerHandler = new View.OnClickListener( ) {
		@Override
		public void onClick( View view ) {
			if (ParentFragment == null ) return;
			switch( view.getId( ) ) {
			case R.id.worktimesheet_monday:
				ParentFragment.mCurrentWorkTimeId = "worktimeMonday";
				ParentFragment.SetHeaderWorkingTimePicker( getResources().getString(R.string.settings_time_mo));
				break;
			case R.id.worktimesheet_tuesday:
				ParentFragment.mCurrentWorkTimeId = "worktimeTuesday";
				ParentFragment.SetHeaderWorkingTimePicker( getResources().getString(R.string.settings_time_di));
				break;
			case R.id.worktimesheet_wednesday:
				ParentFragment.mCurrentWorkTimeId = "worktimeWednesday";
				ParentFragment.SetHeaderWorkingTimePicker( getResources().getString(R.string.settings_time_mi));
				break;
			case R.id.worktimesheet_thursday:
				ParentFragment.mCurrentWorkTimeId = "worktimeThursday";
				ParentFragment.SetHeaderWorkingTimePicker( getResources().getString(R.string.settings_time_do));
				break;
			case R.id.worktimesheet_friday:
				ParentFragment.mCurrentWorkTimeId = "worktimeFriday";
				ParentFragment.SetHeaderWorkingTimePicker( getResources().getString(R.string.settings_time_fr));
				break;
			case R.id.worktimesheet_week:
				ParentFragment.mCurrentWorkTimeId = "worktimeMondayTillFriday";
				ParentFragment.SetHeaderWorkingTimePicker( getResources().getString(R.string.settings_time_mf));
				break;
			}
			
		}
	};
	
	@Override 
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate( R.layout.fragment_settings_worktime, container, false );
		ParentFragment = ( TOFragmentSettings ) getParentFragment();
		// addListeners to buttons
		rootView.findViewById(R.id.worktimesheet_week).setOnClickListener(TimePickerHandler);
		rootView.findViewById(R.id.worktimesheet_monday).setOnClickListener(TimePickerHandler);
		rootView.findViewById(R.id.worktimesheet_tuesday).setOnClickListener(TimePickerHandler);
		rootView.findViewById(R.id.worktimesheet_wednesday).setOnClickListener(TimePickerHandler);
		rootView.findViewById(R.id.worktimesheet_thursday).setOnClickListener(TimePickerHandler);
		rootView.findViewById(R.id.worktimesheet_friday).setOnClickListener(TimePickerHandler);
		
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// An empty id only redraws the labels; no stored value changes on resume.
		updateWorkTimes("");
	}
	
	public void updateWorkTimes(String TimeId) {
		// A non-empty id names the value that was just edited, which decides which way values are
		// synced.
		if(TimeId.length()>0) {
			if (TimeId.equals("worktimeMondayTillFriday")) {
				//set times for days
				int newTimeVal = ParentFragment.mCurrentTimeValues.get("worktimeMondayTillFriday");
				ParentFragment.saveChangedTimeValue("worktimeMonday", newTimeVal);
				ParentFragment.saveChangedTimeValue("worktimeTuesday", newTimeVal);
				ParentFragment.saveChangedTimeValue("worktimeWednesday", newTimeVal);
				ParentFragment.saveChangedTimeValue("worktimeThursday", newTimeVal);
				ParentFragment.saveChangedTimeValue("worktimeFriday", newTimeVal);
			} else {
				//calculate average for days
				int newTimeVal = 0;
				newTimeVal += ParentFragment.mCurrentTimeValues.get("worktimeMonday");
				newTimeVal += ParentFragment.mCurrentTimeValues.get("worktimeTuesday");
				newTimeVal += ParentFragment.mCurrentTimeValues.get("worktimeWednesday");
				newTimeVal += ParentFragment.mCurrentTimeValues.get("worktimeThursday");
				newTimeVal += ParentFragment.mCurrentTimeValues.get("worktimeFriday");
				newTimeVal/=5;
				
				ParentFragment.saveChangedTimeValue("worktimeMondayTillFriday", newTimeVal);
			}
		}
		
		//Update labels
		boolean differDays = false;
		TextView timeText = rootView.findViewById(R.id.worktimesheet_monday_text);
		int compareVal = ParentFragment.mCurrentTimeValues.get("worktimeMonday");
		// Each label is given hours and minutes, e.g. 444 minutes is passed as 7 and 24.
		timeText.setText(getResources().getString(R.string.time_short, compareVal / 60, compareVal % 60));

        timeText = rootView.findViewById(R.id.worktimesheet_tuesday_text);
        int newValue = ParentFragment.mCurrentTimeValues.get("worktimeTuesday");
        differDays = (compareVal != newValue);
        timeText.setText(getResources().getString(R.string.time_short, newValue / 60, newValue % 60));

        timeText = rootView.findViewById(R.id.worktimesheet_wednesday_text);
        newValue = ParentFragment.mCurrentTimeValues.get("worktimeWednesday");
        differDays = (compareVal != newValue) || differDays;
        timeText.setText(getResources().getString(R.string.time_short, newValue / 60, newValue % 60));

        timeText = rootView.findViewById(R.id.worktimesheet_thursday_text);
        newValue = ParentFragment.mCurrentTimeValues.get("worktimeThursday");
        differDays = (compareVal != newValue) || differDays;
        timeText.setText(getResources().getString(R.string.time_short, newValue / 60, newValue % 60));

        timeText = rootView.findViewById(R.id.worktimesheet_friday_text);
        newValue = ParentFragment.mCurrentTimeValues.get("worktimeFriday");
        differDays = (compareVal != newValue) || differDays;
        timeText.setText(getResources().getString(R.string.time_short, newValue / 60, newValue % 60));

        timeText = rootView.findViewById(R.id.worktimesheet_week_text);
		int weekVal = ParentFragment.mCurrentTimeValues.get("worktimeMondayTillFriday");
		// When the days differ, the week value is only their average, so it is shown with the
		// time_average format.
		if(differDays) {
            timeText.setText(getResources().getString(R.string.time_average, weekVal / 60, weekVal % 60));
        } else {
            timeText.setText(getResources().getString(R.string.time_short, weekVal / 60, weekVal % 60));
        }

	}
}
