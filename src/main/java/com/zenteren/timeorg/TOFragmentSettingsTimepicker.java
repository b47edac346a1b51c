/*
 * Edits one working-time value, held in minutes, with an hour picker and a minute picker. The
 * parent settings fragment picks which value through mCurrentWorkTimeId and keeps all values in
 * mCurrentTimeValues. activateView loads the chosen value into the pickers on each resume, and
 * leaveView hands the picker positions to the parent's SaveTimeValues and returns its result, or
 * false when there is no parent.
 */
package com.zenteren.timeorg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TOFragmentSettingsTimepicker  extends android.support.v4.app.Fragment
{
	// The Parent fragment / form
	private TOFragmentSettings ParentFragment = null;
	private View rootView = null;
	
	@Override 
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate( R.layout.fragment_settings_timepicker, container, false );
		ParentFragment = ( TOFragmentSettings ) getParentFragment();
		
		return rootView;
	}
	
	public void activateView(){
		// Prepare form controls
		if ( ParentFragment == null || ParentFragment.mCurrentWorkTimeId == null) return;
		
		// Minutes are split into picker positions, e.g. 510 gives hour position 8 and minute
		// position 30, so each position is the hour or minute number itself.
		int timeValue = ParentFragment.mCurrentTimeValues.get(ParentFragment.mCurrentWorkTimeId);
		TOPicker tempPicker = rootView.findViewById(R.id.timePickerHour);
		tempPicker.setSelectedItemPosition(timeValue / 60);
		tempPicker = rootView.findViewById(R.id.timePickerMinutes);
		tempPicker.setSelectedItemPosition(timeValue % 60);
	}
	public boolean leaveView( ) {
		
		if (ParentFragment != null) {
			TOPicker timePickerHour = rootView.findViewById(R.id.timePickerHour);
			TOPicker timePickerMinutes = rootView.findViewById(R.id.timePickerMinutes);
			// The positions go back unchanged as hour and minute, mirroring the split in
			// activateView.
			return ParentFragment.SaveTimeValues(timePickerHour.getSelectedItemPosition(), timePickerMinutes.getSelectedItemPosition());
		}
		
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		activateView();
	}
}
