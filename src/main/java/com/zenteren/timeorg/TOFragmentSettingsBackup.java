/*
 * Lists the saved backup files in a settings page and runs per-file actions on them. A swipe on a
 * row shows or hides that row's delete button, while a plain tap opens a menu to restore, email or
 * rename the file. The list adapter is created on the first onResume and refreshed on every
 * resume, and the click handlers read the tapped entry from that adapter's data by list position.
 * Each backup's full path is the entry's directory, its base name and the ".timeorg-backup"
 * extension joined with no separator.
 */
package com.zenteren.timeorg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class TOFragmentSettingsBackup extends android.support.v4.app.Fragment
{
	
	// ========================================================================
	// Members
	// ========================================================================
	// (private)
	private View rootView = null;
	/**
	 * Set in onCreateView from the hosting fragment; the cast throws ClassCastException if the
	 * parent is of any other fragment type.
	 */
	private TOFragmentSettings ParentFragment = null;
	private TOMainActivity mainActivity;
	/**
	 * Created lazily in onResume and kept for the fragment's lifetime; item clicks look up the
	 * tapped entry in its m_data by list position.
	 */
	private TOListBackupAdapter m_adapter = null;
	/**
	 * Installed as the list's touch listener, so it has already seen the gesture when the click
	 * handler asks whether the tap was a swipe.
	 */
	private TOSwipeDetection swipeDetector = null;
	
	// ========================================================================
	// Functions
	// ========================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_settings_backup, container, false);
		ParentFragment = (TOFragmentSettings) getParentFragment();
		mainActivity = (TOMainActivity) this.getActivity();
		
		ListView entriesView = rootView.findViewById(R.id.backup_listview);
		swipeDetector = new TOSwipeDetection(rootView.getContext());
		entriesView.setOnTouchListener(swipeDetector);
		
		entriesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A right-to-left swipe reveals the row's delete button and a left-to-right swipe
				// hides it; both consume the click so no menu opens, and a swipe with any other
				// action falls through to the normal tap handling.
				if (swipeDetector.swipeDetected()) {
					if (swipeDetector.getAction() == TOSwipeDetection.Action.RL) {
						Button deleteButton = view.findViewById(R.id.backup_delete);
						if (deleteButton != null) {
							deleteButton.setVisibility(View.VISIBLE);
						}
						return;
					} else if (swipeDetector.getAction() == TOSwipeDetection.Action.LR) {
						Button deleteButton = view.findViewById(R.id.backup_delete);
						if (deleteButton != null) {
							deleteButton.setVisibility(View.GONE);
						}
						return;
					}
				}
				OnBackupItemClick(view, position);
			}
		});
		
		return rootView;
	}
	
	private void OnBackupItemClick(final View inputView, final int selPos) {
		AlertDialog.Builder cmdMenu = new AlertDialog.Builder(rootView.getContext());
		cmdMenu.setTitle("");
		// The list position indexes the adapter data directly, so the data must not be reordered
		// between drawing and clicking; a null entry ends the tap with no dialog.
		TOListBackupAdapter.BackupEntry orgEntry = m_adapter.m_data.get(selPos);
		if(orgEntry == null) return;
		final String orgFile = orgEntry.FileName;
		final String orgPath = orgEntry.DirPath;
		// The order of these three items fixes the which index handled below (0 restore, 1 email,
		// 2 rename), so adding or reordering items means changing both places.
		final ArrayAdapter<String> cmdList = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.select_dialog_item);
		cmdList.add(rootView.getResources().getString(R.string.restorebackup));
		cmdList.add(rootView.getResources().getString(R.string.send_email));
		cmdList.add(rootView.getResources().getString(R.string.rename));
		
		cmdMenu.setNegativeButton(rootView.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		cmdMenu.setAdapter(cmdList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) { // restore backup
					// DirPath is joined to the name with no separator, so it must already end with
					// one: DirPath "dir/" and FileName "a" give "dir/a.timeorg-backup".
					mainActivity.RestoreDB(orgPath + orgFile + ".timeorg-backup");
				} else if (which == 1) { // send by email
					DoMailExport(orgPath + orgFile + ".timeorg-backup");
				} else if (which == 2) { // rename
					RenameFile(orgFile, orgPath, inputView, selPos);
				}
			}
		});
		cmdMenu.show();
	}
	private void RenameFile(final String orgName, final String orgPath, final View inputView, final int selPos) {
		AlertDialog.Builder alert = new AlertDialog.Builder(rootView.getContext());
		alert.setTitle("Backup File Name");
		
		// Set an EditText view to get user input
		final EditText input = new EditText(rootView.getContext());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Prefills only the base name; the extension and directory are added back on OK, so the
		// user edits the base name alone.
		input.append(orgName);
		alert.setView(input);
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				
				File orgFile = new File(orgPath + orgName + ".timeorg-backup");
				// If the original file is gone or cannot be renamed, nothing happens. Otherwise the
				// adapter entry and the row label are changed in place rather than reloaded from disk.
				if (orgFile.exists()) {
					// The new name keeps the original directory and extension, so only the base
					// name changes on disk.
					File newFile = new File(orgPath + value + ".timeorg-backup");
					if (!orgFile.renameTo(newFile))
						return;
					TextView fileNameView = inputView.findViewById(R.id.backup_title);
					m_adapter.m_data.get(selPos).FileName = value;
					m_adapter.m_data.get(selPos).FilePath = newFile.getPath();
					fileNameView.setText(value);
				}
			}
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});
		
		alert.show();
	}
	
	/**
	 * Builds an email intent with the backup attached and opens a chooser; errors are reported
	 * through the activity's m_data.showError rather than thrown.
	 */
	void DoMailExport(final String fileName) {
		PackageManager pm = rootView.getContext().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.setType("message/rfc822");
		// First tries a mailto SENDTO handler; if none resolves it falls back to a plain
		// ACTION_SEND with an email MIME type, and if that also finds no app it shows mailerror
		// and returns without launching anything.
		if (pm.queryIntentActivities(intent, 0).size() == 0) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("vnd.android.cursor.dir/email");
			if (pm.queryIntentActivities(intent, 0).size() == 0) {
				mainActivity.m_data.showError(rootView.getResources().getString(R.string.mailerror));
				return;
			}
		}
		
		File filelocation = new File(fileName);
		Uri path = Uri.fromFile(filelocation);
		try {
			// A FileProvider content URI is preferred; if getUriForFile throws, for instance when
			// the file lies outside the provider's configured paths, the plain file URI is used
			// instead.
			path = FileProvider.getUriForFile(rootView.getContext(), "com.zenteren.timeorg.fileprovider", filelocation);
		} catch (Exception ex) {
			path = Uri.fromFile(filelocation);
		}
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"", ""});
		intent.putExtra(Intent.EXTRA_SUBJECT, "TimeOrg - Database Export");
		if (path != null) {
			intent.putExtra(Intent.EXTRA_STREAM, path);
		}
		try {
			// The chooser lets the user pick the mail app; if starting it fails, senderror is
			// shown instead of crashing.
			mainActivity.startActivity(Intent.createChooser(intent, "Send email..."));
		} catch (Exception ex) {
			mainActivity.m_data.showError(rootView.getResources().getString(R.string.senderror));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ListView entriesView = rootView.findViewById(R.id.backup_listview);
		// Built once on the first resume; RefreshData is then called on every resume before the
		// adapter is attached to the list again.
		if (m_adapter == null) {
			m_adapter = new TOListBackupAdapter(rootView.getContext(), mainActivity);
		}
		m_adapter.RefreshData(rootView);
		entriesView.setAdapter(m_adapter);
	}
}
