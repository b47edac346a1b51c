/*
 * Lists one row per year from the activity's shared data, showing the year and that year's work
 * time. RequestNewData must run first to load the rows; until then the count is zero and the list
 * shows nothing.
 */
package com.zenteren.timeorg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

class TOHistoryListYearsAdapter extends BaseAdapter
{
    private Context m_context;
    private ArrayList<TOTimeData> m_data = null;
    private static LayoutInflater inflater = null;
    private TOMainActivity mainActivity = null;
    private SimpleDateFormat m_yearformater = new SimpleDateFormat("yyyy");


    TOHistoryListYearsAdapter(Context c, TOMainActivity ta)
    {
        m_context = c;
        m_data = null;
        mainActivity = ta;
        inflater = (LayoutInflater) m_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the rows with a fresh per-year list from the activity's data; the old list is
     * emptied and dropped first.
     */
    void RequestNewData()
    {
        // empty current data
        if (m_data != null)
        {
            m_data.clear();
            m_data = null;
        }

        m_data = mainActivity.m_data.dataForYears();
    }

    public int getCount()
    {
        if (m_data == null)
            return 0;

        return m_data.size();
    }

    public Object getItem(int index)
    {
        return m_data.get(index);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Only the year of the row's start date is used, both for the header text and for the row
        // tag.
        String yearDate = m_yearformater.format(m_data.get(position).startDate);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_row_year, null);
        }
        // The tag holds the year as an Integer rather than text, so code that reads the row gets
        // the year without parsing the header.
        convertView.setTag(Integer.parseInt(yearDate));
         TextView year = convertView.findViewById(R.id.histrow_year_header);
         year.setText(yearDate);

        TextView tvTime = convertView.findViewById(R.id.history_year_time);
        // The totals carry both work and break, but only the work seconds are shown, in the short
        // text format.
        TOData.WorkAndBreak wb = mainActivity.m_data.getWorkAndBreakForYear(m_data.get(position).startDate);
        String strTime = mainActivity.m_data.formatSecondsToTimeDuration(wb.work, TOData.TimeDurationFormat.TimeDurationUseTextShort);
        tvTime.setText(strTime);

        return convertView;
    }
}
