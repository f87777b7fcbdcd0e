package com.ralvavex.karplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Shows the song collection: the artists, and beside them the songs of the chosen one where the
 * layout has room for a second pane. An empty song database is filled by a scan first.
 */
public class CollectionActivity extends FragmentActivity implements ManagedProgressTask.Status {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection);

		if (KaraokeApplication.getDB().isEmpty())
			scan();
	}

	private void scan() {
		new CollectionScanner().startTask(this, "Scanning the collections", "", this);
	}

	/**
	 * A successful scan shows the artists again; a message the scan leaves is toasted.
	 */
	@Override
	public void managedTaskFinished(boolean success, String text) {
		if (text != null)
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		if (success) {
			CollectionArtistsFragment artists = (CollectionArtistsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_artistcol);
			artists.showArtists();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.collection_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.coll_menu_search) {
			startActivity(new Intent(this, CollectionSearch.class));
		} else if (id == R.id.coll_menu_rescan) {
			scan();
		} else if (id == R.id.coll_menu_settings) {
			startActivity(new Intent(this, PreferencesActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}
}
