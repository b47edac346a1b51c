/*
 * Builds text exports of recorded work time by filling template files stored as raw resources.
 * Each public generate method loads one template, sets its list separator from the locale and
 * passes it to a matching private builder. The builder cuts marked <timeorg:...> blocks out of the
 * template, leaving {HEADER}, {ROWS} and {TOTAL} placeholders behind. It fills those blocks for
 * each entry through replaceValues and replaceMarker, then splices the results and the title back
 * in. Durations, settings and tag text come from the shared TOData instance, labels come from the
 * Context's strings, and the m_addError flag randomly alters every value.
 */
package com.zenteren.timeorg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.Random;

public class TOExportGenerator {

    /**
     * Names a normal, a raw and a full export; the generate methods below do not take this type,
     * because each variant has its own method.
     */
    enum TimeOrgExportType {
        TimeOrgExportTypeNormal,
        TimeOrgExportTypeRaw,
        TimeOrgExportTypeFull,
    }

    /**
     * Used to open the raw template resources and to look up localized column labels.
     */
    private Context m_context;
    /**
     * Supplies the breakControl setting, duration formatting, tag names and each day's tags and
     * comment.
     */
    private TOData m_data;
    /**
     * 24-hour hour:minute format for start and end times; one instance is shared by every call,
     * and SimpleDateFormat keeps mutable state, so one generator should not format from two
     * threads at once.
     */
    private SimpleDateFormat m_shortTimeFormat = new SimpleDateFormat("HH:mm");
    /**
     * When true, every builder perturbs its values: durations are multiplied by a random factor
     * from 0.70 to 1.29, and start and end times are moved later by 2.1 to 3.87 minutes.
     */
    Boolean m_addError = false;

    TOExportGenerator(Context context, TOData data) {
        m_context = context;
        m_data = data;
    }

    /**
     * Returns the text between <timeorg:NAME> and </timeorg:NAME> and removes the whole tagged
     * block from builder, putting {replace} in its place, or nothing when replace is null. Only
     * the first opening and first closing tag are used; if either is missing, builder is left as
     * it is and null is returned, so callers can fall back to a default. Tags match exactly, so
     * looking up "row" does not hit <timeorg:row-odd>, because the name must be followed by '>'.
     */
    private String findAndExtractBlock(String blockName, StringBuilder builder, String replace) {
        String openTag = "<timeorg:" + blockName + ">";
        String closeTag = "</timeorg:" + blockName + ">";
        int startPos = builder.indexOf(openTag);
        int endPos = builder.indexOf(closeTag);
        if (startPos != -1 && endPos != -1) {
            String block = builder.substring(startPos + openTag.length(), endPos);
            if (replace == null) {
                // The closing tag is one character longer than the opening tag (the '/'), so
                // endPos + openTag.length() + 1 ends just past it; for "row" the opening tag has
                // 13 characters and the closing tag 14, so removal stops at endPos + 14.
                builder.replace(startPos, endPos + openTag.length() + 1, "");
            } else {
                // The placeholder left behind is filled later, through replaceMarker, with the
                // generated section.
                String rep = "{" + replace + "}";
                builder.replace(startPos, endPos + openTag.length() + 1, rep);
            }
            return block;
        }
        return null;
    }

    /**
     * Replaces every occurrence of {marker} in builder with value, in place.
     */
    private void replaceMarker(String marker, String value, StringBuilder builder) {
        String mark = "{" + marker + "}";
        int pos = builder.indexOf(mark);
        while(pos != -1) {
            builder.replace(pos, pos + mark.length(), value);
            // Searching resumes after the inserted text, so a value that itself contains {marker}
            // is not expanded again and cannot loop forever; for marker VALUE and value "{VALUE}",
            // each original occurrence is replaced exactly once.
            pos = builder.indexOf(mark, pos + value.length());
        }
    }

    /**
     * Returns a filled copy and leaves the template string unchanged, so one row template can be
     * reused for every row; markers whose key is not in values stay as they are.
     */
    private String replaceValues(Map<String, String> values, String template) {
        if (template == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(template);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue();
            replaceMarker(entry.getKey(), value, result);
        }
        return result.toString();
    }

    /**
     * Loads the daily summary template and fills it. Only the format "csv" selects a CSV template,
     * and it picks the no-breaks variant when breakControl is 0 (default 1); any other format gets
     * the general export resource.
     */
    String generateExport(String format, ArrayList<TOData.WorkAndBreakWithDate> wbList, TOData.WorkAndBreakWithDate total, String title, SimpleDateFormat filenameDateFormat) {
        InputStream inputStream = null;

        if ("csv".equals(format)) {
            if (m_data.getIntValue("breakControl", 1) == 0) {
                inputStream = m_context.getResources().openRawResource(R.raw.export_nobreaks);
            } else {
                inputStream = m_context.getResources().openRawResource(R.raw.export_to);
            }
        }

        if (inputStream == null) {
            inputStream = m_context.getResources().openRawResource(R.raw.export);
        }
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder template = new StringBuilder();
        String line;
        try {
            // readLine strips line endings, so each line gets '\n' back; on a read error the
            // template keeps whatever was read up to that point.
            while (( line = buffreader.readLine()) != null) {
                template.append(line);
                template.append('\n');
            }
            buffreader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When the locale writes decimals with a comma, fields are separated by ';' so a number
        // such as 1,5 does not split a field; otherwise ','. This runs before block extraction, so
        // every block already carries the chosen separator.
        char separator = new DecimalFormatSymbols().getDecimalSeparator();
        replaceMarker("LIST_SEPARATOR", separator == ',' ? ";" : ",", template);
        return generateExportWithTemplate(template, wbList, total, title, filenameDateFormat);
    }

    /**
     * Loads the raw start/end template, sets the list separator the same way as generateExport and
     * fills in one row for each start/end pair.
     */
    String generateRawExport(String format, ArrayList<TOTimeData> pairList, String title, SimpleDateFormat filenameDateFormat) {
        InputStream inputStream = m_context.getResources().openRawResource(R.raw.export_raw);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder template = new StringBuilder();
        String line;
        try {
            while (( line = buffreader.readLine()) != null) {
                template.append(line);
                template.append('\n');
            }
            buffreader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        char separator = new DecimalFormatSymbols().getDecimalSeparator();
        replaceMarker("LIST_SEPARATOR", separator == ',' ? ";" : ",", template);
        return generateRawExportWithTemplate(template, pairList, title, filenameDateFormat);
    }

    /**
     * Same loading steps with the full template, which shows each day's totals next to its
     * start/end pairs.
     */
    String generateFullExport(String format, ArrayList<Map<String, ArrayList>> workAndBreakList, TOData.WorkAndBreakWithDate total, String title, SimpleDateFormat filenameDateFormat) {
        StringBuilder template = new StringBuilder();

        InputStream inputStream = m_context.getResources().openRawResource(R.raw.export_full);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        try {
            while (( line = buffreader.readLine()) != null) {
                template.append(line);
                template.append('\n');
            }
            buffreader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        char separator = new DecimalFormatSymbols().getDecimalSeparator();
        replaceMarker("LIST_SEPARATOR", separator == ',' ? ";" : ",", template);
        return generateFullExportWithTemplate(template, workAndBreakList, total, title, filenameDateFormat);
    }

    /**
     * Cuts the header, row, total, diff and empty-value blocks out of template, which is changed
     * in place, fills them for each day in wbList and for total, and writes the results into the
     * placeholders left by extraction.
     */
    private String generateExportWithTemplate(StringBuilder template, ArrayList<TOData.WorkAndBreakWithDate> wbList, TOData.WorkAndBreakWithDate total, String title, SimpleDateFormat filenameDateFormat) {
        // r is created, and read, only when m_addError is set.
        Random r = null;
        if (m_addError) {
            r = new Random();
        }
        Calendar cal = Calendar.getInstance();

        // header
        String headerRow = findAndExtractBlock("row-header", template, "HEADER");
        if (headerRow == null) {
            headerRow = "";
        }

        // normal row
        String normalRow = findAndExtractBlock("row", template, "ROWS");
        if (normalRow == null) {
            normalRow = "";
        }
        // Fallbacks chain, so a template may define only <timeorg:row>: the odd and weekend rows
        // then reuse it, and the odd weekend row reuses whatever the odd row resolved to.
        String oddRow = findAndExtractBlock("row-odd", template, null);
        if (oddRow == null) {
            oddRow = normalRow;
        }
        String weekendRow = findAndExtractBlock("row-weekend", template, null);
        if (weekendRow == null) {
            weekendRow = normalRow;
        }
        String oddWeekendRow = findAndExtractBlock("row-weekend-odd", template, null);
        if (oddWeekendRow == null) {
            oddWeekendRow = oddRow;
        }

        // total row
        String totalRow = findAndExtractBlock("row-total", template, "TOTAL");
        if (totalRow == null) {
            totalRow = "";
        }

        // diffs
        String diffPositive = findAndExtractBlock("diff", template, null);
        // Without a diff block the bare value is inserted; a missing negative block reuses the
        // positive one.
        if (diffPositive == null) {
            diffPositive = "{VALUE}";
        }
        String diffNegative = findAndExtractBlock("diff-negative", template, null);
        if (diffNegative == null) {
            diffNegative = diffPositive;
        }

        // empty values
        String emptyValue = findAndExtractBlock("empty-value", template, null);
        if (emptyValue == null) {
            emptyValue = "";
        }

        // break control
        String breakStyle;
        // breakControl 0 puts "hidden" into every {BREAK_STYLE} marker, so a template can hide its
        // break column.
        if (m_data.getIntValue("breakControl", 1) == 0) {
            breakStyle = "hidden";
        } else {
            breakStyle = "";
        }

        // generate header
        Map<String, String> headerValues = new HashMap<String, String>();
        // Header labels come from string resources, so the column titles follow the device
        // language.
        headerValues.put("DATE", m_context.getResources().getString(R.string.date));
        headerValues.put("WORK", m_context.getResources().getString(R.string.work));
        headerValues.put("BREAK", m_context.getResources().getString(R.string.breaks));
        headerValues.put("DIFF", m_context.getResources().getString(R.string.diff));
        headerValues.put("NOTE", m_context.getResources().getString(R.string.note));
        headerValues.put("BREAK_STYLE", breakStyle);
        String header = replaceValues(headerValues, headerRow);

        // generate rows
        StringBuilder rows = new StringBuilder("");
        Map<String, String> values = new HashMap<String, String>();

        TOData.TagsAndComment tagsAndComment;
        long work;
        long brk;
        long req;
        long diff;
        int day;
        int isWeekend;
        boolean isOdd = false;
        // isOdd flips for every day in list order, weekends included, so the striping of odd and
        // even rows stays regular across weekends.
        for (TOData.WorkAndBreakWithDate wb : wbList) {
            work = wb.wb.work;
            brk = wb.wb.break_;
            req = wb.wb.required;
            if (m_addError) {
                // nextInt(60) + 70 gives 70 to 129 percent; for example, work 28800 s with nextInt
                // 15 becomes 28800 × 0.85 = 24480 s. The break is capped at the perturbed work, so
                // it never exceeds it.
                work = Math.max(0, (long) (work * ((r.nextInt(60) + 70) / 100.0)));
                brk = Math.min(work, (long) (brk * ((r.nextInt(60) + 70) / 100.0)));
                req = Math.max(0, (long) (req * ((r.nextInt(60) + 70) / 100.0)));
            }
            cal.setTime(wb._date);
            // DAY_OF_WEEK comes from a Calendar in the default time zone and locale; only Saturday
            // and Sunday count as weekend.
            day = cal.get(Calendar.DAY_OF_WEEK);
            if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                isWeekend = 1;
            } else {
                isWeekend = 0;
            }
            // The sign of work minus required picks the positive or negative block, and the
            // formatted difference fills its {VALUE}.
            diff = work - req;
            StringBuilder diffString;
            if (diff >= 0) {
                diffString = new StringBuilder(diffPositive);
            } else {
                diffString = new StringBuilder(diffNegative);
            }
            String replacement;
            // A day without work shows the empty value even when time was required: work 0 and
            // required 28800 give a diff of -28800, which picks the negative block, but the block
            // is filled with emptyValue.
            if (work != 0) {
                replacement = m_data.formatSecondsToTimeDuration(diff, TOData.TimeDurationFormat.TimeDurationDiff);
            } else {
                replacement = emptyValue;
            }
            replaceMarker("VALUE", replacement, diffString);
            // The note is built as an optional "[½] ", then "[tags] ", then the comment; a half
            // day with tags and a comment gives "[½] [tags] comment".
            tagsAndComment = m_data.getTagsAndCommentForDay(wb._date);
            String tagsAndNote = "";
            try {
                if (tagsAndComment.halfDay) {
                    tagsAndNote = tagsAndNote + "[½] ";
                }
                if (tagsAndComment.tags > 0) {
                    String tagsString = m_data.stringFromTags(tagsAndComment.tags);
                    if (tagsString != null) {
                        tagsAndNote = tagsAndNote + "[" + tagsString + "] ";
                    }
                }
                if (tagsAndComment.comment != null) {
                    tagsAndNote = tagsAndNote + tagsAndComment.comment;
                }
            } catch (IllegalFormatException e) {
            }
            // A day with no half-day mark, tags or comment shows the template's empty value
            // instead.
            if (tagsAndNote.length() == 0) {
                tagsAndNote = emptyValue;
            }
            // One map is reused for every row; clear() stops values from one day carrying over
            // into the next.
            values.clear();
            values.put("DATE", filenameDateFormat.format(wb._date));
            values.put("WORK", work != 0 ? m_data.formatSecondsToTimeDuration(work, TOData.TimeDurationFormat.TimeDurationSimple) : emptyValue);
            values.put("BREAK", brk != 0 ? m_data.formatSecondsToTimeDuration(brk, TOData.TimeDurationFormat.TimeDurationSimple) : emptyValue);
            values.put("DIFF", diffString.toString());
            values.put("NOTE", tagsAndNote);
            values.put("BREAK_STYLE", breakStyle);
            // Weekend comes first in choosing the template, and parity then picks between its
            // plain and odd variant.
            if (isWeekend != 0) {
                if (isOdd) {
                    rows.append(replaceValues(values, oddWeekendRow));
                } else {
                    rows.append(replaceValues(values, weekendRow));
                }
            } else if (isOdd) {
                rows.append(replaceValues(values, oddRow));
            } else {
                rows.append(replaceValues(values, normalRow));
            }
            isOdd = !isOdd;
        }

        // total
        StringBuilder totalString = new StringBuilder("");
        // A null total leaves {TOTAL} empty. The total row repeats the per-day diff logic but has
        // no note and is keyed by TOTAL instead of DATE.
        if (total != null) {
            work = total.wb.work;
            brk = total.wb.break_;
            req = total.wb.required;
            if (m_addError) {
                work = Math.max(0, (long) (work * ((r.nextInt(60) + 70) / 100.0)));
                brk = Math.min(work, (long) (brk * ((r.nextInt(60) + 70) / 100.0)));
                req = Math.max(0, (long) (req * ((r.nextInt(60) + 70) / 100.0)));
            }
            diff = work - req;
            StringBuilder diffString;
            if (diff >= 0) {
                diffString = new StringBuilder(diffPositive);
            } else {
                diffString = new StringBuilder(diffNegative);
            }
            replaceMarker("VALUE", work != 0 ? m_data.formatSecondsToTimeDuration(diff, TOData.TimeDurationFormat.TimeDurationDiff) : emptyValue, diffString);
            values.clear();
            values.put("TOTAL", m_context.getResources().getString(R.string.total));
            values.put("WORK", work != 0 ? m_data.formatSecondsToTimeDuration(work, TOData.TimeDurationFormat.TimeDurationSimple) : emptyValue);
            values.put("BREAK", brk != 0 ? m_data.formatSecondsToTimeDuration(brk, TOData.TimeDurationFormat.TimeDurationSimple) : emptyValue);
            values.put("DIFF", diffString.toString());
            values.put("BREAK_STYLE", breakStyle);
            totalString.append(replaceValues(values, totalRow));
        }

        // Placeholders are filled in this order; TITLE comes last and scans the whole text, so a
        // {TITLE} inside a header, row or total block is replaced too.
        replaceMarker("HEADER", header, template);
        replaceMarker("ROWS", rows.toString(), template);
        replaceMarker("TOTAL", totalString.toString(), template);
        replaceMarker("TITLE", title, template);

        return template.toString();
    }

    /**
     * Same extraction and striping as the summary builder but without diff, empty-value or total
     * blocks; each TOTimeData gives one row with date, start time and end time.
     */
    private String generateRawExportWithTemplate(StringBuilder template, ArrayList<TOTimeData> pairList, String title, SimpleDateFormat filenameDateFormat) {
        Random r = null;
        if (m_addError) {
            r = new Random();
        }
        Calendar cal = Calendar.getInstance();

        // header
        String headerRow = findAndExtractBlock("row-header", template, "HEADER");
        if (headerRow == null) {
            headerRow = "";
        }

        // normal row
        String normalRow = findAndExtractBlock("row", template, "ROWS");
        if (normalRow == null) {
            normalRow = "";
        }
        String oddRow = findAndExtractBlock("row-odd", template, null);
        if (oddRow == null) {
            oddRow = normalRow;
        }
        String weekendRow = findAndExtractBlock("row-weekend", template, null);
        if (weekendRow == null) {
            weekendRow = normalRow;
        }
        String oddWeekendRow = findAndExtractBlock("row-weekend-odd", template, null);
        if (oddWeekendRow == null) {
            oddWeekendRow = oddRow;
        }

        // generate header
        Map<String, String> headerValues = new HashMap<String, String>();
        headerValues.put("DATE", m_context.getResources().getString(R.string.date));
        headerValues.put("STARTTIME", m_context.getResources().getString(R.string.starttime));
        headerValues.put("ENDTIME", m_context.getResources().getString(R.string.endtime));
        String header = replaceValues(headerValues, headerRow);

        // generate rows
        StringBuilder rows = new StringBuilder("");
        Map<String, String> values = new HashMap<String, String>();

        int day;
        int isWeekend;
        boolean isOdd = false;
        for (TOTimeData pair : pairList) {

            // These are the pair's own Date objects, not copies.
            Date startTime = pair.startDate;
            Date endTime = pair.logoutDate;
            // generate some minutes difference if wished by variable
            if (m_addError) {
                // setTime therefore moves the times stored in pair itself; 180000 ms is three
                // minutes, scaled to 126000 to 232200 ms. DATE below is formatted from the already
                // shifted start.
                startTime.setTime(pair.startDate.getTime() + (long) (180000 * ((r.nextInt(60) + 70) / 100.0)));
                endTime.setTime(pair.logoutDate.getTime() + (long) (180000 * ((r.nextInt(60) + 70) / 100.0)));
            }
            // Weekend and DATE come from the start time, so a pair crossing midnight is listed
            // under the day it began.
            cal.setTime(pair.startDate);
            day = cal.get(Calendar.DAY_OF_WEEK);
            if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                isWeekend = 1;
            } else {
                isWeekend = 0;
            }
            values.clear();
            values.put("DATE", filenameDateFormat.format(pair.startDate));
            values.put("STARTTIME", m_shortTimeFormat.format(startTime));
            values.put("ENDTIME", m_shortTimeFormat.format(endTime));
            if (isWeekend != 0) {
                if (isOdd) {
                    rows.append(replaceValues(values, oddWeekendRow));
                } else {
                    rows.append(replaceValues(values, weekendRow));
                }
            } else if (isOdd) {
                rows.append(replaceValues(values, oddRow));
            } else {
                rows.append(replaceValues(values, normalRow));
            }
            isOdd = !isOdd;
        }

        replaceMarker("HEADER", header, template);
        replaceMarker("ROWS", rows.toString(), template);
        replaceMarker("TITLE", title, template);

        return template.toString();
    }

    /**
     * Combines the summary and raw exports. Each day gets a main row from <timeorg:row>, carrying
     * its totals, its note and the first start/end pair. Each further pair adds one
     * <timeorg:row-span> row. Instead of separate odd and weekend templates it passes the row kind
     * in {ROW_TYPE} and the pair count in {ROWSPAN}, so the template can style the rows and span
     * the day's cells across its pair rows.
     */
    private String generateFullExportWithTemplate(StringBuilder template, ArrayList<Map<String, ArrayList>> groupList, TOData.WorkAndBreakWithDate total, String title, SimpleDateFormat filenameDateFormat) {
        Random r = null;
        if (m_addError) {
            r = new Random();
        }
        Calendar cal = Calendar.getInstance();

        // header
        String headerRow = findAndExtractBlock("row-header", template, "HEADER");
        if (headerRow == null) {
            headerRow = "";
        }

        // normal row
        String normalRow = findAndExtractBlock("row", template, "ROWS");
        if (normalRow == null) {
            normalRow = "";
        }
        // additional row
        String additionalRow = findAndExtractBlock("row-span", template, null);
        if (additionalRow == null) {
            additionalRow = "";
        }
        // total row
        String totalRow = findAndExtractBlock("row-total", template, "TOTAL");
        if (totalRow == null) {
            totalRow = "";
        }

        // diffs
        String diffPositive = findAndExtractBlock("diff", template, null);
        if (diffPositive == null) {
            diffPositive = "{VALUE}";
        }
        String diffNegative = findAndExtractBlock("diff-negative", template, null);
        if (diffNegative == null) {
            diffNegative = diffPositive;
        }

        // empty values
        String emptyValue = findAndExtractBlock("empty-value", template, null);
        if (emptyValue == null) {
            emptyValue = "";
        }

        // break control
        String breakStyle;
        if (m_data.getIntValue("breakControl", 1) == 0) {
            breakStyle = "hidden";
        } else {
            breakStyle = "";
        }

        // generate header
        Map<String, String> headerValues = new HashMap<String, String>();
        headerValues.put("DATE", m_context.getResources().getString(R.string.date));
        headerValues.put("WORK", m_context.getResources().getString(R.string.work));
        headerValues.put("BREAK", m_context.getResources().getString(R.string.breaks));
        headerValues.put("DIFF", m_context.getResources().getString(R.string.diff));
        headerValues.put("NOTE", m_context.getResources().getString(R.string.note));
        headerValues.put("STARTTIME", m_context.getResources().getString(R.string.starttime));
        headerValues.put("ENDTIME", m_context.getResources().getString(R.string.endtime));
        headerValues.put("BREAK_STYLE", breakStyle);
        String header = replaceValues(headerValues, headerRow);

        // generate rows
        StringBuilder rows = new StringBuilder("");
        Map<String, String> values = new HashMap<String, String>();

        TOData.TagsAndComment tagsAndComment;
        long work;
        long brk;
        long req;
        long diff;
        int day;
        int isWeekend;
        boolean isOdd = false;
        // Each group must hold both a "workAndBreak" list of days and a "raw" list of pairs; a
        // missing key yields null and the loops below throw.
        for (Map<String, ArrayList> group : groupList) {
            ArrayList<TOData.WorkAndBreakWithDate> wbList = group.get("workAndBreak");
            ArrayList<TOTimeData> pairList = group.get("raw");
            // Every day of a group is matched with the group's whole pair list, so all days in one
            // group show the same start and end times.
            for (TOData.WorkAndBreakWithDate wb : wbList) {
                work = wb.wb.work;
                brk = wb.wb.break_;
                req = wb.wb.required;
                if (m_addError) {
                    work = Math.max(0, (long) (work * ((r.nextInt(60) + 70) / 100.0)));
                    brk = Math.min(work, (long) (brk * ((r.nextInt(60) + 70) / 100.0)));
                    req = Math.max(0, (long) (req * ((r.nextInt(60) + 70) / 100.0)));
                }
                cal.setTime(wb._date);
                day = cal.get(Calendar.DAY_OF_WEEK);
                if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                    isWeekend = 1;
                } else {
                    isWeekend = 0;
                }
                diff = work - req;
                StringBuilder diffString;
                if (diff >= 0) {
                    diffString = new StringBuilder(diffPositive);
                } else {
                    diffString = new StringBuilder(diffNegative);
                }
                String replacement;
                if (work != 0) {
                    replacement = m_data.formatSecondsToTimeDuration(diff, TOData.TimeDurationFormat.TimeDurationDiff);
                } else {
                    replacement = emptyValue;
                }
                replaceMarker("VALUE", replacement, diffString);
                tagsAndComment = m_data.getTagsAndCommentForDay(wb._date);
                String tagsAndNote = "";
                try {
                    if (tagsAndComment.halfDay) {
                        tagsAndNote = tagsAndNote + "[½] ";
                    }
                    if (tagsAndComment.tags > 0) {
                        String tagsString = m_data.stringFromTags(tagsAndComment.tags);
                        if (tagsString != null) {
                            tagsAndNote = tagsAndNote + "[" + tagsString + "] ";
                        }
                    }
                    if (tagsAndComment.comment != null) {
                        tagsAndNote = tagsAndNote + tagsAndComment.comment;
                    }
                } catch (IllegalFormatException e) {
                }
                if (tagsAndNote.length() == 0) {
                    tagsAndNote = emptyValue;
                }
                Date startTime = null;
                Date endTime = null;
                // A day without pairs shows the empty value for both times and gets a ROWSPAN of
                // 1.
                if (pairList.size() > 0) {
                    TOTimeData pair = pairList.get(0);
                    startTime = pair.startDate;
                    endTime = pair.logoutDate;
                    // generate some minutes difference if wished by variable
                    if (m_addError) {
                        // As in the raw builder, this shifts the Date stored in the pair itself.
                        startTime.setTime(startTime.getTime() + (long) (180000 * ((r.nextInt(60) + 70) / 100.0)));
                        endTime.setTime(endTime.getTime() + (long) (180000 * ((r.nextInt(60) + 70) / 100.0)));
                    }
                }
                String rowType;
                // ROW_TYPE is "weekendodd", "weekend", "odd", or empty for an even weekday.
                if (isWeekend != 0) {
                    if (isOdd) {
                        rowType = "weekendodd";
                    } else {
                        rowType = "weekend";
                    }
                } else if (isOdd) {
                    rowType = "odd";
                } else {
                    rowType = "";
                }
                values.clear();
                values.put("DATE", filenameDateFormat.format(wb._date));
                values.put("WORK", work != 0 ? m_data.formatSecondsToTimeDuration(work, TOData.TimeDurationFormat.TimeDurationSimple) : emptyValue);
                values.put("BREAK", brk != 0 ? m_data.formatSecondsToTimeDuration(brk, TOData.TimeDurationFormat.TimeDurationSimple) : emptyValue);
                values.put("DIFF", diffString.toString());
                values.put("NOTE", tagsAndNote);
                values.put("STARTTIME", startTime != null ? m_shortTimeFormat.format(startTime) : emptyValue);
                values.put("ENDTIME", endTime != null ? m_shortTimeFormat.format(endTime) : emptyValue);
                // ROWSPAN counts the main row plus its extra rows: three pairs give 3, meaning one
                // main row and two row-span rows.
                values.put("ROWSPAN", pairList.size() > 0 ? String.valueOf(pairList.size()) : "1");
                values.put("ROW_TYPE", rowType);
                values.put("BREAK_STYLE", breakStyle);
                rows.append(replaceValues(values, normalRow));

                // check and add all additional rows for this day
                for (int row = 1; row < pairList.size(); row++) {
                    TOTimeData pair = pairList.get(row);
                    Date spanStartTime = pair.startDate;
                    Date spanEndTime = pair.logoutDate;
                    // generate some minutes difference if wished by variable
                    if (m_addError) {
                        spanStartTime.setTime(spanStartTime.getTime() + (long) (180000 * ((r.nextInt(60) + 70) / 100.0)));
                        spanEndTime.setTime(spanEndTime.getTime() + (long) (180000 * ((r.nextInt(60) + 70) / 100.0)));
                    }
                    values.clear();
                    values.put("STARTTIME", spanStartTime != null ? m_shortTimeFormat.format(spanStartTime) : emptyValue);
                    values.put("ENDTIME", spanEndTime != null ? m_shortTimeFormat.format(spanEndTime) : emptyValue);
                    // pairList has at least two entries inside this loop, so this is always the
                    // pair count.
                    values.put("ROWSPAN", pairList.size() > 0 ? String.valueOf(pairList.size()) : "1");
                    values.put("ROW_TYPE", rowType);
                    values.put("BREAK_STYLE", breakStyle);
                    rows.append(replaceValues(values, additionalRow));
                }

                // Parity flips once per day, not per span row, so all rows of one day share a
                // stripe.
                isOdd = !isOdd;
            }
        }

        // total
        StringBuilder totalString = new StringBuilder("");
        if (total != null) {
            work = total.wb.work;
            brk = total.wb.break_;
            req = total.wb.required;
            if (m_addError) {
                work = Math.max(0, (long) (work * ((r.nextInt(60) + 70) / 100.0)));
                brk = Math.min(work, (long) (brk * ((r.nextInt(60) + 70) / 100.0)));
                req = Math.max(0, (long) (req * ((r.nextInt(60) + 70) / 100.0)));
            }
            diff = work - req;
            StringBuilder diffString;
            if (diff >= 0) {
                diffString = new StringBuilder(diffPositive);
            } else {
                diffString = new StringBuilder(diffNegative);
            }
            replaceMarker("VALUE", work != 0 ? m_data.formatSecondsToTimeDuration(diff, TOData.TimeDurationFormat.TimeDurationDiff) : emptyValue, diffString);
            values.clear();
            values.put("TOTAL", m_context.getResources().getString(R.string.total));
            values.put("WORK", work != 0 ? m_data.formatSecondsToTimeDuration(work, TOData.TimeDurationFormat.TimeDurationSimple) : emptyValue);
            values.put("BREAK", brk != 0 ? m_data.formatSecondsToTimeDuration(brk, TOData.TimeDurationFormat.TimeDurationSimple) : emptyValue);
            // A total has no times, but the row template may contain these markers, so they are
            // set to the empty value.
            values.put("STARTTIME", emptyValue);
            values.put("ENDTIME", emptyValue);
            values.put("DIFF", diffString.toString());
            values.put("BREAK_STYLE", breakStyle);
            totalString.append(replaceValues(values, totalRow));
        }

        // Same fill order as the summary export; TITLE is replaced last, in the whole text.
        replaceMarker("HEADER", header, template);
        replaceMarker("ROWS", rows.toString(), template);
        replaceMarker("TOTAL", totalString.toString(), template);
        replaceMarker("TITLE", title, template);

        return template.toString();
    }
}
