/*
 * Lists the backup files in the "backups" folder of external storage and lets each row delete its
 * file. RefreshData scans the folder and rebuilds the entries. getView binds each entry and tags
 * its delete button with the row position, and one shared click listener passes that position to
 * DeletePosition. A deletion shifts later rows, so the tags are only correct again after
 * notifyDataSetChanged redraws the list.
 */
package com.zenteren.timeorg;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class TOListBackupAdapter extends BaseAdapter
{
    /**
     * One backup file as a row shows it: folder path, full path, name without extension, and a
     * line with modified time and size.
     */
    static class BackupEntry
    {
        String DirPath;
        String FilePath;
        String FileName;
        String FileInfo;
    }

    private Context m_context;
    /**
     * getView reads this list by position; in this file only RefreshData and DeletePosition change
     * it.
     */
    ArrayList<BackupEntry> m_data = new ArrayList<BackupEntry>();
    private static LayoutInflater inflater = null;
    private TOMainActivity mainActivity = null;
    private View m_rootView;
    private SimpleDateFormat m_dformater = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");

    // Constructor
    public TOListBackupAdapter(Context c, TOMainActivity ta)
    {
        m_context = c;
        mainActivity = ta;
        inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps rootView, then rebuilds the list from scratch. The folder is created if missing, and
     * if listing it fails the list stays empty.
     */
    void RefreshData(View rootView)
    {
        m_rootView = rootView;
        m_data.clear();
        final String DIR_BACKUP = Environment.getExternalStorageDirectory()
                + File.separator + "backups" + File.separator;

        File backDir = new File(DIR_BACKUP);
        if (!backDir.exists())
            backDir.mkdirs();

        File files[] = backDir.listFiles();
        if (files == null)
            return;

        for (File file : files){
            if (!file.isFile())
                continue;

            String fileName = file.getName();

            int pos = fileName.lastIndexOf(".");
            if (pos <= -1)
                continue;

            // Only the text after the last dot counts: "a.b.timeorg-backup" gives ext
            // "timeorg-backup" and display name "a.b", while a name without a dot is skipped.
            String ext = fileName.substring(pos + 1, fileName.length());
            if (!ext.equals("timeorg-backup"))
                continue;

            BackupEntry backupEntry = new BackupEntry();
            backupEntry.DirPath = DIR_BACKUP;
            backupEntry.FilePath = DIR_BACKUP + fileName;
            backupEntry.FileName = fileName.substring(0, pos);
            Date lastModDate = new Date(file.lastModified());
            backupEntry.FileInfo = m_dformater.format(lastModDate);
            // Integer division rounds down, so a 1500-byte file shows "1 KB" and anything under
            // 1024 bytes shows "0 KB".
            Long longFileLength = file.length() / 1024;
            backupEntry.FileInfo += " (" + longFileLength.toString() + " KB)";

            // Inserting at index 0 lists the files in reverse of the order listFiles returned
            // them.
            m_data.add(0,  backupEntry);
        }
    }

    @Override
    public int getCount()
    {
        return m_data.size();
    }

    @Override
    public Object getItem(int position)
    {
        if (position < m_data.size())
            return m_data.get(position);

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * One listener serves every delete button. Hiding the pressed button first stops a second
     * press on the same row before the redraw.
     */
    private View.OnClickListener DeleteRow = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Integer rowNr = (Integer)v.getTag();
            v.setVisibility(View.GONE);
            DeletePosition(rowNr);
        }
    };

    /**
     * Deletes the backup file, then its row; a file that cannot be deleted keeps its row. Positions
     * at or past the end are ignored. Later rows shift down by one, and the redraw gives their
     * buttons the new positions.
     */
    void DeletePosition(int nr)
    {
        if (m_data == null || nr >= m_data.size())
            return;

        BackupEntry entry = m_data.get(nr);
        File file = new File(entry.FilePath);
        if (!file.delete())
            return;
        m_data.remove(nr);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.backup_row, null);

        // Rows can be reused views, so the listener and the position tag are set again on every
        // bind.
        Button bDelete = vi.findViewById(R.id.backup_delete);
        if (bDelete != null) {
            bDelete.setOnClickListener(DeleteRow);
            bDelete.setTag(Integer.valueOf(position));
        }

        // name
        TextView tFileName = vi.findViewById(R.id.backup_title);
        tFileName.setText(m_data.get(position).FileName);

        TextView tFileComment = vi.findViewById(R.id.backup_comment);
        tFileComment.setText(m_data.get(position).FileInfo);

        return vi;
    }

}
