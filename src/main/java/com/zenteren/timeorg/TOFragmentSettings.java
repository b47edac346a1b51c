/*
 * Hosts the settings screens in a ViewPager, whose page indexes are 0 main, 1 working hours, 2
 * time picker and 3 backup. On creation it loads the stored work times into mCurrentTimeValues and
 * writes values back through the activity's data store only when they differ. Each SetHeader
 * method sets the shared header text and back control and switches page without animation. Leaving
 * the picker through SetHeaderRoot or SetHeaderWorkingHours first asks the picker via leaveView.
 * If that returns true, the target page refreshes mCurrentWorkTimeId, which is then cleared.
 */
package com.zenteren.timeorg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TOFragmentSettings extends Fragment {

	/**
	 * Static, so the picker mode and title outlive fragment recreation and onResume can restore
	 * the header; level 1 is weekend mode with back to root, level 2 is working-time mode with
	 * back to working hours.
	 */
	private static String TimePickerHeader = "";
	private static int TimePickerLevel;
	public static final String WORKTIME_WEEK = "worktimeMondayTillFriday";
	public static final String WORKTIME_MO = "worktimeMonday";
	public static final String WORKTIME_DI = "worktimeTuesday";
	public static final String WORKTIME_MI = "worktimeWednesday";
	public static final String WORKTIME_DO = "worktimeThursday";
	public static final String WORKTIME_FR = "worktimeFriday";
	public static final String WORKTIME_SA = "worktimeSaturday";
	public static final String WORKTIME_SO = "worktimeSunday";
	/**
	 * These keys name both the stored settings and the map entries; the values are minutes, as
	 * SaveTimeValues computes.
	 */
	public static final String WORKTIME_MAX = "maxWorkTime";
	
	public ViewPager viewPager;
	public View rootView;
	private TOSettingsAdapter mAdapter;
	/**
	 * Holds the last stored value of each key so that unchanged values are not written again.
	 */
	public Map<String, Integer> mCurrentTimeValues = new HashMap<String, Integer>();
	/**
	 * Key of the value being edited in the picker, read by SaveTimeValues and cleared once the
	 * page left to has been refreshed.
	 */
	public String mCurrentWorkTimeId = null;
	private TOMainActivity mainActivity = null;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		viewPager = rootView.findViewById(R.id.settingscontent);
		mAdapter = new TOSettingsAdapter(this.getChildFragmentManager())  ;
		viewPager.setAdapter(mAdapter); 
		
		// read stored main time values		
		int defaultValueTimes = getResources().getInteger(R.integer.worktime);
		mainActivity = (TOMainActivity)getActivity();
		
		int time = mainActivity.m_data.getIntValue(WORKTIME_WEEK,defaultValueTimes);
		mCurrentTimeValues.put(WORKTIME_WEEK, time);
		
		time = mainActivity.m_data.getIntValue(WORKTIME_MO,defaultValueTimes);
		mCurrentTimeValues.put(WORKTIME_MO, time);
		
		time = mainActivity.m_data.getIntValue(WORKTIME_DI,defaultValueTimes);
		mCurrentTimeValues.put(WORKTIME_DI, time);
		
		time = mainActivity.m_data.getIntValue(WORKTIME_MI,defaultValueTimes);
		mCurrentTimeValues.put(WORKTIME_MI, time);
		
		time = mainActivity.m_data.getIntValue(WORKTIME_DO,defaultValueTimes);
		mCurrentTimeValues.put(WORKTIME_DO, time);
		
		time = mainActivity.m_data.getIntValue(WORKTIME_FR,defaultValueTimes);
		mCurrentTimeValues.put(WORKTIME_FR, time);
		
		// This weekend default also serves as the default for WORKTIME_MAX.
		defaultValueTimes = getResources().getInteger(R.integer.worktime_weekend);
		time = mainActivity.m_data.getIntValue(WORKTIME_SA,defaultValueTimes);
		mCurrentTimeValues.put(WORKTIME_SA, time);
		
		time = mainActivity.m_data.getIntValue(WORKTIME_SO,defaultValueTimes);
		mCurrentTimeValues.put(WORKTIME_SO, time);
		
		time = mainActivity.m_data.getIntValue(WORKTIME_MAX, defaultValueTimes);
		mCurrentTimeValues.put(WORKTIME_MAX, time);
		
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Restores the header for whichever page the pager kept; on page 2 with level 0 no header
		// is set.
		if(viewPager.getCurrentItem() == 0)
			SetHeaderRoot();
		else if(viewPager.getCurrentItem() == 1)
			SetHeaderWorkingHours();
		else if(viewPager.getCurrentItem() == 2)
		{
			if(TimePickerLevel == 2)
				SetHeaderWorkingTimePicker(TimePickerHeader);
			else
					if(TimePickerLevel == 1)
						SetHeaderWeekendHours(TimePickerHeader);
		}
	}

	/**
	 * Returns the picker's leaveView result only while page 2 shows and its fragment is
	 * registered; otherwise it returns false, so callers skip the refresh.
	 */
	public boolean checkLeaveTimePicker() 
	{
		if (viewPager.getCurrentItem() == 2) 
		{
			TOFragmentSettingsTimepicker f = (TOFragmentSettingsTimepicker) mAdapter.getRegisteredFragment(2);
			if (f != null)
			{
				return f.leaveView(); 					
			}
		}
		return false;
	}
	
	public void SetHeaderRoot()
	{
		// Checked before the page switch, while the picker page is still current.
		boolean suc = checkLeaveTimePicker();
		
		// back in header are -> show nothing
		View TxtBack = rootView.findViewById(R.id.settingsback);
		if(TxtBack!=null)
			TxtBack.setVisibility(View.INVISIBLE);
		
		TextView TxtHeader = rootView.findViewById(R.id.settingsheader);
		if(TxtHeader!=null)
			TxtHeader.setText(getResources().getString(R.string.settings_header));
		
		if(viewPager.getCurrentItem() != 0)
			viewPager.setCurrentItem(0,false);
		
		if(suc == true)
		{
			// adopt worktimes
			TOFragmentSettingsMain f = (TOFragmentSettingsMain) mAdapter.getRegisteredFragment(0);
			if (f != null)
			{
			 	// Cleared after use so a later leave does not refresh the same value again.
			 	f.updateWorkTimes (mCurrentWorkTimeId);
			 	mCurrentWorkTimeId = null;
			}
		}
	}
	
	public void SetHeaderWorkingHours()
	{	
		boolean ret = checkLeaveTimePicker();
		
		TextView TxtBack = rootView.findViewById(R.id.settingsback);
		if(TxtBack != null)
		{
			TxtBack.setVisibility(View.VISIBLE);
			TxtBack.setOnClickListener(BacktoRootHandler);
			TxtBack.setText("< " + getResources().getString(R.string.settings_header));
		}
		
		TextView TxtHeader = rootView.findViewById(R.id.settingsheader);
		if(TxtHeader != null)
			TxtHeader.setText(getResources().getString(R.string.settings_worktime));
	
		if(viewPager.getCurrentItem() != 1)
			viewPager.setCurrentItem(1,false);
		
		if (ret == true)
		{
			TOFragmentSettingsWorktime f = (TOFragmentSettingsWorktime) mAdapter.getRegisteredFragment(1);
			if (f != null)
			{
			 	f.updateWorkTimes(mCurrentWorkTimeId);
			 	mCurrentWorkTimeId = null;
			}
		}
	}
	
	/**
	 * The title is kept in the static fields so onResume can redraw it, and the back control
	 * returns to working hours.
	 */
	public void SetHeaderWorkingTimePicker(String caller)
	{
		TextView TxtBack = rootView.findViewById(R.id.settingsback);
		if(TxtBack!=null)
		{
			TxtBack.setVisibility(View.VISIBLE);
			TxtBack.setOnClickListener(BacktoWorkingHourHandler);
			
			TxtBack.setText("< " + getResources().getString(R.string.settings_worktime));
		}
		
		TextView TxtHeader = rootView.findViewById(R.id.settingsheader);
		if(TxtHeader!=null)
			TxtHeader.setText(caller);
	
		TimePickerLevel = 2;
		TimePickerHeader = caller;
		
		if(viewPager.getCurrentItem() != 2)
			viewPager.setCurrentItem(2,false);
		
		TOFragmentSettingsTimepicker f = (TOFragmentSettingsTimepicker) mAdapter.getRegisteredFragment(2);
		// activateView runs on every entry to the picker page, even when it is already showing.
		if (f != null)
					f.activateView();
	}
	
	/**
	 * Same as SetHeaderWorkingTimePicker, except that the back control returns to root and level 1
	 * is recorded.
	 */
	public void SetHeaderWeekendHours(String caller)
	{
		TextView TxtBack = rootView.findViewById(R.id.settingsback);
		if(TxtBack!=null)
		{
			TxtBack.setVisibility(View.VISIBLE);
			TxtBack.setOnClickListener(BacktoRootHandler);
			
			TxtBack.setText("< " + getResources().getString(R.string.settings_header));
		}
		
		TextView TxtHeader = rootView.findViewById(R.id.settingsheader);
		if(TxtHeader!=null)
			TxtHeader.setText(caller);
	
		TimePickerLevel = 1;
		TimePickerHeader = caller;
		
		if(viewPager.getCurrentItem() != 2)
			viewPager.setCurrentItem(2,false);
		
		TOFragmentSettingsTimepicker f = (TOFragmentSettingsTimepicker) mAdapter.getRegisteredFragment(2);
		if (f != null)
					f.activateView();
	}

	public boolean SaveTimeValues(int hours, int minutes)
	{
		if (mCurrentWorkTimeId != null)
		{
			// For example, 8 hours 30 gives 510 minutes; the method returns true only when a new
			// value was stored.
			int min = hours * 60 + minutes;
			if (mCurrentTimeValues.get(mCurrentWorkTimeId) != min)
			{
				mainActivity.m_data.setIntValue(mCurrentWorkTimeId, min);
				mCurrentTimeValues.put(mCurrentWorkTimeId, min);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Like SaveTimeValues, but with an explicit key, a value already in minutes and no result.
	 */
	public void saveChangedTimeValue(String id, int value) 
	{
		if(mCurrentTimeValues.get(id)!= value)
		{
			mainActivity.m_data.setIntValue(id, value);
			mCurrentTimeValues.put(id, value);
		}
	
	}
	
    private View.OnClickListener BacktoRootHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
        	SetHeaderRoot();
        }
    };
	
    private View.OnClickListener BacktoWorkingHourHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
        	SetHeaderWorkingHours();
        }
    };
    
	/**
	 * Unlike the root and working-hours headers, this one does not consult the picker before
	 * switching to page 3.
	 */
	public void SetHeaderBackup() 
	{
		TextView TxtBack = rootView.findViewById(R.id.settingsback);
		if(TxtBack!=null)
		{
			TxtBack.setVisibility(View.VISIBLE);
			TxtBack.setOnClickListener(BacktoRootHandler);
			
			TxtBack.setText("< " + getResources().getString(R.string.settings_header));
		}
		
		TextView TxtHeader = rootView.findViewById(R.id.settingsheader);
		if(TxtHeader != null)
			TxtHeader.setText(getResources().getString(R.string.settings_backup));
	
		if(viewPager.getCurrentItem() != 3)
			viewPager.setCurrentItem(3,false);
	}
}
