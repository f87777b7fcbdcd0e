package com.ralvavex.karplayer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the songs of one artist, given by the "artist" extra, in the single-pane layout.
 */
public class CollectionSongsActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A re-created activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, CollectionSongsFragment.newInstance(getIntent().getStringExtra("artist")))
					.commit();
		}
	}
}
