/*
 * Shows the app's settings screen, backed by the preferences file named by Preferences.Filename,
 * and reshapes its background section to match the chosen background type. When the backgroundType
 * list changes, and once at creation with the stored value, onPreferenceChange removes the
 * type-specific rows from the backgroundImages category and adds the rows for that type. Taps on
 * the image or video row then open a system picker or a directory dialog, depending on the current
 * type. onActivityResult and onChooseDirectory store what was picked. updateCollections rebuilds
 * the collection screen from the database list.
 */
package com.ralvavex.karplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.ralvavex.karplayer.preferences.CollectionPreference;
import com.ralvavex.karplayer.preferences.ColorPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/*
    Preferences activity.
 */

public class PreferencesActivity
        extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener,
                   DialogChooseDirectory.Result
{
    /**
     * Request codes that let onActivityResult tell an image pick from a video pick.
     */
    static final int ACTIVITY_IMAGE_PICKUP = 1;
    static final int ACTIVITY_VIDEO_PICKUP = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Name and mode must be set before addPreferencesFromResource, so the rows inflated from
        // XML read and write this private file rather than the default preferences.
        getPreferenceManager().setSharedPreferencesName(Preferences.Filename);
        getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);

        addPreferencesFromResource(R.xml.preferences);

        ListPreference lp = (ListPreference) findPreference("backgroundType");
        if (lp != null) {
            lp.setOnPreferenceChangeListener(this);
            // Running the change handler with the stored value builds the type-specific rows when
            // the screen opens. A null value, as before any choice is saved, falls back to the
            // color type "C".
            onPreferenceChange(lp, lp.getValue());

        }
        setChangeListener("backgroundType");

        updateCollections();
    }

    private void setChangeListener(String key) {
        Preference pref = findPreference(key);
        if (pref != null)
            pref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        boolean proceed = false;
        String key = preference.getKey();
        ListPreference lp = (ListPreference) findPreference("backgroundType");
        // Both row keys lead here, and the action depends on the current background type rather
        // than on which key was tapped, since types "S" and "D" both use the backgroundImageFile
        // key.
        if (key != null && lp != null && (key.equals("backgroundImageFile") || key.equals("backgroundVideo")))  {
            if (lp.getValue().equals("S")) {
                Intent intent;
                // ACTION_OPEN_DOCUMENT exists only from KitKat on, so older systems get the
                // get-content picker.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                else
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("image/*");
                startActivityForResult(intent, ACTIVITY_IMAGE_PICKUP);
                proceed = true;
            }
            else if (lp.getValue().equals("V")) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, ACTIVITY_VIDEO_PICKUP);
                proceed = true;
            }
            else if (lp.getValue().equals("D")) {
                // The dialog reports the chosen directory through onChooseDirectory, and proceed
                // stays false in this branch.
                new DialogChooseDirectory(this, this, null);
            }
        }

        // True tells the framework that this click was handled here.
        return proceed;
    }

    public void updateCollections() {
        // Each call clears the screen first, so calling it again rebuilds the rows instead of
        // appending duplicates.
        PreferenceScreen screen = (PreferenceScreen) findPreference("collectionScreen");
        if (screen != null) {
            screen.removeAll();

            List<Database.CollectionEntry> params = KaraokeApplication.getDB().listCollections();
            for (int i=0; i<params.size(); i++) {
                CollectionPreference dlg = new CollectionPreference(this,null);
                dlg.setTitle(params.get(i).name);
                dlg.setSummary(R.string.prefsumm_newcoll_edit);
                // The key holds the row's position in the list returned by listCollections, so the
                // third collection gets "editCollection=2".
                dlg.setKey("editCollection="+Integer.toString(i));
                screen.addPreference(dlg);
            }

            // The add row is placed last, after every existing collection.
            CollectionPreference dlg = new CollectionPreference(this, null);
            dlg.setTitle(R.string.prefstit_newcoll_add);
            dlg.setSummary(R.string.prefsumm_newcoll_add);
            dlg.setKey("newCollection");
            screen.addPreference(dlg);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_IMAGE_PICKUP) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK)
            {
                // The picked image is copied into the external cache as background.jpg, replacing
                // any earlier copy, and its absolute path is stored. copyStream closes both
                // streams, and the try block closes the input again.
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    File imagefile = new File(getExternalCacheDir(), "background.jpg");
                    FileOutputStream out = new FileOutputStream(imagefile);
                    Util.copyStream(in, out); // Closes input and output!

                    SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                    editor.putString("backgroundImageFile", imagefile.getAbsolutePath());
                    // commit writes synchronously, so the path is on disk before this method
                    // returns.
                    editor.commit();
                }
                catch(IOException e)
                {
                    // On a read or write failure the stored path is not updated and the user sees
                    // only a toast.
                    e.printStackTrace();
                    Toast.makeText(PreferencesActivity.this,  "Cannot use this image as background", Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (requestCode == ACTIVITY_VIDEO_PICKUP) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK)
            {
                // Unlike the image, the video is not copied. Only its content URI string is
                // stored.
                Uri uri = data.getData();

                KaraokeApplication.getPrefs().setBackgroundVideo(uri.toString());

            }
        }
    }

    /**
     * A missing row or category is skipped, so this can run whatever rows are currently shown.
     */
    private void removePreference(PreferenceCategory category, String keyname) {
        Preference pref = findPreference(keyname);
        if (category != null && pref != null)
            category.removePreference(pref);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // Changes to any other key fall through and are accepted as they are.
        if (pref.getKey().equals("backgroundType")) {
            String value = (String) newValue;
            if (value == null)
                value = "C";

            PreferenceCategory category = (PreferenceCategory) findPreference("backgroundImages");
            Preference prefType = findPreference("backgroundType");

            // All five type-specific rows are removed before the new type's rows are added, so
            // switching types never leaves stale rows. An unknown value ends with none of them
            // shown.
            removePreference(category, "backgroundBitmap");
            removePreference(category, "backgroundImageFile");
            removePreference(category, "backgroundVideo");
            removePreference(category, "lyricsTextBgColor");
            removePreference(category, "backgroundBitmapUpdateFreq");

            if (value.equals("C")) {
                ColorPreference prefColor = new ColorPreference(this, getResources().getStringArray(R.array.pref_colors));
                prefColor.setKey("lyricsTextBgColor");
                prefColor.setDialogTitle(R.string.prefdlgtitle_selectcolor);
                prefColor.setSummary(R.string.prefsumm_color_bg);
                prefColor.setTitle(R.string.preftitle_color_bg);
                category.addPreference(prefColor);
                prefType.setSummary(R.string.prefsumm_bg_type_color);
            }
            else if (value.equals("S")) {
                Preference prefAction = new Preference(this);
                prefAction.setKey("backgroundImageFile");
                prefAction.setSummary(R.string.prefsumm_bg_single_image);
                prefAction.setTitle(R.string.preftitle_bg_single_image);
                prefType.setSummary(R.string.prefsumm_bg_type_single_img);
                category.addPreference(prefAction);
            }
            else if (value.equals("V")) {
                Preference prefAction = new Preference(this);
                prefAction.setKey("backgroundVideo");
                prefAction.setSummary(R.string.prefsumm_bg_single_video);
                prefAction.setTitle(R.string.preftitle_bg_single_video);
                prefType.setSummary(R.string.prefsumm_bg_type_single_vid);
                category.addPreference(prefAction);
            }
            else if (value.equals("R")) {
                ListPreference prefUpdateFreq = new ListPreference(this);
                prefUpdateFreq.setKey("backgroundBitmapUpdateFreq");
                prefUpdateFreq.setEntries(R.array.pref_image_update_freq_names);
                prefUpdateFreq.setEntryValues(R.array.pref_image_update_freq_values);
                prefUpdateFreq.setDialogTitle(R.string.prefdlgtitle_bg_bitmap_updatefreq);
                prefUpdateFreq.setSummary(R.string.prefsumm_bg_bitmap_updatefreq);
                prefUpdateFreq.setTitle(R.string.preftitle_bg_bitmap_updatefreq);
                prefType.setSummary(R.string.prefsumm_bg_type_randgal_img);
                category.addPreference(prefUpdateFreq);
            } else if (value.equals("D")) {
                Preference prefAction = new Preference(this);
                prefAction.setKey("backgroundImageFile");

                ListPreference prefUpdateFreq = new ListPreference(this);
                prefUpdateFreq.setKey("backgroundBitmapUpdateFreq");
                prefUpdateFreq.setEntries(R.array.pref_image_update_freq_names);
                prefUpdateFreq.setEntryValues(R.array.pref_image_update_freq_values);
                prefUpdateFreq.setDialogTitle(R.string.prefdlgtitle_bg_bitmap_updatefreq);
                prefUpdateFreq.setSummary(R.string.prefsumm_bg_bitmap_updatefreq);
                prefUpdateFreq.setTitle(R.string.preftitle_bg_bitmap_updatefreq);


                prefAction.setSummary(R.string.prefsumm_bg_randomdir_image);
                prefAction.setTitle(R.string.preftitle_bg_randomdir_image);
                prefType.setSummary(R.string.prefsumm_bg_type_randdir_img);
                category.addPreference(prefAction);
                category.addPreference(prefUpdateFreq);
            }
        }
        // Returning true lets the framework save the new value.
        return true;
    }

    @Override
    public void onChooseDirectory(String dir) {
        // The directory is stored through the app's Preferences object, not through this screen's
        // editor.
        KaraokeApplication.getPrefs().setBackgroundBitmapDirectory(dir);
    }
}
