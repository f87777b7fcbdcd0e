/*
 * Checks the rules behind the collection scan and the Database: which files become songs, how scan
 * failures are reported, that a bad custom pattern leaves nothing behind, and how queries match
 * names. scan() builds CollectionActivity on an empty database and returns the toast the scan
 * leaves. song() writes entries straight to the database, so those tests bypass the scan.
 */
package com.ralvavex.karplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The rules the collection scan and the song database rest on. */
@RunWith(RobolectricTestRunner.class)
public class CollectionRulesTest {

    /**
     * CollectionActivity toasts any message the finished scan leaves, so the latest toast is the
     * scan result.
     */
    private static String scan() {
        Robolectric.buildActivity(CollectionActivity.class).setup();
        Karaoke.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theScanPairsByNameHonoursTheZipOptionAndReportsMissingCollections() throws Exception {
        File dir = Karaoke.dir("rules");
        // Upper-case extensions still pair SOS.LRC with SOS.MP3. Fernando with its .kok file gives
        // no song, since Abba ends with one song.
        Karaoke.write(dir, "Abba/SOS.LRC", "[00:01.00]SOS\n");
        Karaoke.write(dir, "Abba/SOS.MP3", "music");
        Karaoke.write(dir, "Abba/Fernando.mp3", "music");
        Karaoke.write(dir, "Abba/Fernando.kok", "Fer;1,0\n");
        Karaoke.write(dir, "Abba/Pack.zip", Karaoke.zip("p.mp3", "m", "p.cdg", "c"));
        Karaoke.write(dir, "loose.kar", "MThd");
        Database.CollectionEntry entry = CollectionActivityTest.collection("LOCALFS", dir.getAbsolutePath(), 0, null);
        // With the stored id, addEditCollection changes this entry and turning acceptZip off
        // excludes Pack.zip.
        entry.id = KaraokeApplication.getDB().listCollections().get(0).id;
        entry.acceptZip = false;
        KaraokeApplication.getDB().addEditCollection(entry);
        // A path that does not exist makes the scan report that some collections were not scanned.
        CollectionActivityTest.collection("LOCALFS", new File(dir, "missing").getAbsolutePath(), 0, null);

        assertEquals("Some collections were not scanned", scan());
        assertEquals(Arrays.asList("Abba", "rules"), KaraokeApplication.getDB().listArtists());
        assertEquals(1, KaraokeApplication.getDB().listSongs("Abba").size());
        Database.Song sos = KaraokeApplication.getDB().listSongs("Abba").get(0);
        assertEquals("SOS", sos.title);
        assertEquals(Lyrics.LYRIC_TYPE_LRC, sos.lyricstype);
        // A file directly in the collection folder takes that folder's name, "rules", as its
        // artist.
        assertEquals("loose", KaraokeApplication.getDB().listSongs("rules").get(0).title);
        // a new collection whose path is not set yet
        assertFalse(CollectionProvider.createEmpty("LOCALFS").isAccessible());
    }

    @Test
    public void aCustomPatternWithoutTwoGroupsLeavesNoPartialScan() throws Exception {
        File dir = Karaoke.dir("onegroup");
        Karaoke.write(dir, "Queen - Bohemian.kar", "MThd");
        // The pattern matches but has only one group. The whole scan fails and the database stays
        // empty, with nothing partial kept.
        CollectionActivityTest.collection("LOCALFS", dir.getAbsolutePath(), 2, ".*/(.*)\\.kar");
        assertEquals("No collections were scanned", scan());
        assertTrue(KaraokeApplication.getDB().isEmpty());
    }

    /**
     * Music and lyrics point at the same .kar path.
     */
    private static void song(String artist, String title, int collection) {
        Database.KaraokeEntry e = new Database.KaraokeEntry();
        e.artist = artist;
        e.title = title;
        e.musicFile = e.lyricsFile = "/" + artist + "/" + title + ".kar";
        e.collectionid = collection;
        KaraokeApplication.getDB().add(e);
    }

    @Test
    public void anArtistWithoutANameTakesNoRowAndMovesNoOther() {
        // The artist with an empty name gets no row, so the rows are "- A -", Abba, Adele, and
        // position 1 still opens Abba.
        song("", "Untitled", 1);
        song("Abba", "Waterloo", 1);
        song("Adele", "Hello", 1);
        CollectionActivity activity = CollectionActivityTest.open(3);
        ListFragment artists = CollectionActivityTest.artists(activity);
        assertEquals(Arrays.asList("- A -", "Abba", "Adele"), CollectionActivityTest.rows(artists.getListAdapter()));
        artists.getListView().performItemClick(null, 1, 1);
        assertEquals("Abba", shadowOf(activity).getNextStartedActivity().getStringExtra("artist"));
    }

    @Test
    public void databaseQueriesMatchPrefixesAndRemoveACollectionsSongs() {
        Database db = KaraokeApplication.getDB();
        assertTrue(db.isEmpty());
        song("Abba", "Yesterday", 1);
        song("Adele", "yesterday", 1);
        song("Beatles", "Yesterday", 2);
        // A null artist is left out of listArtists.
        song(null, "Nobody", 2);
        assertEquals(Arrays.asList("Abba", "Adele", "Beatles"), db.listArtists());
        // Prefix matching ignores case: "a" finds Abba and Adele, not Beatles.
        assertEquals(Arrays.asList("Abba", "Adele"), db.listArtistsFrom("a"));
        // "Yesterday" and "yesterday" merge into one lower-case hint, matched by the prefix "YES"
        // in any case.
        assertArrayEquals(new String[]{"yesterday"}, db.listSongHints("YES"));
        assertEquals(3, db.findSongs("yes").size());
        // Artist lookup is exact in case, and no match gives null rather than an empty list.
        assertNull(db.listSongs("abba"));
        assertNull(db.getSongFiles(999));

        Database.CollectionEntry first = CollectionActivityTest.collection("LOCALFS", "/a", 0, null);
        CollectionActivityTest.collection("HTTP", "http://localhost/b/", 1, null);
        // Editing by the stored id replaces the entry, which is why only one collection is left
        // after the removal.
        first.id = db.listCollections().get(0).id;
        first.name = "Renamed";
        db.addEditCollection(first);
        assertEquals("Renamed", db.getCollection(first.id).name);
        // The songs were added with collection ids 1 and 2, which match the two collections
        // registered here. Removing the first drops Abba's song and keeps Beatles'.
        db.removeCollection(first.id);
        assertEquals(1, db.listCollections().size());
        assertNull(db.listSongs("Abba"));
        assertEquals(1, db.listSongs("Beatles").size());
    }
}
