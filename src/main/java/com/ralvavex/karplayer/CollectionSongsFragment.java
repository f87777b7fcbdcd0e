/*
 * Shows the songs of one artist, given in the "artist" argument set by newInstance. onCreate
 * starts LookupTask. It shows a spinner and keeps the screen on, then loads the songs off the UI
 * thread into m_entries and a list of title-and-icon rows. Back on the UI thread, it sets the list
 * adapter. The rows keep m_entries order, so a tapped position selects the song to open in
 * PlayerActivity.
 */
package com.ralvavex.karplayer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CollectionSongsFragment extends ListFragment {

	/**
	 * Written by LookupTask's worker thread and read by position in onListItemClick.
	 */
	private List<Database.Song> m_entries = null;

	/**
	 * The artist is put in the arguments bundle, which Android restores when it recreates the
	 * fragment.
	 */
	public static CollectionSongsFragment newInstance(String artist) {
		CollectionSongsFragment f = new CollectionSongsFragment();
		Bundle args = new Bundle();
		args.putString("artist", artist);
		f.setArguments(args);
		return f;
	}
	
	public String getShownArtist() {
		return getArguments() == null ? null : getArguments().getString("artist"); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showSongs ();
    }
	
	public void showSongs() {
		// Without an artist nothing is loaded and the list stays empty.
		if (getArguments() == null || getArguments().getString("artist") == null) {
			Util.ErrorLog("ERROR: CollectionSongsFragment is initialized while Bundle.artist is not set");
			return;
		}
		new LookupTask(this).execute(getArguments().getString("artist"));
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position indexes m_entries directly, because the adapter rows were built from it in the
		// same order.
		Database.Song s = m_entries.get(position);

		Intent intent = new Intent(getActivity(), PlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("songid", s.id);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Static with a weak reference, so a pending lookup does not keep a destroyed fragment alive.
	 */
	static class LookupTask extends AsyncTask<String, Void, Void> {
		private WeakReference<CollectionSongsFragment> mMaster;
		private List<HashMap<String,String>> list;
		private ProgressDialog progDialog;
		
		LookupTask(CollectionSongsFragment master) {
			mMaster = new WeakReference<CollectionSongsFragment>(master);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			CollectionSongsFragment master = mMaster.get();
			if (master == null)
				return;
			// The screen stays on until onPostExecute clears the flag.
			master.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			progDialog = new ProgressDialog(master.getActivity());
			progDialog.setMessage("Loading...");
			progDialog.setIndeterminate(false);
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setCancelable(false);
			progDialog.show();
		}

		@Override
		protected Void doInBackground(String... args) {
			CollectionSongsFragment master = mMaster.get();
			if (master == null)
				return null;
			list = new ArrayList<HashMap<String,String>>();
			// Assigned straight to the fragment's field from the worker thread; a null result
			// leaves the row list empty.
			master.m_entries = KaraokeApplication.getDB().listSongs(args[0]);
			if (master.m_entries != null) {
				for (Database.Song s : master.m_entries) {
					final HashMap<String, String> map = new HashMap<String, String>();
					map.put("TITLE", s.title);
					// The drawable id is stored as text; SimpleAdapter parses such a string into
					// an image resource for the icon view.
					map.put("ICON", Integer.toString(Lyrics.getIcon(s.lyricstype)));
					list.add(map);
				}	
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// The dialog is dismissed before the fragment check, so it closes even when the
			// fragment is gone.
			progDialog.dismiss();
			CollectionSongsFragment master = mMaster.get();
			// A fragment detached meanwhile, e.g. by a rotation, has no activity to show the songs.
			if (master == null || master.getActivity() == null)
				return;
			master.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			final SimpleAdapter adapter = new SimpleAdapter(
					master.getActivity(), 
					list, 
					R.layout.listitem_collection_song,
					new String[] { "TITLE", "ICON" }, 
					new int[] { R.id.listitem_collection_song_title, R.id.listitem_collection_song_icon }
			);
				
			master.setListAdapter(adapter);
		}
	}
}
