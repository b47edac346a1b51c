/*
 * Shows the chronicle as a two-level list in one TOHistoryListView: a list of years, and for a
 * chosen year its days grouped by month or by week. On creation it reads the parent's
 * ListViewLevel and m_actYear to reopen the matching level. Clicking a year row fills the year
 * adapter and swaps it in with a pinned header. The handler handed to the parent as BackToYearList
 * swaps back to the years. ClickDayHandler records the clicked day and passes it to the parent,
 * and UpdateListViewRow later redraws just that row.
 */
package com.zenteren.timeorg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public class TOFragmentChronicleMain extends Fragment {

	private View rootView;
	private TOHistoryListView listviewyear;
	private TOHistoryListYearsAdapter listYearsAdapter = null;
	private TOHistoryYearAdapter yearDetailAdapter = null;
	
	private TOMainActivity mainActivity;
	private TOFragmentChronicle ParentFragment = null;
	
	/**
	 * Day of year of the last clicked day row; 0 means none, and then UpdateListViewRow does
	 * nothing.
	 */
	private int selectedDayOfYear = 0;
	
	public TOFragmentChronicleMain() {
		super();
	}  
  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  	{
    	rootView = inflater.inflate(R.layout.fragment_chronicle_main, container, false);
    	
    	ParentFragment = (TOFragmentChronicle)getParentFragment();
    	// Lets the parent trigger the return to the year list, which clears the pinned header and
    	// reloads the years.
    	ParentFragment.BackToYearList = BacktoRootHandler;
	    
	    listviewyear = rootView.findViewById(R.id.historyview);

	    mainActivity = (TOMainActivity)getActivity();
	    // Both adapters are built on every view creation, and the level decides which one is
	    // attached.
	    listYearsAdapter = new TOHistoryListYearsAdapter(rootView.getContext(), mainActivity);
	    yearDetailAdapter = new TOHistoryYearAdapter(rootView.getContext(), mainActivity);
	    
	    if (ParentFragment.ListViewLevel == 0)
	    {
	        listYearsAdapter.RequestNewData();
	        listviewyear.setAdapter(listYearsAdapter);
	    }
	    else 
	    {
	    	// Only a positive year is loaded, but the detail adapter is attached either way.
	    	if (ParentFragment.m_actYear.intValue() > 0)
	    	  FillWeekOrMonth(ParentFragment.m_actYear);

	        listviewyear.setPinnedHeaderView(inflater.inflate(R.layout.history_header, listviewyear, false));
	        listviewyear.setAdapter(yearDetailAdapter);
 	    }

	    listviewyear.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
      	    @Override
      	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
      	    {
      	    	if(ParentFragment.ListViewLevel == 0)
      	    	{
      		    	// Each year row carries its year as an Integer tag.
      		    	Integer year = (Integer)v.getTag();
      		    	      		    	
      		    	FillWeekOrMonth(year);
      		        	
      		    	ParentFragment.SetHeaderYear(year, false);
      		      
      		    	// change to small header
      		    	LayoutInflater inflater = LayoutInflater.from(rootView.getContext());
      		    	View header = inflater.inflate(R.layout.history_header, listviewyear,false);
      			    listviewyear.setPinnedHeaderView(header);
      			    
      			    listviewyear.setAdapter(yearDetailAdapter);
      			    
      			    // Index 0 is already at the top, so only a later selected day needs a scroll.
      			    if(yearDetailAdapter.SelectedDayIndex > 0)
     	    	    	listviewyear.setSelection(yearDetailAdapter.SelectedDayIndex);
      	    	}
      	    }
	     });
	     
	     return rootView;
  	}
  
    /**
     * Rebinds only the visible row whose DayOfYear matches selectedDayOfYear, calling getView with
     * the existing row view so it is updated in place. It stops at the first match and does
     * nothing at level 0, with no selection, or when the row is off screen.
     */
    void UpdateListViewRow ()
    {
    	if (ParentFragment.ListViewLevel == 1 && selectedDayOfYear > 0)
    	{
    		int firstVisiblePos = listviewyear.getFirstVisiblePosition ();
    		int lastVisiblePos = listviewyear.getLastVisiblePosition ();
    		
    		for (int i = firstVisiblePos; i <= lastVisiblePos; i++ )
    		{
    			// Child views are indexed from the first visible row; for example, first visible
    			// 12 and position 14 gives child 2.
    			View rowView = listviewyear.getChildAt(i-firstVisiblePos);
    			TOHistoryYearAdapter.WeekDayEntry entry = null;
    			if (rowView != null)
    				entry = (TOHistoryYearAdapter.WeekDayEntry)rowView.getTag ();
    			if (entry != null)
    			{
    				if ( selectedDayOfYear == entry.DayOfYear.intValue())
    				{
    					listviewyear.getAdapter ().getView (i, rowView, listviewyear);
    					return;
    				}
    			}
    		}
    	}
    }
    
    private View.OnClickListener BacktoRootHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
    		ParentFragment.SetHeaderRoot();
    		listviewyear.setPinnedHeaderView(null);
    	    
    		listYearsAdapter.RequestNewData();
    	    listviewyear.setAdapter(listYearsAdapter);
        }
    };
    
    View.OnClickListener ClickDayHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {	
        	if (ParentFragment == null)
        		return;
        	
        	TOHistoryYearAdapter.WeekDayEntry wkday = (TOHistoryYearAdapter.WeekDayEntry)v.getTag();
        	if (wkday != null)
        	{
        		// Stored so UpdateListViewRow can find this row again after the parent acts on the
        		// selection.
        		selectedDayOfYear = wkday.DayOfYear;
        		ParentFragment.SetHeaderDetail (wkday);
        	}
        }
    };

	// viewType 0 shows months, everything else weeks
	private void FillWeekOrMonth(Integer year) 
	{
      	// Read on every call, so a changed setting applies the next time a year is opened.
      	int viewType = mainActivity.m_data.getIntValue("viewType", 0);
      	if (viewType == 0) 
      		yearDetailAdapter.RequestNewMonthData(year,rootView,this);
      	else
      		yearDetailAdapter.RequestNewWeekData(year,rootView,this);
	}
}
