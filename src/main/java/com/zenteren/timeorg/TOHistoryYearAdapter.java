/*
 * Builds a year of day rows grouped into sections, either calendar weeks or months, and exports
 * one week's or month's times by mail. RequestNewWeekData or RequestNewMonthData fills m_data with
 * one (title, days) pair per section, and one of them must run before the list binds, because both
 * store the root view and fragment that getView, DayCellSetData and the export dialogs use. Each
 * section takes size + 2 list rows: a header, its days, then a summary row. getCount, getItem, the
 * SectionIndexer methods and the position helpers all walk m_data with that same layout. The
 * export icon on a summary row leads through a format dialog, a demo check and a storage
 * permission request into DoExport, which writes a file and hands it to a mail app.
 */
package com.zenteren.timeorg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the list's scroll listener, so scrolling drives the pinned header through onScroll,
 * and as its section indexer, whose sections are the m_data titles.
 */
class TOHistoryYearAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

    /**
     * Results of getPinnedHeaderState: gone for an empty list or a negative position, pushed up on
     * a section's last row, visible otherwise.
     */
    public final static int PINNED_HEADER_GONE = 0;
    public final static int PINNED_HEADER_VISIBLE = 1;
    public final static int PINNED_HEADER_PUSHED_UP = 2;
    /**
     * One pair per section: the title shown on header and summary rows, and the days in calendar
     * order. Both Request methods clear and refill it, and every row index in this class is
     * derived from these list sizes.
     */
    List<Pair<String, List<WeekDayEntry>>> m_data = new ArrayList<Pair<String, List<WeekDayEntry>>>();
    /**
     * List row to select after a reload: 0 unless the requested year is the current one, then a
     * row near today's.
     */
    int SelectedDayIndex = 0;
    /**
     * Source of resources for titles, colours and dialog texts; null until a Request method has
     * run.
     */
    private View m_rootView;
    /**
     * Static, so all instances share it and each constructor call replaces it.
     */
    private static LayoutInflater mInflater;
    private Context m_context;
    /**
     * Supplies ClickDayHandler for every day row; set by the Request methods.
     */
    private TOFragmentChronicleMain parentFragment = null;
    private TOMainActivity mainActivity = null;
    // export
    private SimpleDateFormat m_weekformater = new SimpleDateFormat("'W'w yyyy"); // "W22 2014"
    private SimpleDateFormat m_monthformater = new SimpleDateFormat("MMMM yyyy"); // "May 2014"
    private SimpleDateFormat m_weekformaterfile = new SimpleDateFormat("'W'w_yyyy"); // "W22_2014"
    private SimpleDateFormat m_monthformaterfile = new SimpleDateFormat("MMMM_yyyy"); // "May_2014"
    private SimpleDateFormat exportformater = new SimpleDateFormat("dd MMM yyyy"); // "04 May 2014"

    /**
     * Only stores the collaborators; the list stays empty until RequestNewWeekData or
     * RequestNewMonthData is called.
     */
    TOHistoryYearAdapter(Context context, TOMainActivity main) {
        m_context = context;
        mainActivity = main;
        mInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Fills m_data with a partial first week, full weeks up to 51, an extra week 52 when the
     * year's last day has week number 53 or 1, and a last week ending on 31 December. Week numbers
     * come from Calendar.WEEK_OF_YEAR, so they follow the default locale's first day of week and
     * minimal days in the first week. c keeps the current time of day, so every dateVal carries it
     * too.
     */
    void RequestNewWeekData(Integer year, View rootView, TOFragmentChronicleMain fragment) {
        m_rootView = rootView;
        parentFragment = fragment;

        // Day label per row in the app's chosen locale, unlike the export formatters above, which
        // use the default locale.
        SimpleDateFormat dateformater = new SimpleDateFormat("EEE, dd. MMM", mainActivity.theAppLocale);

        // set whole table
        m_data.clear();

        // date
        Calendar c = Calendar.getInstance();
        // Only for the current year is a row marked as today and a selection computed; today is
        // compared as a day of year.
        Boolean isThisYear = (c.get(Calendar.YEAR) == year);

        int today = c.get(Calendar.DAY_OF_YEAR);
        SelectedDayIndex = 0;

        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Can be 52 or 53 when 1 January belongs to the previous year's last week, and that number
        // then becomes the first section's title.
        int firstWeek = c.get(Calendar.WEEK_OF_YEAR);
        int weekDay = 0;

        // Converts DAY_OF_WEEK, where Sunday is 1, to a Monday-based index 0..6, which
        // DayCellSetData uses for weekend colouring at 5 and 6.
        switch (c.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.MONDAY:
                weekDay = 0;
                break;
            case Calendar.TUESDAY:
                weekDay = 1;
                break;
            case Calendar.WEDNESDAY:
                weekDay = 2;
                break;
            case Calendar.THURSDAY:
                weekDay = 3;
                break;
            case Calendar.FRIDAY:
                weekDay = 4;
                break;
            case Calendar.SATURDAY:
                weekDay = 5;
                break;
            case Calendar.SUNDAY:
                weekDay = 6;
                break;
        }

        // first week / partial week
        List<WeekDayEntry> entriesFirst = new ArrayList<WeekDayEntry>();
        // The size check adds 1 January even when it is a Monday, so the section always has 1 to 7
        // days and ends before the next Monday. With 1 January on a Wednesday it holds Wednesday
        // to Sunday: 5 days, WeekDay 2 to 6.
        while(entriesFirst.size() == 0 || c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {

            WeekDayEntry dayEntry = new WeekDayEntry(firstWeek);
            dayEntry.WeekDay = weekDay;
            dayEntry.WeekName = dateformater.format(c.getTime());
            dayEntry.DayOfYear = c.get(Calendar.DAY_OF_YEAR);
            if(isThisYear && dayEntry.DayOfYear == today) {
                dayEntry.isToday = true;
            }
            dayEntry.dateVal = c.getTime();
            entriesFirst.add(dayEntry);

            weekDay++;
            c.add(Calendar.DATE, +1);
        }
        String firstTitle = m_rootView.getResources().getString(R.string.weekname, firstWeek);
        m_data.add(new Pair<String, List<WeekDayEntry>>(firstTitle, entriesFirst));

        // remaining weeks
        int weeksStart = (firstWeek != 1?1:2);
        // Each pass takes exactly 7 days from the Monday c stands on, so after the loop c is the
        // Monday after the last full week added.
        for(int w = weeksStart; w < 52; w++) {

            List<WeekDayEntry> entries = new ArrayList<WeekDayEntry>();
            for(int d = 0; d < 7; d++) {

                WeekDayEntry dayEntry = new WeekDayEntry(w);
                dayEntry.WeekDay = d;
                dayEntry.WeekName = dateformater.format(c.getTime());
                dayEntry.DayOfYear = c.get(Calendar.DAY_OF_YEAR);
                if(isThisYear && dayEntry.DayOfYear == today) {
                    dayEntry.isToday = true;
                }
                dayEntry.dateVal = c.getTime();
                entries.add(dayEntry);

                c.add(Calendar.DATE, +1);
            }
            String weekTitle = m_rootView.getResources().getString(R.string.weekname, w);
            m_data.add(new Pair<String, List<WeekDayEntry>>(weekTitle, entries));
        }

        // Start of a possible extra week 52, kept because c is moved to 31 December next.
        Date lastWeek52date = c.getTime();

        // last week
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, 11);
        c.set(Calendar.DAY_OF_MONTH, 31);
        // Week number of 31 December, used as the last section's title.
        int lastWeek = c.get(Calendar.WEEK_OF_YEAR);
        weekDay = 0; // weekday of the last day of the year, counted down while filling
        switch (c.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.MONDAY:
                weekDay = 0;
                break;
            case Calendar.TUESDAY:
                weekDay = 1;
                break;
            case Calendar.WEDNESDAY:
                weekDay = 2;
                break;
            case Calendar.THURSDAY:
                weekDay = 3;
                break;
            case Calendar.FRIDAY:
                weekDay = 4;
                break;
            case Calendar.SATURDAY:
                weekDay = 5;
                break;
            case Calendar.SUNDAY:
                weekDay = 6;
                break;
        }

        // special case: we have two 52 weeks
        if(lastWeek == 53 || lastWeek == 1) {

            c.setTime(lastWeek52date);
            List<WeekDayEntry> entries52 = new ArrayList<WeekDayEntry>();

            for(int d = 0; d < 7; d++) {

                WeekDayEntry dayEntry = new WeekDayEntry(52);
                dayEntry.WeekDay = d;
                dayEntry.WeekName = dateformater.format(c.getTime());
                dayEntry.DayOfYear = c.get(Calendar.DAY_OF_YEAR);
                if(isThisYear && dayEntry.DayOfYear == today) {
                    dayEntry.isToday = true;
                }
                dayEntry.dateVal = c.getTime();
                entries52.add(dayEntry);

                c.add(Calendar.DATE, +1);
            }

            String week52Title = m_rootView.getResources().getString(R.string.weekname, 52);
            m_data.add(new Pair<String, List<WeekDayEntry>>(week52Title, entries52));

            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, 11);
            c.set(Calendar.DAY_OF_MONTH, 31);
        }

        List<WeekDayEntry> entriesLast = new ArrayList<WeekDayEntry>();
        // Walks back from 31 December and inserts each day at the front, so the list stays in date
        // order while weekDay counts down from 31 December's index. The loop stops on the Monday
        // without adding it.
        while(c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {

            WeekDayEntry dayEntry = new WeekDayEntry(lastWeek);
            dayEntry.WeekDay = weekDay;
            dayEntry.WeekName = dateformater.format(c.getTime());
            dayEntry.DayOfYear = c.get(Calendar.DAY_OF_YEAR);
            if(isThisYear && dayEntry.DayOfYear == today) {
                dayEntry.isToday = true;
            }
            dayEntry.dateVal = c.getTime();
            entriesLast.add(0, dayEntry);

            weekDay--;
            c.add(Calendar.DATE, -1);
        }

        // Adds that Monday, so the last section runs from Monday to 31 December. When 31 December
        // itself is a Monday, the loop above adds nothing and this is the section's only day.
        WeekDayEntry dayEntry = new WeekDayEntry(lastWeek);
        dayEntry.WeekDay = 0;
        dayEntry.WeekName = dateformater.format(c.getTime());
        dayEntry.DayOfYear = c.get(Calendar.DAY_OF_YEAR);
        if(isThisYear && dayEntry.DayOfYear == today) {
            dayEntry.isToday = true;
        }
        dayEntry.dateVal = c.getTime();
        entriesLast.add(0, dayEntry);

        String lastTitle = m_rootView.getResources().getString(R.string.weekname, lastWeek);
        m_data.add(new Pair<String, List<WeekDayEntry>>(lastTitle, entriesLast));

        if(isThisYear) {
            // Selects the header row of today's week by counting days of year over the section
            // sizes.
            SelectedDayIndex = getFirstGroupEntryPosForDay(today);
        }
    }

    /**
     * Fills m_data with twelve sections, one per month, each holding every day of that month, with
     * the month name as title. WeekPosition holds the month index 0..11 here, not a week number.
     */
    void RequestNewMonthData(Integer year, View rootView, TOFragmentChronicleMain fragment) {

        m_rootView = rootView;
        parentFragment = fragment;

        SimpleDateFormat dateformater = new SimpleDateFormat("EEE, dd. MMM", mainActivity.theAppLocale);
        SimpleDateFormat monthformater = new SimpleDateFormat("MMMM", mainActivity.theAppLocale);

        // set whole table
        m_data.clear();

        // date
        Calendar c = Calendar.getInstance();
        Boolean isThisYear = (c.get(Calendar.YEAR) == year);
        int today = c.get(Calendar.DAY_OF_YEAR);
        SelectedDayIndex = 0;

        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DATE, 1);
        int weekDay = 0;
        switch (c.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.MONDAY:
                weekDay = 0;
                break;
            case Calendar.TUESDAY:
                weekDay = 1;
                break;
            case Calendar.WEDNESDAY:
                weekDay = 2;
                break;
            case Calendar.THURSDAY:
                weekDay = 3;
                break;
            case Calendar.FRIDAY:
                weekDay = 4;
                break;
            case Calendar.SATURDAY:
                weekDay = 5;
                break;
            case Calendar.SUNDAY:
                weekDay = 6;
                break;
        }

        // all months
        for(int m = 0; m < 12; m++) {

            List<WeekDayEntry> entriesMonth = new ArrayList<WeekDayEntry>();
            // 28 to 31, read while c is on the month's first day; the inner loop then leaves c on
            // the next month's first day.
            long countDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            String monthTitle = monthformater.format(c.getTime());

            for(int d = 0; d < countDays; d++) {

                WeekDayEntry dayEntry = new WeekDayEntry(m);
                dayEntry.WeekDay = weekDay;
                dayEntry.WeekName = dateformater.format(c.getTime());
                dayEntry.DayOfYear = c.get(Calendar.DAY_OF_YEAR);
                if(isThisYear && dayEntry.DayOfYear == today) {
                    dayEntry.isToday = true;
                }
                dayEntry.dateVal = c.getTime();
                entriesMonth.add(dayEntry);

                c.add(Calendar.DATE, +1);
                // weekDay wraps from Sunday (6) to Monday (0) and carries on across month
                // boundaries.
                weekDay++;
                if(weekDay > 6) {
                    weekDay = 0;
                }
            }
            m_data.add(new Pair<String, List<WeekDayEntry>>(monthTitle, entriesMonth));
        }

        if(isThisYear) {
            // getEntryPosForDay gives today's own row, and the selection moves three rows up when
            // it can. For 3 February (day 34) the January section takes 31 + 2 rows, so today's
            // row is 33 + 3 = 36 and the selection becomes 33, February's header.
            SelectedDayIndex = getEntryPosForDay(today);
            if(SelectedDayIndex > 3) {
                SelectedDayIndex -= 3;
            }
        }
    }

    // pushed up when the position is the last one before the next section starts
    public int getPinnedHeaderState(int position) {
        if (position < 0 || getCount() == 0) {
            return PINNED_HEADER_GONE;
        }

        // The next section's start minus one is this section's summary row. With a first section
        // of 5 days, rows 0 to 6 belong to it and section 1 starts at 7, so row 6 gives PUSHED_UP
        // and rows 0 to 5 give VISIBLE. For the last section the index past the end is clamped to
        // that section's own start.
        int nextSectionPosition = getPositionForSection(getSectionForPosition(position) + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return PINNED_HEADER_PUSHED_UP;
        }

        return PINNED_HEADER_VISIBLE;
    }

    // SECTIONINDEXER CALLBACKS
    @Override
    public int getPositionForSection(int sectionIndex) {

        // guard
        if(sectionIndex < 0) {
            sectionIndex = 0;
        }
        if(sectionIndex >= m_data.size()) {
            sectionIndex = m_data.size() - 1;
        }

        // Adds size + 2 rows (header, days, summary) for each earlier section. An empty m_data
        // clamps the index to -1, skips the loop and yields 0.
        int count = 0;
        for(int i=0; i < m_data.size(); i++) {

            if(sectionIndex == i) {
                return count;
            }

            count += m_data.get(i).second.size() + 2;
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {

        int count = 0;
        for(int i=0; i < m_data.size(); i++) {

            // Section i covers rows count to count + size + 1 inclusive; a position beyond all
            // sections gives -1.
            if(position >= count && position <= count + m_data.get(i).second.size() + 1) {
                return i;
            }

            count += m_data.get(i).second.size() + 2;
        }

        return -1;
    }

    @Override
    public String[] getSections() {
        // Titles in m_data order, so a section index here is also an index into m_data.
        String[] sections = new String[m_data.size()];
        for(int i = 0; i < m_data.size(); i++) {
            sections[i] = m_data.get(i).first;
        }
        return sections;
    }

    // LISTVIEW CALLBACKS
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The three branches match getItemViewType's 0, 2 and 1, so a recycled convertView always
        // has the layout that was inflated for that row type.
        int section = getSectionForPosition(position);
        int startofsection = getPositionForSection(section);
        TOData.WorkAndBreak wb = null;

        if (startofsection == position) {

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.history_header, null);
            }

            TextView headerText = convertView.findViewById(R.id.histrow_header);
            if(headerText != null) {
                headerText.setText(m_data.get(section).first);
            }

        } else { // summary line at the end of a section, or a day entry

            // getSummarySectionForPosition gives the section index for a summary row and -1 for a
            // day row. The same index bounds the summed date range and selects what the export
            // button exports.
            int summarySection = getSummarySectionForPosition(position);
            if(summarySection >= 0) {

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.history_summary, null);
                }

                ImageView exportView = convertView.findViewById(R.id.histsum_export);
                if(exportView != null) {
                    exportView.setClickable(true);
                    // The listener is rebound on every call because a recycled summary view would
                    // otherwise export the section it was first shown for.
                    setOnExportClick(exportView, summarySection);
                }

                TextView sumTitleText = convertView.findViewById(R.id.histsum_title);
                if(sumTitleText != null) {
                    sumTitleText.setText(m_data.get(section).first);
                }

                TextView sumTimeText = convertView.findViewById(R.id.histsum_time);
                if(sumTimeText != null) {
                    WeekDayEntry firstEntry =  m_data.get(summarySection).second.get(0);
                    WeekDayEntry lastEntry =  m_data.get(summarySection).second.get(m_data.get(summarySection).second.size()-1);
                    // Totals the section from its first to its last date, so the sum covers the
                    // whole week or month shown. wb is kept for the difference below.
                    wb = mainActivity.m_data.getWorkAndBreakForDaysFrom(firstEntry.dateVal, lastEntry.dateVal);
                    sumTimeText.setText(mainActivity.m_data.formatSecondsToTimeDuration(wb.work, TOData.TimeDurationFormat.TimeDurationUseTextShort));
                }

                TextView sumTimeDiffText = convertView.findViewById(R.id.histsum_timediff);
                if(sumTimeDiffText != null) {
                    // wb stays null when the layout lacks histsum_time, and then the difference is
                    // left blank.
                    if(wb != null) {
                        // Positive when more time was worked than was required.
                        long diff = wb.work - wb.required;
                        sumTimeDiffText.setText(mainActivity.m_data.formatSecondsToTimeDuration(diff, TOData.TimeDurationFormat.TimeDurationDiff));
                    } else {
                        sumTimeDiffText.setText("");
                    }
                }

            } else {

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.history_item, null);
                }

                WeekDayEntry entry = getItem(position);
                // getItem is not null here, because header and summary rows were handled above.
                DayCellSetData(convertView, entry);
            }
        }

        return convertView;
    }

    private void setOnExportClick(ImageView exportView, final int position) {
        // position is a section index from getSummarySectionForPosition, not a row. The export
        // uses that section's first date.
        exportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TOApplication.gMainApp.isExportAvailable(mainActivity)) {
                    // Passes the section's first date on, and DoExport hands it to month or week
                    // queries depending on the viewType setting.
                    didClickOnExportForDate(m_data.get(position).second.get(0).dateVal);
                } else {
                    // Without export access only the buy request is shown, and no format dialog
                    // opens.
                    mainActivity.ShowExportBuyRequest();
                }
            }
        });
    }

    /**
     * Binds one day row: a background for today or weekend, the title, the comment or tags, the
     * worked time with its difference to the required time, and a tag icon. Every branch sets each
     * view's content, so nothing from a recycled row remains.
     */
    private void DayCellSetData(View view, WeekDayEntry entry) {

        if(entry.isToday) {
            // Today takes precedence over the weekend shade; WeekDay 5 and 6 are Saturday and
            // Sunday in the Monday-based index.
            view.setBackgroundColor(Color.argb(175, 167, 167, 247));
        } else if(entry.WeekDay > 4) {
            view.setBackgroundColor(Color.argb(255, 247, 247, 247));
        } else {
            view.setBackgroundColor(Color.argb(255, 255, 255, 255));
        }

        TOData.WorkAndBreak wb = mainActivity.m_data.getWorkAndBreakForDay(entry.dateVal);
        TOData.TagsAndComment tc = mainActivity.m_data.getTagsAndCommentForDay(entry.dateVal);

        TextView textName = view.findViewById(R.id.histrow_title);
        if(textName != null) {

            if(entry.WeekDay == 5) {    // USE COLOR BLUE FOR SATURDAY
                textName.setTextColor(Color.BLUE);
            } else if(entry.WeekDay == 6) { // USE COLOR RED FOR SUNDAY
                textName.setTextColor(Color.RED);
            } else {
                textName.setTextColor(Color.BLACK);
            }

            // day name (or "today"), followed by [½] for half days
            String timeTitle;
            if(entry.isToday) {
                timeTitle = m_rootView.getResources().getString(R.string.date_today);
            } else {
                timeTitle = entry.WeekName;
            }
            if(tc.halfDay) {
                timeTitle += " [½]";
            }
            textName.setText(timeTitle);
        }

        TextView comment = view.findViewById(R.id.histrow_comment);
        if(comment != null) {
            // The comment takes precedence; only without one is the tag text shown, and a null tag
            // text clears the field.
            if(tc.comment != null && tc.comment.length() > 0) {
                comment.setText(tc.comment);
            } else {
                String stringFromTags = mainActivity.m_data.stringFromTags(tc.tags);
                if(stringFromTags != null) {
                    comment.setText(stringFromTags);
                } else {
                    comment.setText("");
                }
            }
        }

        TextView time = view.findViewById(R.id.histrow_time);
        TextView timediff = view.findViewById(R.id.histrow_timediff);
        if(time != null && timediff != null) {
            // Computed before the zero check but used only when some work was recorded, so a day
            // with zero work shows no time and no difference even if time was required.
            long diff = wb.work - wb.required;

            if(wb.work == 0) {
                time.setText("");
                timediff.setText("");
            } else {
                time.setText(mainActivity.m_data.formatSecondsToTimeDuration(wb.work, TOData.TimeDurationFormat.TimeDurationUseTextShort));

                if (diff >= 0) {
                    // A zero difference gets the plus colour.
                    timediff.setTextColor(m_rootView.getResources().getColor(R.color.TimeDiffPlusColor));
                } else {
                    timediff.setTextColor(m_rootView.getResources().getColor(R.color.TimeDiffMinusColor));
                }
                timediff.setText(mainActivity.m_data.formatSecondsToTimeDuration(diff, TOData.TimeDurationFormat.TimeDurationDiff));
            }
        }

        ImageView tagIcon = view.findViewById(R.id.histrow_tagicon);
        if(tagIcon != null) {
            // Only tag values 1 to 4 have an icon; 0 and any other value show a transparent image.
            if(tc.tags == 0) {
                tagIcon.setImageResource(android.R.color.transparent);
            } else {
                switch (tc.tags) {
                    case 1:
                        tagIcon.setImageResource(R.drawable.icon_tag_publicholiday);
                        break;
                    case 2:
                        tagIcon.setImageResource(R.drawable.icon_tag_vacation);
                        break;
                    case 3:
                        tagIcon.setImageResource(R.drawable.icon_tag_illness);
                        break;
                    case 4:
                        tagIcon.setImageResource(R.drawable.icon_tag_unpaid);
                        break;
                    default:
                        tagIcon.setImageResource(android.R.color.transparent);
                        break;
                }
            }
        }

        // Tag and click handler are set on every bind, so a recycled row carries its current entry
        // rather than an earlier one.
        view.setTag(entry);
        view.setOnClickListener(parentFragment.ClickDayHandler);
    }

    // HELPER
    void configurePinnedHeader(View v, int position) {
        TextView header = v.findViewById(R.id.histrow_header);
        int section = getSectionForPosition(position);
        header.setText(m_data.get(section).first);
    }

    int getSummarySectionForPosition(int position) {

        int count = 0;

        for(int i=0; i < m_data.size(); i++) {
            if(position >= count && position <= count + m_data.get(i).second.size() + 1) {
                // This returns the section index only for that section's trailing summary row, and
                // -1 for header and day rows or positions past the end.
                if(position == count + m_data.get(i).second.size() + 1) {
                    return i;
                } else {
                    return -1;
                }
            }
            count += m_data.get(i).second.size() + 2;
        }

        return -1;
    }

    int getFirstGroupEntryPosForDay(int day) {

        int position = 0;
        int daysBefore = 0;

        for(int i = 0; i < m_data.size(); i++)
        {
            // day is a 1-based day of year and daysBefore counts the entries of earlier sections,
            // so this relies on sections listing consecutive days from 1 January. The result is the
            // header row of the matching section, or getCount() when none matches. With a first
            // section of 5 days, day 8 falls in section 1 at row 7.
            if(day > daysBefore && day <= daysBefore + m_data.get(i).second.size()) {
                return position;
            }

            position += m_data.get(i).second.size() + 2;
            daysBefore += m_data.get(i).second.size();
        }

        return position;
    }

    /**
     * Returns today's own row: the section's header row plus the day's 1-based offset within it. A
     * day after all sections yields getCount().
     */
    int getEntryPosForDay(int day) {

        int position = 0;
        int daysBefore = 0;

        for(int i = 0; i < m_data.size(); i++)
        {
            if(day > daysBefore && day <= daysBefore + m_data.get(i).second.size()) {
                return position + (day - daysBefore);
            }

            position += m_data.get(i).second.size() + 2;
            daysBefore += m_data.get(i).second.size();
        }

        return position;
    }

    /**
     * Section index holding the given day of year, counting days from 1 January; -1 when no
     * section holds it.
     */
    int getGroupPosForDay(int day) {

        int daysBefore = 0;

        for(int i = 0; i < m_data.size(); i++)
        {
            if(day > daysBefore && day <= daysBefore + m_data.get(i).second.size()) {
                return i;
            }

            daysBefore += m_data.get(i).second.size();
        }

        return -1;
    }

    // SCROLLVIEW CALLBACKS
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                               int totalItemCount) {
        // Lets the custom list view place its pinned header for the first visible row; other list
        // views are ignored.
        if (view instanceof TOHistoryListView) {
            ((TOHistoryListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Header, day and summary rows, numbered 0, 1 and 2 by getItemViewType.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        int section = getSectionForPosition(position);
        int startofsection = getPositionForSection(section);
        if (startofsection == position) {

            return 0;
        } else {

            int summarySection = getSummarySectionForPosition(position);
            if(summarySection >= 0) {

                return 2;
            }
        }

        return 1;
    }

    // DATA CALLBACKS
    @Override
    public long getItemId(int position) {

        // The row position doubles as the id, so ids change whenever m_data is rebuilt.
        return position;
    }

    @Override
    public int getCount() {

        // Each section adds its days plus a header row and a summary row; twelve months of a
        // 365-day year give 365 + 24 = 389 rows.
        int count = 0;

        for(int i=0; i < m_data.size(); i++) {

            count += m_data.get(i).second.size() + 2;
        }

        return count;
    }

    @Override
    public WeekDayEntry getItem(int position) {

        int count = 0;

        for(int i=0; i < m_data.size(); i++)
        {
            // Header and summary rows have no entry. For a day row the index is position - count -
            // 1, so row 3 of the first section is its third day, index 2.
            if(position == count || position == count + m_data.get(i).second.size() + 1) {
                return null;
            }

            if(position > count && position <= count + m_data.get(i).second.size()) {

                return m_data.get(i).second.get(position - count - 1);
            }

            count += m_data.get(i).second.size() + 2;
        }

        return null;
    }

    /**
     * The order matches the four items of the export format dialog, whose click index is mapped to
     * these values one by one.
     */
    enum ExportType
    {
        ExportTypeHTML,
        ExportTypeHTMLFull,
        ExportTypeCSV,
        ExportTypeCSVRaw
    }
    /**
     * Export request saved while the storage permission dialog is open, so the grant callback can
     * resume it. A non-null permissionDate also marks that the request was already made.
     */
    private ExportType permissionExportType;
    private Date permissionDate = null;

    private void didClickOnExportForDate(final Date date) {

        // Show export format dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setTitle("");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(m_context, android.R.layout.select_dialog_item);
        arrayAdapter.add(m_rootView.getResources().getString(R.string.export_html));
        arrayAdapter.add(m_rootView.getResources().getString(R.string.export_htmlfull));
        arrayAdapter.add(m_rootView.getResources().getString(R.string.export_csv));
        arrayAdapter.add(m_rootView.getResources().getString(R.string.export_csvraw));

        builder.setNegativeButton(m_rootView.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the item's position in arrayAdapter, in the order the items were added;
                // any other value does nothing.
                if(which == 0) {
                    DoExport(ExportType.ExportTypeHTML, date);
                } else if(which == 1) {
                    DoExport(ExportType.ExportTypeHTMLFull, date);
                } else if(which == 2) {
                    DoExport(ExportType.ExportTypeCSV, date);
                } else if(which == 3) {
                    DoExport(ExportType.ExportTypeCSVRaw, date);
                }
            }
        });

        builder.show();
    }

    private void DoExport(ExportType _exportType, Date _exportDate) {
        // Entry point from the format dialog; always runs the demo check first.
        DoExport(_exportType, _exportDate, true);
    }

    /**
     * Runs as a chain of re-entries: demo check, storage permission, mail app lookup, then
     * building the file and sending it. The demo dialog's Continue and the permission grant both
     * call back in with _checkIsDemo false, so the demo check is not repeated.
     */
    void DoExport(final ExportType _exportType, final Date _exportDate, boolean _checkIsDemo) {

        ExportType exportType = _exportType;
        Date exportDate = _exportDate;
        boolean checkIsDemo = _checkIsDemo;

        // Check if value available if not show request to buy
        Boolean isFull = TOApplication.gMainApp.isExportAvailable(m_context);
        Uri outputUri = null;

        if(checkIsDemo) {

            // Reset only on this first pass, so a re-entry after a permission grant sees the saved
            // date and skips the request.
            permissionDate = null;
            if(isFull == false) {

                new AlertDialog.Builder(m_context)
                    .setTitle(m_rootView.getResources().getString(R.string.timeorg_demo))
                    .setMessage(m_rootView.getResources().getString(R.string.timeorg_demodesc))
                    .setPositiveButton(m_rootView.getResources().getString(R.string.dlg_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DoExport(_exportType, _exportDate, false);
                        }
                    })
                    .setNegativeButton(m_rootView.getResources().getString(R.string.dlg_buy), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mainActivity.StartPurchase("exportsupport");
                        }
                    }).show();

                // Nothing is exported until the user picks Continue; Buy only starts the purchase.
                return;
            }
        }

        // storage permission not yet asked
        if(permissionDate == null && mainActivity.needsPermissionRequest()) {

            // Saved in fields because the callback runs later, after this call has returned.
            permissionExportType = exportType;
            permissionDate = exportDate;

            mainActivity.RequestExternalPermission(new TOMainActivity.OnPermissionGrantedListener() {
                @Override
                public void OnPermissionGranted() {
                    DoExport(permissionExportType, permissionDate, false);
                }
            });

            return;
        }

        PackageManager manager = m_context.getPackageManager();
        // setType below clears the mailto data set here, as Intent.setType does, so the query
        // matches on the type message/rfc822 alone.
        Intent i = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));

        i.setType("message/rfc822");

        // check for mail app
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        // Falls back to a second email type; only when neither finds an activity does the export
        // stop with mailerror.
        if(infos.size() == 0) {

            // check for other send email apps
            i = new Intent(Intent.ACTION_SEND);
            i.setType("vnd.android.cursor.dir/email");

            infos = manager.queryIntentActivities(i, 0);

            if(infos.size() == 0) {
                mainActivity.m_data.showError(m_rootView.getResources().getString(R.string.mailerror));
                return;
            }
        }

        // Read with default 0, so month naming and month data are used unless viewType holds
        // another value.
        int displayType = mainActivity.m_data.getIntValue("viewType", 0);
        String mailSubject = null;
        if(displayType == 0) {
            // With English as the default locale, a date in May 2014 in month view gives the
            // subject TimeOrg - May 2014 and, for CSV, the file TimeOrg_May_2014.csv.
            mailSubject = "TimeOrg - " + m_monthformater.format(exportDate);
        } else {
            mailSubject = "TimeOrg - " + m_weekformater.format(exportDate);
        }

        String fileName = null;
        if(displayType == 0) {
            fileName = "TimeOrg_" + m_monthformaterfile.format(exportDate);
        } else {
            fileName = "TimeOrg_" + m_weekformaterfile.format(exportDate);
        }

        // HTMLFull maps to the full generator type, CSVRaw to raw, and both plain HTML and CSV to
        // normal; below, only the data set that type needs is loaded.
        TOExportGenerator.TimeOrgExportType timeorgExportType = TOExportGenerator.TimeOrgExportType.TimeOrgExportTypeNormal;
        if(exportType == ExportType.ExportTypeHTMLFull) {
            timeorgExportType = TOExportGenerator.TimeOrgExportType.TimeOrgExportTypeFull;
        } else if(exportType == ExportType.ExportTypeCSVRaw) {
            timeorgExportType = TOExportGenerator.TimeOrgExportType.TimeOrgExportTypeRaw;
        }

        ArrayList<TOData.WorkAndBreakWithDate> wbArray = null;
        ArrayList<Map<String, ArrayList>> wbArrayFull = null;
        ArrayList<TOTimeData> timeDataArray = null;

        if(timeorgExportType == TOExportGenerator.TimeOrgExportType.TimeOrgExportTypeRaw) {
            timeDataArray = (displayType == 0) ? mainActivity.m_data.getTimeDataForMonth(exportDate) : mainActivity.m_data.getTimeDataForWeek(exportDate);
        } else if(timeorgExportType == TOExportGenerator.TimeOrgExportType.TimeOrgExportTypeFull) {
            wbArrayFull = (displayType == 0) ? mainActivity.m_data.getWorkAndBreakForMonthArrayGrouped(exportDate) : mainActivity.m_data.getWorkAndBreakForWeekArrayGrouped(exportDate);
        } else {
            wbArray = (displayType == 0) ? mainActivity.m_data.getWorkAndBreakForMonthArray(exportDate) : mainActivity.m_data.getWorkAndBreakForWeekArray(exportDate);
        }
        // Period total for the summary part, loaded for every type, though the raw export does not
        // receive it.
        TOData.WorkAndBreak wb = (displayType == 0) ? mainActivity.m_data.getWorkAndBreakForMonth(exportDate) : mainActivity.m_data.getWorkAndBreakForWeek(exportDate);

        TOData.WorkAndBreakWithDate wbToExport = new TOData.WorkAndBreakWithDate();
        wbToExport.wb = wb;
        wbToExport._date = exportDate;

        TOExportGenerator generator = new TOExportGenerator(m_context, mainActivity.m_data);
        // Demo exports still run, but the generator gets m_addError set and the subject and file
        // name are marked as demo.
        if(isFull == false) {
            generator.m_addError = true;

            mailSubject += " - " + m_rootView.getResources().getString(R.string.demovalues);
            fileName += m_rootView.getResources().getString(R.string.demo);
        }

        // Target folder on external storage, created with its parents when missing. The result of
        // mkdirs is not checked, so a failed creation shows up as an IOException from
        // createNewFile below.
        String extDirPath = Environment.getExternalStorageDirectory() + File.separator + "exports" + File.separator;
        String exportData = null;

        if(exportType == ExportType.ExportTypeHTML) { // HTML

            exportData = generator.generateExport("html", wbArray, wbToExport, mailSubject, exportformater);
            fileName += ".html";

        } else if(exportType == ExportType.ExportTypeHTMLFull) { // HTML FULL

            exportData = generator.generateFullExport("html", wbArrayFull, wbToExport, mailSubject, exportformater);
            fileName += ".html";

        } else if(exportType == ExportType.ExportTypeCSV) { // CSV

            exportData = generator.generateExport("csv", wbArray, wbToExport, mailSubject, exportformater);
            fileName += ".csv";

        } else if(exportType == ExportType.ExportTypeCSVRaw) { // CSV RAW

            exportData = generator.generateRawExport("csv", timeDataArray, mailSubject, exportformater);
            fileName += ".csv";
        }

        File dir = new File(extDirPath);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        try {

            File file = new File(extDirPath, fileName);
            // An older export with the same name is removed first, so each export of a period
            // replaces the previous file.
            file.delete();

            // If the file cannot be created, no attachment uri is set and the mail is still
            // offered without it.
            if(file.createNewFile()) {

                FileOutputStream fOut = new FileOutputStream(file);
                OutputStreamWriter outputWriter= new OutputStreamWriter(fOut);
                try {
                    // Written with the platform's default charset; closing the writer in finally
                    // also closes the underlying fOut.
                    outputWriter.append(exportData);
                } finally {
                    outputWriter.close();
                }

                fOut.flush();
                fOut.close();

                // prefer a FileProvider uri, fall back to a plain file uri
                try {
                    // The content uri needs a provider registered under this authority; any
                    // exception falls back to a file uri.
                    outputUri = FileProvider.getUriForFile(m_context, "com.zenteren.timeorg.fileprovider", file);
                } catch (Exception ex) {
                    outputUri = Uri.fromFile(file);
                }
            }

        } catch (IOException e) {
            // An I/O failure is only logged; the mail is still offered, just without an
            // attachment.
            e.printStackTrace();
        }

        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"", ""});  // Define Email Addresses
        i.putExtra(Intent.EXTRA_SUBJECT, mailSubject);  // Subject Of Email
        if(outputUri != null) {
            // Attached only when the file was written.
            i.putExtra(Intent.EXTRA_STREAM, outputUri);
        }
        // Grants the receiving app read access to the attached content uri.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try
        {
            mainActivity.startActivity(Intent.createChooser(i, "Send email..."));  // Title of Email Chooser
        }
        catch(Exception ex)
        {
            // Any failure to start the chooser shows senderror instead of propagating.
            mainActivity.m_data.showError(m_rootView.getResources().getString(R.string.senderror));
        }
    }

    /**
     * One day row, created by both Request methods with the same fields, differing only in what
     * WeekPosition means.
     */
    class WeekDayEntry
    {
        /**
         * Week number in week sections, month index 0..11 in month sections.
         */
        Integer WeekPosition;
        /**
         * Monday-based 0..6; drives the weekend background and title colours.
         */
        Integer WeekDay = 0;
        /**
         * Day label formatted with the pattern EEE, dd. MMM, shown unless the day is today.
         */
        String WeekName;
        Boolean isToday = false;
        /**
         * 1-based day of year, compared with today's to set isToday.
         */
        Integer DayOfYear;
        /**
         * The day at the current time of day, since the Calendar was never reset to midnight; used
         * for all data lookups and as the export date.
         */
        Date dateVal;

        WeekDayEntry(int weekPos)
        {
            WeekPosition = weekPos;
        }
    }
}
