/*
 * Drives CollectionActivity, CollectionSongsActivity and CollectionSearch under Robolectric
 * against song files written to disk. It checks the artist list with its letter headers, each
 * artist's songs with their lyrics icons, the search, and the hand-off to PlayerActivity. Static
 * helpers register a collection, build the folder tree, open the activity and read adapter rows,
 * and CollectionRulesTest reuses collection, open, artists and rows. Tests that expect songs
 * register the collection before opening, because onCreate scans only when the database is empty.
 * The last test opens with no collection, adds one and asks for a rescan.
 */
package com.ralvavex.karplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.ListFragment;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Jobs 13 and 14: a local collection scanned into artists and songs, and searched. */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

    /**
     * The entry is stored with id -1. A caller that later edits it copies the stored id from
     * listCollections first, as CollectionRulesTest does.
     */
    static Database.CollectionEntry collection(String type, String path, int parseoption, String regex) {
        Database.CollectionEntry entry = new Database.CollectionEntry();
        entry.id = -1;
        entry.name = "Songs";
        entry.type = type;
        entry.path = path;
        entry.parseoption = parseoption;
        entry.parseregex = regex;
        // Set so the Beatles ZIP is scanned; CollectionRulesTest turns it off to check that the
        // ZIP is then left out.
        entry.acceptZip = true;
        KaraokeApplication.getDB().addEditCollection(entry);
        return entry;
    }

    /** Artist folders of songs: an MP3 with its LRC, a KAR, a ZIP, and an MP3 with no partner. */
    static File songFolders() throws Exception {
        // Five files in four artist folders. Alone.mp3 has no lyrics partner, so Lonely gets no
        // row and the list is "- A -", Abba, Adele, "- B -", Beatles: five rows.
        File dir = Karaoke.dir("collection");
        Karaoke.write(dir, "Abba/Waterloo.mp3", "music");
        Karaoke.write(dir, "Abba/Waterloo.lrc", "[00:01.00]Waterloo\n");
        // Only the four-byte MIDI tag; listing the song needs nothing more, and no test plays it.
        Karaoke.write(dir, "Adele/Hello.kar", "MThd");
        Karaoke.write(dir, "Beatles/Help.zip", Karaoke.zip("h.mp3", "music", "h.cdg", new byte[24]));
        Karaoke.write(dir, "Lonely/Alone.mp3", "music");
        return dir;
    }

    /**
     * Compares items by toString, so letter headers and artist names are checked as plain strings.
     */
    static List<String> rows(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(adapter.getItem(i).toString());
        return out;
    }

    /** Opens the collection and waits for its scan to show the given number of rows. */
    static CollectionActivity open(int rows) {
        // setup() runs onCreate. With only a collection registered the database still counts as
        // empty, so the scan starts here.
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        ListFragment artists = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_artistcol);
        // The count includes letter headers, so the wait ends only once the scan has shown its
        // artists.
        Karaoke.idleUntil(() -> artists.getListAdapter().getCount() == rows);
        return activity;
    }

    static ListFragment artists(CollectionActivity activity) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_artistcol);
    }

    /** The songs a songs fragment shows, as "title=icon resource". */
    static List<String> songs(ListFragment fragment) {
        // The songs fragment sets its adapter later. Each row is a map whose ICON value is a
        // resource id held as a String, turned here into its entry name.
        Karaoke.idleUntil(() -> fragment.getListAdapter() != null);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) fragment.getListAdapter().getItem(i);
            out.add(row.get("TITLE") + "=" + fragment.getResources().getResourceEntryName(Integer.parseInt((String) row.get("ICON"))));
        }
        return out;
    }

    /**
     * Clicks without a view, passing the position as the row id too.
     */
    private static void click(ListFragment fragment, int position) {
        ListView list = fragment.getListView();
        list.performItemClick(null, position, position);
    }

    @Test
    public void scansArtistsAndTheirSongsInSinglePane() throws Exception {
        collection("LOCALFS", songFolders().getAbsolutePath(), 0, null);
        CollectionActivity activity = open(5);
        assertEquals(Arrays.asList("- A -", "Abba", "Adele", "- B -", "Beatles"), rows(artists(activity).getListAdapter()));

        // Row 0 is the "- A -" header, so row 1 is Abba. In the single-pane layout the click
        // starts CollectionSongsActivity.
        click(artists(activity), 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionSongsActivity.class.getName(), intent.getComponent().getClassName());
        CollectionSongsActivity songsActivity = Robolectric.buildActivity(CollectionSongsActivity.class, intent).setup().get();
        ListFragment songs = (ListFragment) songsActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(Arrays.asList("Waterloo=fileicon_lrc"), songs(songs));
        // another songs screen, closed as by a rotation while its songs are still looked up
        CountDownLatch lookup = new CountDownLatch(1);
        // The latch keeps AsyncTask.SERIAL_EXECUTOR busy, so any lookup queued on it by the second
        // screen cannot finish until that screen is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                lookup.await();
            } catch (InterruptedException e) {
            }
        });
        ActivityController<CollectionSongsActivity> closed = Robolectric.buildActivity(CollectionSongsActivity.class, intent).setup();
        ListFragment detached = (ListFragment) closed.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        closed.pause().stop().destroy();
        lookup.countDown();
        // Gives the released background work time to end before the main looper is idled to
        // deliver its result.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A fragment closed before its lookup returned must not receive an adapter.
        assertNull(detached.getListAdapter());

        click(songs, 0);
        intent = shadowOf(songsActivity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        Karaoke.mediaPlayerKnowsEveryFile();
        PlayerActivity player = Karaoke.player(intent).get();
        // [00:01.00] is one second and appears as 10: tenths of a second, the unit the MIDI loader
        // gets by dividing microseconds by 100000.
        assertEquals(Arrays.asList("0:<<< Introduction >>>/", "10:Waterloo/"), PlayerFormatsTest.entries(Karaoke.lyrics(player)));
    }

    @Test
    @Config(qualifiers = "land")
    public void showsTheSongsBesideTheArtistsInDualPane() throws Exception {
        collection("LOCALFS", songFolders().getAbsolutePath(), 0, null);
        CollectionActivity activity = open(5);
        // Rows are "- A -", Abba, Adele, "- B -", Beatles, so position 4 is Beatles.
        click(artists(activity), 4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListFragment songs = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_songcol);
        assertNotNull(songs);
        assertEquals(Arrays.asList("Help=fileicon_zip"), songs(songs));
        // A dual-pane choice is also saved as the last collection artist.
        assertEquals("Beatles", KaraokeApplication.getPrefs().getLastCollectionArtist());
    }

    @Test
    public void parsesArtistDashTitleAndCustomPatterns() throws Exception {
        File dir = Karaoke.dir("dashes");
        Karaoke.write(dir, "Queen - Bohemian.kar", "MThd");
        // Parse option 1 splits "Artist - Title" from the file name.
        collection("LOCALFS", dir.getAbsolutePath(), 1, null);
        File custom = Karaoke.dir("custom");
        Karaoke.write(custom, "Muse_Uprising.kar", "MThd");
        // Parse option 2 uses the pattern: its first group gives the artist Muse, its second the
        // title Uprising.
        collection("LOCALFS", custom.getAbsolutePath(), 2, ".*/([^/_]+)_([^/]+)\\.kar");
        // Four rows: "- M -", Muse, "- Q -", Queen.
        open(4);
        assertEquals("Bohemian", KaraokeApplication.getDB().listSongs("Queen").get(0).title);
        assertEquals("Uprising", KaraokeApplication.getDB().listSongs("Muse").get(0).title);
    }

    @Test
    public void searchFindsATitleByHintsAndPlaysIt() throws Exception {
        collection("LOCALFS", songFolders().getAbsolutePath(), 0, null);
        CollectionActivity activity = open(5);
        shadowOf(activity).clickMenuItem(R.id.coll_menu_search);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionSearch.class.getName(), intent.getComponent().getClassName());

        CollectionSearch search = Robolectric.buildActivity(CollectionSearch.class, intent).setup().get();
        AutoCompleteTextView box = search.findViewById(R.id.dlgSearchCollEdit);
        box.setText("Wat");
        // Hints come back in lower case, as "YES" matching "yesterday" in CollectionRulesTest also
        // shows.
        assertEquals(Arrays.asList("waterloo"), rows(box.getAdapter()));
        search.findViewById(R.id.dlgSearchCollButton).performClick();
        ListView results = search.findViewById(R.id.dlgSearchCollList);
        assertEquals(Arrays.asList("\"Waterloo\" by Abba"), rows(results.getAdapter()));

        results.performItemClick(null, 0, 0);
        intent = shadowOf(search).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Waterloo", KaraokeApplication.getDB().findSongs("Waterloo").get(0).title);
        // The player intent carries the database id of the chosen song as "songid".
        assertEquals(KaraokeApplication.getDB().findSongs("Waterloo").get(0).id, intent.getIntExtra("songid", -1));
    }

    @Test
    public void withoutCollectionsTheScanSaysSoUntilARescanFindsOne() throws Exception {
        // No collection is registered, so the scan reports that none was scanned and the list
        // stays empty.
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        Karaoke.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No collections were scanned", ShadowToast.getTextOfLatestToast());
        assertEquals(0, artists(activity).getListAdapter().getCount());

        collection("LOCALFS", songFolders().getAbsolutePath(), 0, null);
        // CollectionActivity shows the artists again after a successful scan, so the count reaches
        // five without reopening.
        shadowOf(activity).clickMenuItem(R.id.coll_menu_rescan);
        Karaoke.idleUntil(() -> artists(activity).getListAdapter().getCount() == 5);

        shadowOf(activity).clickMenuItem(R.id.coll_menu_settings);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
