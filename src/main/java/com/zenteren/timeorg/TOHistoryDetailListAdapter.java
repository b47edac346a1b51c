/*
 * Feeds a list with one day's recorded time entries. Each entry row shows its start and end time,
 * its work time as hours and minutes, and a delete button, and five blank rows always follow the
 * entries. RequestNewData loads the day from the activity's m_data and runs before the rows are
 * read. Deleting a row removes the entry from the store and from the loaded list, then asks the
 * list to rebind.
 */
package com.zenteren.timeorg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TOHistoryDetailListAdapter extends BaseAdapter
{
    private TOMainActivity mainActivity = null;

    ArrayList<TOTimeData> m_data = null;

    private Date m_date;

    private Context m_context = null;
    /**
     * Static, so every adapter shares the inflater set by the most recent constructor.
     */
    private static LayoutInflater inflater = null;

    /**
     * Blank rows appended after the entries, so an empty day still shows five rows.
     */
    static int emptyRows = 5;

    private SimpleDateFormat timeformater = new SimpleDateFormat("HH:mm");

    TOHistoryDetailListAdapter(Context c, TOMainActivity act)
    {
        m_context = c;
        mainActivity = act;
        inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void RequestNewData(TOHistoryYearAdapter.WeekDayEntry date)
    {
        // Drops the previous day's list before loading another.
        if(m_data!=null)
        {
            m_data.clear();
            m_data = null;
        }

        // A null date leaves m_data null, so only the blank rows are shown.
        if(date==null)
            return;
        m_date = date.dateVal;
        m_data = mainActivity.m_data.getTimeDataForDay(m_date);
    }

    public int getCount()
    {
        if(m_data==null )
            return emptyRows;

        // Example: three entries give 8 rows, with indices 0 to 2 holding entries and 3 to 7
        // blank.
        return m_data.size()+emptyRows;
    }

    public Object getItem(int position)
    {
        // Blank rows have no item and return null.
        if(position<m_data.size())
        {
            return m_data.get(position);
        }
        return null;
    }

    public long getItemId(int position)
    {
        return position;
    }

    void DeletePosition(int position)
    {
        if(m_data!=null && position<m_data.size())
        {
            TOTimeData deldata = m_data.get(position);
            // Removes the entry from the stored data by ID and start date, then from the list. The
            // rebind gives later rows their new positions.
            mainActivity.m_data.deleteDataWithID(deldata.ID,deldata.startDate);
            m_data.remove(position);
            this.notifyDataSetChanged();
        }
    }

    private View.OnClickListener DeleteRow = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The tag is the row position set in getView.
            int position = (Integer) v.getTag();

            // Hides the clicked button at once; the rebind after deletion shows it again if the
            // row still holds an entry.
            v.setVisibility(View.GONE);

            DeletePosition(position);
        }
    };

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        if(vi==null)
            vi = inflater.inflate(R.layout.history_detail_item, null);

        if(vi!=null)
        {
            final TextView Title = vi.findViewById(R.id.histdetail_title);
            final TextView Sum = vi.findViewById(R.id.histdetail_sum);
            // Positions past the entries are blank rows: both texts are blanked and the enter
            // label is hidden.
            if(m_data==null || position>=m_data.size())
            {
                Title.setText(" ");
                Sum.setText(" ");
                TextView t = vi.findViewById(R.id.histdetail_enter);
                if(t!=null)
                    t.setVisibility(View.INVISIBLE);
                // A recycled entry row may still show its delete button, tagged with that entry.
                Button b = vi.findViewById(R.id.histdetail_delete);
                if(b!=null)
                    b.setVisibility(View.GONE);
            }
            else
            {
                TextView t = vi.findViewById(R.id.histdetail_enter);
                if(t!=null)
                    t.setVisibility(View.VISIBLE);
                final Button deletebutton = vi.findViewById(R.id.histdetail_delete);
                if(deletebutton!=null)
                {
                    deletebutton.setOnClickListener(DeleteRow);
                    // The tag is set again on each bind, because a recycled view may carry an
                    // older position.
                    deletebutton.setTag(Integer.valueOf(position));
                }

                TOTimeData data = m_data.get(position);
                if(data!=null)
                {
                    Title.setText(String.format("%1$s - %2$s",
                            timeformater.format(data.startDate),
                            timeformater.format(data.logoutDate))
                    );

                    if (data.worktime > 0)
                    {
                        // Example: a worktime of 5430 s gives 1 hour and (5430 - 3600) / 60 = 30
                        // minutes, shown as 01:30; seconds are dropped.
                        int hours = (int) (data.worktime / 60 / 60);
                        int minutes = (int) ((data.worktime - (hours * 60 * 60)) / 60);

                        Sum.setText(String.format("%1$02d:%2$02d", hours, minutes));
                    }
                    else
                    {
                        Sum.setText(" ");
                    }
                }
            }
        }

        return vi;
    }
}
