/*
 * As the user types, afterTextChanged refills the autocomplete box with song hints from the
 * database. Pressing the search button runs findSongs on the text and fills the list with
 * title-by-artist rows. It also stores each row's song id at the same index in m_songIDs. Tapping
 * a row opens PlayerActivity with that id. All database calls run on the UI thread inside these
 * callbacks.
 */
package com.ralvavex.karplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * CollectionSearch provides the dialog to quickly search for a song. It uses
 * Database.findSongs() API to look up the title and return matching items into
 * the list.
 * 
 */
public class CollectionSearch extends Activity implements View.OnClickListener,
		TextWatcher, AdapterView.OnItemClickListener {
	AutoCompleteTextView m_searchbox;
	ListView m_searchlist;
	/**
	 * Index i holds the song id for row i of the list adapter; both are replaced together on each
	 * search that finds something.
	 */
	int[] m_songIDs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_search_dialog);
		Button search = findViewById(R.id.dlgSearchCollButton);
		search.setOnClickListener(this);
		m_searchbox = findViewById(R.id.dlgSearchCollEdit);
		m_searchbox.setHint(R.string.dialog_search_coll_song_hint);
		m_searchbox.addTextChangedListener(this);
		TextView txt = findViewById(R.id.dlgSearchCollText);
		txt.setText(R.string.dialog_search_coll_song_text);
		m_searchlist = findViewById(R.id.dlgSearchCollList);
		m_searchlist.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (m_searchbox.getText().length() == 0)
			return;

		List<Database.SongArtist> result = KaraokeApplication.getDB().findSongs(
				m_searchbox.getText().toString());

		// With no match, the previous rows and ids stay in place.
		if (result.isEmpty()) {
			return;
		}

		String[] list = new String[result.size()];
		m_songIDs = new int[result.size()];
		for (int i = 0; i < result.size(); i++) {
			list[i] = "\"" + result.get(i).title + "\" by "
					+ result.get(i).artist;
			m_songIDs[i] = result.get(i).id;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.listitem_row_textview, list);

		m_searchlist.setAdapter(adapter);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// If user deleted the song name, clear autocomplete list
		if (!m_searchbox.enoughToFilter()) {
			m_searchbox.clearListSelection();
			return;
		}

		// Re-create the adapter with the song hints matching the user's input
		String[] hints = KaraokeApplication.getDB().listSongHints(s.toString());
		if (hints.length == 0) {
			m_searchbox.clearListSelection();
			return;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.listitem_row_textview, hints);
		m_searchbox.setAdapter(adapter);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// Guards against positions outside the id array built with the current rows.
		if (position < 0 || position >= m_songIDs.length)
			return;

		Intent intent = new Intent(this, PlayerActivity.class);
		Bundle bundle = new Bundle();
		// Uses the same "songid" key as CollectionSongsFragment.
		bundle.putInt("songid", m_songIDs [position]);
		intent.putExtras(bundle);
		startActivity(intent);
		
	}
}
