/*
 * Main entry screen. It can show a splash image for five seconds, then builds the menu layout,
 * whose three buttons open the single-song browser, the collection and the preferences. The
 * "splashShown" key saved in onSaveInstanceState keeps a recreated activity from showing the
 * splash again. Building the menu also picks the licensing path: when
 * KaraokeApplication.keyAppExist returns false, it adds an ad view, whose pause, resume and
 * destroy follow the activity lifecycle.
 */
package com.ralvavex.karplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class MainMenuActivity extends Activity {
	private MainMenuView m_view = null;
	private AdView m_adview = null;
	private Handler m_splashHandler = null;

	public View.OnClickListener buttonPlayOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			KaraokeApplication.sendAnalyticsScreen("SingleSong");
			Intent intent = new Intent(MainMenuActivity.this, FileBrowser.class);
			startActivity(intent);
		}
	};

	public View.OnClickListener buttonBrowseOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			KaraokeApplication.sendAnalyticsScreen("Collection");
			Intent intent = new Intent(MainMenuActivity.this, CollectionActivity.class);
			startActivity(intent);
		}
	};

	public View.OnClickListener buttonSettingsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainMenuActivity.this, PreferencesActivity.class);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The splash is skipped when it is disabled in preferences, or when the activity is
		// restored after the splash was already shown.
		if (KaraokeApplication.getPrefs().getSplashEnabled() && (savedInstanceState == null || !savedInstanceState.containsKey("splashShown"))) {
			ImageView splashScreen = new ImageView(this);
			splashScreen.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.splash));
			setContentView(splashScreen);
			m_splashHandler = new Handler();
			// The main menu replaces the splash after 5 seconds, unless the activity is destroyed
			// before.
			m_splashHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showMainMenu();
				}
			},5000);
		}
		else {
			showMainMenu();
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		// Every saved state carries this key, so onCreate sees it after rotation or a process
		// restore.
		outState.putBoolean("splashShown", true);
		super.onSaveInstanceState(outState);
	}

	private void showMainMenu() {
		setContentView(R.layout.mainmenu_view);
		// m_view stays null until this runs, and onCreateOptionsMenu relies on that to offer no
		// menu during the splash.
		m_view = findViewById(R.id.surface_mainmenuview);

		Button button = findViewById(R.id.main_menu_play);
		button.setOnClickListener(buttonPlayOnClickListener);
	
		button = findViewById(R.id.main_menu_browse);
		button.setOnClickListener(buttonBrowseOnClickListener);
	
		button = findViewById(R.id.main_menu_settings);
		button.setOnClickListener(buttonSettingsOnClickListener);

		boolean keyexist = KaraokeApplication.keyAppExist(this);

		String copyright = getResources().getString(R.string.copyright) + Calendar.getInstance().get(Calendar.YEAR) + "\n";

		// Shown as the release when the package info lookup fails.
		String version = "0";
		try {
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// just ignore it, we can't get version, leave it ;)
		}
		copyright += "Release " + version;
		// The text and the analytics label depend on keyAppExist. Only the ad-supported path
		// creates the ad view further down.
		if (!keyexist) {
			copyright += ", ad-supported version\n";
			KaraokeApplication.sendAnalytics("Licensing", "ad-supported", "");
		}
		else {
			copyright += ", paid version, thank you!";
			KaraokeApplication.sendAnalytics("Licensing", "commercial", "");
		}

		TextView text = findViewById(R.id.main_menu_copyright);
		text.setText(copyright);

		LinearLayout mainLayout = findViewById(R.id.main_menu_layout);
		if (!keyexist) {
			m_adview = KaraokeApplication.createAdView(this);
			mainLayout.addView(m_adview);
		}

		// Ask for storage permissions.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Asks with request code 0 when reading external storage is not yet granted. The menu
			// is already built and does not wait for the answer.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (m_splashHandler != null) {
			// Drops the pending splash Runnable so that showMainMenu cannot run on a destroyed
			// activity.
			m_splashHandler.removeCallbacksAndMessages(null);
		}

		if (m_view != null) {
			// Stops the menu view's rendering thread and waits for it to end.
			m_view.onDestroy();
		}

		if (m_adview != null) {
			m_adview.destroy();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		
		if (m_view != null)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.settings_menu, menu);
			result = true;
		}
		return result;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings can also be reached from the options menu. The item is still passed to the
		// superclass.
		if (item.getItemId() == R.id.coll_menu_settings) {
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (m_adview != null) m_adview.resume();
	}

	@Override
	public void onPause() {	
		// The ad is paused before the superclass call here, and onResume resumes it after the
		// superclass call.
		if (m_adview != null) m_adview.pause();
		super.onPause();
	}
}
