/*
 * Robolectric tests that build PreferencesActivity again before each test and drive it as a user
 * would: clicking entries, picking list items, typing into dialog fields and pressing dialog
 * buttons. The main looper is idled after each step, so queued work runs before anything is
 * checked. Results are read back from the shared preferences, KaraokeApplication.getPrefs() and
 * the collections database. The tests cover which entries each background type shows, the image
 * and video pickers, the colour and delay dialogs, the list of text encodings, the directory
 * dialog and the form that adds, edits and deletes collections.
 */
package com.ralvavex.karplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 17 and 18, and the directory dialog of jobs 11 and 18. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so its preference screen is
     * built before any test uses it.
     */
    private PreferencesActivity m_activity;

    @Before
    public void setUp() {
        m_activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    private SharedPreferences settings() {
        return m_activity.getSharedPreferences(Preferences.Filename, 0);
    }

    /** Clicks the preference as a user does, and gives the dialog it opened. */
    private AlertDialog click(String key) {
        // performClick takes the preference screen as its parent; idling afterwards runs what the
        // click queued before the latest dialog is fetched.
        m_activity.findPreference(key).performClick(m_activity.getPreferenceScreen());
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void chooseType(String type) {
        ListPreference lp = (ListPreference) m_activity.findPreference("backgroundType");
        // setValue stores the value without calling the change listener, so the listener is called
        // by hand to make the activity rebuild the background entries.
        lp.setValue(type);
        m_activity.onPreferenceChange(lp, type);
    }

    private List<String> backgroundKeys() {
        // The keys of the "backgroundImages" group, in screen order, are how these tests see which
        // entries the chosen type shows.
        PreferenceGroup category = (PreferenceGroup) m_activity.findPreference("backgroundImages");
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < category.getPreferenceCount(); i++)
            keys.add(category.getPreference(i).getKey());
        return keys;
    }

    @Test
    public void eachBackgroundTypeShowsItsOwnEntries() {
        // Before any choice the screen shows the colour entry, the same as type C below.
        assertEquals(Arrays.asList("backgroundType", "lyricsTextBgColor"), backgroundKeys());
        chooseType("S");
        assertEquals(Arrays.asList("backgroundType", "backgroundImageFile"), backgroundKeys());
        chooseType("V");
        assertEquals(Arrays.asList("backgroundType", "backgroundVideo"), backgroundKeys());
        chooseType("R");
        assertEquals(Arrays.asList("backgroundType", "backgroundBitmapUpdateFreq"), backgroundKeys());
        chooseType("D");
        // Type D shows both the image entry that S shows and the update frequency that R shows.
        assertEquals(Arrays.asList("backgroundType", "backgroundImageFile", "backgroundBitmapUpdateFreq"), backgroundKeys());
        chooseType("C");
        assertEquals(Arrays.asList("backgroundType", "lyricsTextBgColor"), backgroundKeys());
    }

    @Test
    public void pickedImageIsCopiedAndPickedVideoStored() throws Exception {
        chooseType("S");
        click("backgroundImageFile");
        // The image is picked through the system document picker, and its result is fed back with
        // receiveResult.
        Intent pick = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri image = Uri.parse("content://images/1");
        byte[] pixels = {1, 2, 3, 4};
        // Makes the content resolver return these bytes for the URI, so the copy can be compared
        // with them.
        shadowOf(m_activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(pixels));
        shadowOf(m_activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        String copy = settings().getString("backgroundImageFile", null);
        // The stored preference is a file path rather than the content URI, and that file holds
        // the picked bytes.
        assertArrayEquals(pixels, Files.readAllBytes(new File(copy).toPath()));

        chooseType("V");
        // A position is stored first, to show that choosing another video resets it to 0.
        KaraokeApplication.getPrefs().setBackgroundVideoLastPosition(5015);
        click("backgroundVideo");
        pick = shadowOf(m_activity).getNextStartedActivity();
        shadowOf(m_activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://videos/7")));
        assertEquals("content://videos/7", KaraokeApplication.getPrefs().getBackgroundVideo());
        assertEquals(0, KaraokeApplication.getPrefs().getBackgroundVideoLastPosition());
    }

    @Test
    public void pickingAColourStoresIt() {
        AlertDialog dialog = click("lyricsSangColor");
        // Item 2 of the colour list is read back as red, and item 4 below as blue; picking an item
        // closes the dialog without a button press.
        dialog.getListView().performItemClick(null, 2, 2);
        assertEquals(0xFFFF0000, KaraokeApplication.getPrefs().getLyricSangColor());
        assertFalse(dialog.isShowing());

        // Type C ensures lyricsTextBgColor is on the screen before it is clicked.
        chooseType("C");
        click("lyricsTextBgColor").getListView().performItemClick(null, 4, 4);
        assertEquals(0xFF0000FF, KaraokeApplication.getPrefs().getLyricTextBgColor());
    }

    private int delay(int type, String value) {
        // The spinner index chooses the kind of delay: the test below shows that index 1 keeps
        // 250, index 2 stores -250 and index 0 stores 0 whatever value is typed.
        AlertDialog dialog = click("lyricsDelay");
        ((Spinner) dialog.findViewById(R.id.dlg_lyricsdelay_type)).setSelection(type);
        ((EditText) dialog.findViewById(R.id.dlg_lyricsdelay_value)).setText(value);
        // The delay is stored when OK is pressed and is read back only after idling.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return KaraokeApplication.getPrefs().getLyricsDelay();
    }

    @Test
    public void theDelayDialogStoresASignedDelay() {
        assertEquals(250, delay(1, "250"));
        assertEquals(-250, delay(2, "250"));
        assertEquals(0, delay(0, "250"));
    }

    @Test
    public void textEncodingsAreTheRuntimesCharsetsByDescription() {
        // The lists are read after a click, as a user would open them.
        click("firstTextEncoding");
        ListPreference pref = (ListPreference) m_activity.findPreference("firstTextEncoding");
        List<CharSequence> entries = Arrays.asList(pref.getEntries());
        // Entries are descriptions and values are charset names: "Cyrillic (CP1251)" maps to
        // windows-1251.
        int cyrillic = entries.indexOf("Cyrillic (CP1251)");
        assertEquals("windows-1251", pref.getEntryValues()[cyrillic]);
        assertTrue(entries.contains("Western (ISO)"));
        // No UTF encoding, no "x-" name and no US-ASCII may be offered.
        for (CharSequence entry : entries)
            assertFalse(entry.toString(), entry.toString().toLowerCase().startsWith("utf-") || entry.toString().startsWith("x-") || entry.equals("US-ASCII"));
    }

    /** Enters the folder of the given name in the directory dialog, then presses OK. */
    private static void chooseDirectory(String name) {
        // The dialog's content is a ListView of entry names. If no item matches the name, nothing
        // is clicked and OK chooses the folder the dialog opened in.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(name)) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theChosenBackgroundDirectoryReachesThePlayer() throws Exception {
        File start = Karaoke.dir("start");
        // The image helper writes a picture file and returns its path. The empty "other" folder
        // makes the list hold a second folder.
        String image = PlayerBackgroundsTest.image(new File(start, "pictures"), "only.jpg");
        new File(start, "other").mkdirs();
        // The directory dialog opens at the file manager's last path, so "pictures" is one of its
        // items.
        KaraokeApplication.getPrefs().setFileManagerLastPath(start);
        chooseType("D");
        // With type D the image entry asks for a folder, so this click opens the directory dialog.
        click("backgroundImageFile");
        chooseDirectory("pictures");
        assertEquals(new File(start, "pictures").getAbsolutePath(), KaraokeApplication.getPrefs().getBackgroundBitmapDirectory());

        Karaoke.mediaPlayerKnowsEveryFile();
        // A player started after the choice uses the folder. Rendering at 1000 ms draws its only
        // picture, so the bitmap has to come from that file.
        PlayerActivity player = Karaoke.play(Karaoke.song("[00:01.00]Hello\n")).get();
        PlayerBackgroundsTest.RecordingCanvas canvas = new PlayerBackgroundsTest.RecordingCanvas();
        Karaoke.lyrics(player).UpdateAndRender(1000, canvas);
        assertEquals(image, shadowOf(canvas.bitmap).getCreatedFromPath());
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
        idle();
    }

    private static boolean okEnabled(AlertDialog dialog) {
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
    }

    @Test
    public void collectionsAreAddedEditedAndDeletedWithAValidForm() throws Exception {
        AlertDialog dialog = click("newCollection");
        type(dialog, R.id.coll_addedit_name, "Mine");
        // A name alone leaves OK disabled until a path is set.
        assertFalse(okEnabled(dialog));
        File folder = Karaoke.dir("mine");
        new File(folder, "karaoke").mkdirs();
        // Browse opens the directory dialog at this folder, and choosing "karaoke" fills the path
        // field.
        KaraokeApplication.getPrefs().setFileManagerLastPath(folder);
        dialog.findViewById(R.id.coll_addedit_btn_browse).performClick();
        idle();
        chooseDirectory("karaoke");
        assertEquals(new File(folder, "karaoke").getAbsolutePath(), ((EditText) dialog.findViewById(R.id.coll_addedit_path)).getText().toString());
        assertTrue(okEnabled(dialog));

        ((Spinner) dialog.findViewById(R.id.coll_addedit_artisttitle)).setSelection(2);
        idle();
        // Parse option 2 shows a field for a custom expression and keeps OK disabled until it
        // holds a pattern that parses; "(unclosed" does not.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.coll_addedit_artisttitle_custom_text).getVisibility());
        assertFalse(okEnabled(dialog));
        type(dialog, R.id.coll_addedit_artisttitle_custom_text, "(unclosed");
        assertFalse(okEnabled(dialog));
        type(dialog, R.id.coll_addedit_artisttitle_custom_text, ".*/(.+) - (.+)\\..*");
        assertTrue(okEnabled(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The first collection in the list is the one just added; a local folder collection has no
        // user name.
        Database.CollectionEntry saved = KaraokeApplication.getDB().listCollections().get(0);
        assertEquals("Mine", saved.name);
        assertEquals("LOCALFS", saved.type);
        assertEquals(2, saved.parseoption);
        assertEquals(".*/(.+) - (.+)\\..*", saved.parseregex);
        assertNull(saved.username);
        // The saved collection shows on the screen as the entry "editCollection=0", titled with
        // its name.
        assertEquals("Mine", m_activity.findPreference("editCollection=0").getTitle());

        // Opening that entry fills the same form with the saved values.
        dialog = click("editCollection=0");
        assertEquals("Mine", ((EditText) dialog.findViewById(R.id.coll_addedit_name)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.coll_addedit_types)).setSelection(1);
        idle();
        // Type 1 is HTTP, and choosing it turns the Browse button into Verify.
        assertEquals(m_activity.getString(R.string.coll_addedit_btn_verify), ((android.widget.Button) dialog.findViewById(R.id.coll_addedit_btn_browse)).getText().toString());
        type(dialog, R.id.coll_addedit_path, "http://localhost/songs");
        ((CheckBox) dialog.findViewById(R.id.coll_addedit_enable_auth)).performClick();
        idle();
        // With authentication on, OK stays disabled until both the user name and the password are
        // typed.
        assertFalse(okEnabled(dialog));
        type(dialog, R.id.coll_addedit_username, "user");
        type(dialog, R.id.coll_addedit_password, "secret");
        assertTrue(okEnabled(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        saved = KaraokeApplication.getDB().getCollection(saved.id);
        assertEquals("HTTP", saved.type);
        // The typed path is stored with a trailing slash added.
        assertEquals("http://localhost/songs/", saved.path);
        assertEquals("user", saved.username);

        dialog = click("editCollection=0");
        // The neutral button deletes the collection; its entry leaves the screen while
        // "newCollection" stays.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(KaraokeApplication.getDB().listCollections().isEmpty());
        assertNull(m_activity.findPreference("editCollection=0"));
        assertTrue(m_activity.findPreference("newCollection") instanceof Preference);
    }
}
