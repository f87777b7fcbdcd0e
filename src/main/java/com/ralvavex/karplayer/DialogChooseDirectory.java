package com.ralvavex.karplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog to choose a directory. It shows the folders of the current directory, lets the user go
 * into one or up with "..", and hands the shown directory to the Result on OK.
 */
public class DialogChooseDirectory implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

	public interface Result {
		void onChooseDirectory(String dir);
	}

	private final Result m_result;
	private File m_currentDir;
	/**
	 * Runs parallel to the adapter rows; the ".." row holds the parent directory.
	 */
	private final List<File> m_entries = new ArrayList<>();
	private final ArrayAdapter<String> m_adapter;
	private final AlertDialog m_dialog;

	/**
	 * Shows the dialog at once. Without a start directory it opens where the file browser was
	 * last.
	 */
	public DialogChooseDirectory(Context context, Result result, String startDir) {
		m_result = result;
		m_currentDir = (startDir != null) ? new File(startDir) : KaraokeApplication.getPrefs().getFileManagerLastPath();

		m_adapter = new ArrayAdapter<>(context, R.layout.listitem_row_textview);
		ListView list = new ListView(context);
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(this);

		m_dialog = new AlertDialog.Builder(context)
				.setTitle(m_currentDir.getAbsolutePath())
				.setView(list)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		fill();
		m_dialog.show();
	}

	private void fill() {
		m_entries.clear();
		m_adapter.clear();
		m_dialog.setTitle(m_currentDir.getAbsolutePath());

		File parent = m_currentDir.getParentFile();
		if (parent != null) {
			m_entries.add(parent);
			m_adapter.add("..");
		}
		// listFiles gives null for a directory that cannot be read; only ".." is shown then.
		File[] dirs = m_currentDir.listFiles(File::isDirectory);
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				m_entries.add(dir);
				m_adapter.add(dir.getName());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		m_currentDir = m_entries.get(position);
		fill();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		m_result.onChooseDirectory(m_currentDir.getAbsolutePath());
	}
}
