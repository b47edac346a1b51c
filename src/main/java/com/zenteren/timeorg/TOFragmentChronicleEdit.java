/*
 * Edits the start and end time of one time entry in the chronicle. RefreshData loads an entry into
 * the date, time-range and duration cells and sets the hour and minute pickers to its start time.
 * When it is given null and the parent has a selected day, it builds a fresh entry at 09:00 on
 * that day instead. Two select buttons choose which time the pickers drive, and OnValueChanged
 * writes each picker change straight into the shared m_actTd dates, keeping start no later than
 * end. onCreateView must run before RefreshData, because RefreshData reads rootView,
 * ParentFragment and mainActivity.
 */
package com.zenteren.timeorg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The two pickers report their changes to OnValueChanged through this listener, which RefreshData
 * registers on each call.
 */
public class TOFragmentChronicleEdit extends Fragment implements TOPicker.OnValueListener {

	private View rootView = null;
	
	private TOFragmentChronicle ParentFragment = null;
	private TOMainActivity mainActivity = null;
	
	/**
	 * Entry on screen, set at the end of RefreshData and read by onResume, the touch handler and
	 * OnValueChanged, which modify its Date objects in place.
	 */
	TOTimeData m_actTd = null;
	/**
	 * Reset to true on every RefreshData; false means the pickers edit logoutDate.
	 */
	private boolean EditStartTime = true;	// default edit entrydate 
		
	private SimpleDateFormat dateformater = new SimpleDateFormat("dd.MM.yyyy");
	private SimpleDateFormat shorttimeformater = new SimpleDateFormat ("HH:mm");
	
	/**
	 * Snapshot of the entry's times, taken when RefreshData shows another entry. A refresh of the
	 * same entry keeps it, so m_WasChanged compares against the times first shown.
	 */
	private Date orgStartDate = null;
	private Date orgLogoutDate = null;
	/**
	 * Recomputed after every refresh and picker change, so a change undone back to the same minute
	 * makes it false again.
	 */
	boolean m_WasChanged = false;
	
  	public TOFragmentChronicleEdit() {
		super();
	}  
	
  	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  	{
    	rootView = inflater.inflate(R.layout.fragment_chronicle_edit, container, false);
    	// The cast requires this fragment to be hosted as a child of a TOFragmentChronicle;
    	// RefreshData later reads its m_actWeekDay and wires the delete button to it.
    	ParentFragment = (TOFragmentChronicle)getParentFragment();
    	
	    mainActivity = (TOMainActivity)getActivity();
			
	    // set Handler for switch btn_starttime & btn_endtime
	    TOSelectButton btncell = rootView.findViewById(R.id.btn_starttime);
	    // Both buttons share one listener, which tells them apart by view id.
	    btncell.setOnTouchListener(selectTimeHandler);

	    btncell = rootView.findViewById(R.id.btn_endtime);
	    btncell.setOnTouchListener(selectTimeHandler);
    		    
	    return rootView;
  	}
  
	@Override
	public void onResume()
	{
    	super.onResume();
    	// Repaints the last shown entry when the fragment comes back; because it is the same
    	// object, the change snapshot is kept.
    	if(m_actTd != null)
    		RefreshData(m_actTd);
	}
	
	void RefreshData(TOTimeData actTd)
	{
		// Only a different entry object drops the snapshot, so the pickers' in-place edits to the
		// same object still count as changes.
		if(actTd != m_actTd)
			orgStartDate = orgLogoutDate = null;

		// delete Button -> local
		ImageView delButton = rootView.findViewById(R.id.del_entry);
		if(delButton!=null)
	    {
	    	// delete button only visible for existing entries 
	    	if((actTd != null) && (actTd.ID.intValue() > -1))
	    	{
    			delButton.setClickable(true);
    			// The click listener is bound again on every refresh and calls the parent's
    			// delete.
    			setOnDeleteClick(delButton, ParentFragment);
    			delButton.setVisibility(View.VISIBLE);
	    	}
	    	else
	    		delButton.setVisibility(View.INVISIBLE);
	    }  	

	    // => TimePicker
		
		TOSelectButton btnStart = rootView.findViewById(R.id.btn_starttime);
		TOSelectButton btnEnd = rootView.findViewById(R.id.btn_endtime);
		btnStart.SetSelectedState(true);
		btnEnd.SetSelectedState(false);
		EditStartTime = true;
		
		// adopt date, time & timediff header cells
	    TextView txtHeader = rootView.findViewById(R.id.txt_day);
	    TextView txtTime = rootView.findViewById(R.id.txt_time);
	    TextView txtTimeDiff = rootView.findViewById(R.id.txt_timediff);	
	    
	    if(actTd != null)
	    	txtHeader.setText(dateformater.format(actTd.startDate));
	    else if(ParentFragment.m_actWeekDay != null)
	    {
	    	// With no entry, a zero-length entry is built on the selected day with both times at
	    	// 09:00:00; the deprecated Date setters work in the default time zone.
	    	txtHeader.setText(dateformater.format(ParentFragment.m_actWeekDay.dateVal));
	    	Date stdate = new Date(ParentFragment.m_actWeekDay.dateVal.getTime());
	    	stdate.setHours(9);
	    	stdate.setMinutes(0);
	    	stdate.setSeconds(0);
	    	
	    	// A second Date object is needed because OnValueChanged mutates start and end
	    	// independently in place.
	    	Date edate = new Date(ParentFragment.m_actWeekDay.dateVal.getTime());
	    	edate.setHours(9);
	    	edate.setMinutes(0);
	    	edate.setSeconds(0);
	    	actTd = TOTimeData.timeDataWithDate(stdate, edate, 0L, -1);
	    }
	    
	    // For example, this gives "09:00 - 17:30".
	    txtTime.setText(String.format("%1$s - %2$s", shorttimeformater.format(actTd.startDate), shorttimeformater.format(actTd.logoutDate)));
	    
		// For example, 09:00 to 17:30 gives 30600 seconds, while zero or less leaves the duration
		// cell empty.
		long deltaSec = (actTd.logoutDate.getTime()-actTd.startDate.getTime())/1000;
		if(deltaSec > 0)
		{
	       	String st = mainActivity.m_data.formatSecondsToTimeDuration(deltaSec, TOData.TimeDurationFormat.TimeDurationUseTextLong);  
	    			
	        txtTimeDiff.setText(st);
		}
		else
			txtTimeDiff.setText("");
		
		 Calendar actDate = Calendar.getInstance();
   		 actDate.setTime(actTd.startDate);
		 TOPicker pickerHour = rootView.findViewById(R.id.timeDurPickerHour);
		 TOPicker pickerMin = rootView.findViewById(R.id.timeDurPickerMinutes);
		 // Picker positions equal the values, hour 0 to 23 and minute 0 to 59, which is also how
		 // OnValueChanged reads val.
		 pickerHour.setSelectedItemPosition(actDate.get(Calendar.HOUR_OF_DAY));
		 pickerMin.setSelectedItemPosition(actDate.get(Calendar.MINUTE));
		 
		 pickerHour.setListener(this);
		 pickerMin.setListener(this);
		 
		 // The snapshot holds copies, because sharing the mutated Date references would make the
		 // comparison below always equal.
		 if(orgStartDate == null)
			 orgStartDate = new Date(actTd.startDate.getTime());   
		 if(orgLogoutDate == null)
			 orgLogoutDate = new Date(actTd.logoutDate.getTime());
		
		 m_WasChanged = !(orgStartDate.equals(actTd.startDate) && orgLogoutDate.equals(actTd.logoutDate));

		 // Stored last, so the identity check at the top of the next call compares against the
		 // entry shown before.
		 m_actTd = actTd;
	}
	
	/**
	 * The mode switches only when the inactive button is touched, so the first event of a gesture
	 * switches and later events fall through. Returning true consumes every touch event.
	 */
	private View.OnTouchListener selectTimeHandler = new View.OnTouchListener()
	{
	    // Define the on touch listener
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			TOSelectButton btnStart = rootView.findViewById(R.id.btn_starttime);
			TOSelectButton btnEnd = rootView.findViewById(R.id.btn_endtime);
		    TOPicker pickerHour = rootView.findViewById(R.id.timeDurPickerHour);
		    TOPicker pickerMin = rootView.findViewById(R.id.timeDurPickerMinutes);
			
			Calendar actDate = Calendar.getInstance();
					
			if((EditStartTime == false) && (v.getId() == R.id.btn_starttime))
			{
				btnStart.SetSelectedState(true);
				btnEnd.SetSelectedState(false);

				if(m_actTd != null)
				{	
					// Loads the pickers with the start time of the entry being switched to.
					actDate.setTime(m_actTd.startDate);
					pickerHour.setSelectedItemPosition(actDate.get(Calendar.HOUR_OF_DAY));
					pickerMin.setSelectedItemPosition(actDate.get(Calendar.MINUTE));
				}
				EditStartTime = true;
			}
			else if((EditStartTime == true) && (v.getId() == R.id.btn_endtime))
			{
				btnStart.SetSelectedState(false);
				btnEnd.SetSelectedState(true);
				
				if(m_actTd != null)
				{	
					actDate.setTime(m_actTd.logoutDate);
					pickerHour.setSelectedItemPosition(actDate.get(Calendar.HOUR_OF_DAY));
					pickerMin.setSelectedItemPosition(actDate.get(Calendar.MINUTE));
				}
				EditStartTime = false;
			}
		
			return true;
		}
	};
	
	@Override
	public void OnValueChanged(View view, int val)
	{
		// Picker events before any entry is shown are ignored.
		if(m_actTd == null)
			return;
		
	    // display new value
        if(true == EditStartTime)
        {	      
        	 // The hour picker sets the hour, and any other picker id sets the minutes.
        	 if(view.getId() == R.id.timeDurPickerHour)
        		 m_actTd.startDate.setHours(val);
        	 else
        		 m_actTd.startDate.setMinutes(val);
        	
        	 // Start may not pass end: with end 17:00, setting the hour to 18 moves start back to
        	 // 17:00 and resets both pickers to it.
        	 if(m_actTd.startDate.after(m_actTd.logoutDate))
        	 {	 
        		 m_actTd.startDate.setTime(m_actTd.logoutDate.getTime());

        		 Calendar actDate = Calendar.getInstance();
        		 TOPicker pickerHour = rootView.findViewById(R.id.timeDurPickerHour);
        		 TOPicker pickerMin = rootView.findViewById(R.id.timeDurPickerMinutes);
 			
				 actDate.setTime(m_actTd.startDate);
				 pickerHour.setSelectedItemPosition(actDate.get(Calendar.HOUR_OF_DAY));
				 pickerMin.setSelectedItemPosition(actDate.get(Calendar.MINUTE));
        	 }
        }
        else
        {
        	 if(view.getId() == R.id.timeDurPickerHour)
        		 m_actTd.logoutDate.setHours(val);
        	 else
        		 m_actTd.logoutDate.setMinutes(val);
        	
        	 // End may not precede start: with start 09:00, setting the end hour to 8 puts end at
        	 // 09:00.
        	 if(m_actTd.logoutDate.before(m_actTd.startDate))
        	 {	 
        		 m_actTd.logoutDate.setTime(m_actTd.startDate.getTime());
        		 
        		 Calendar actDate = Calendar.getInstance();
        		 TOPicker pickerHour = rootView.findViewById(R.id.timeDurPickerHour);
        		 TOPicker pickerMin = rootView.findViewById(R.id.timeDurPickerMinutes);
        		
				 actDate.setTime(m_actTd.logoutDate);
				 pickerHour.setSelectedItemPosition(actDate.get(Calendar.HOUR_OF_DAY));
				 pickerMin.setSelectedItemPosition(actDate.get(Calendar.MINUTE));
        	 }        	
        }
      		
		// adopt date, time & timediff header cells
        TextView txtTime = rootView.findViewById(R.id.txt_time);
        TextView txtTimeDiff = rootView.findViewById(R.id.txt_timediff);
        txtTime.setText(String.format("%1$s - %2$s", shorttimeformater.format(m_actTd.startDate), shorttimeformater.format(m_actTd.logoutDate)));
    	    
		// After clamping, deltaSec is zero or more, and unlike in RefreshData zero is still
		// formatted.
		long deltaSec = (m_actTd.logoutDate.getTime()-m_actTd.startDate.getTime())/1000;
       	String st = mainActivity.m_data.formatSecondsToTimeDuration(deltaSec, TOData.TimeDurationFormat.TimeDurationUseTextLong);  
	    		
        txtTimeDiff.setText(st);
        
        // The snapshots are non-null here, since m_actTd is only set by RefreshData after it fills
        // them.
        m_WasChanged = !(orgStartDate.equals(m_actTd.startDate) && orgLogoutDate.equals(m_actTd.logoutDate));
    }
	
	/**
	 * The parent is passed as final so the anonymous listener can capture it.
	 */
	private void setOnDeleteClick (ImageView btnView, final TOFragmentChronicle pfrag) 
	{
		
		btnView.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick (View v) 
			{
				pfrag.OnDeleteDayClick ();
			}
		});
	}
	
}
