/*
 * Fills a folder with sample files, points the file browser's last path at it, and checks what
 * FileBrowser lists and with which icon. It also checks how the browser moves between folders,
 * remembers them and closes, and that picking a song starts PlayerActivity with its file. rows()
 * remembers the last adapter in seen, so each read waits for a fresh listing.
 */
package com.ralvavex.karplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 2: the file browser. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /** The shown rows as "name=icon resource". */
    private static List<String> rows(FileBrowser browser, ListAdapter[] seen) {
        ListView list = browser.findViewById(R.id.dlg_filebrowse_list);
        // Waiting for an adapter other than the one last read ensures a navigation has refilled
        // the list, not that the old listing is read again.
        Karaoke.idleUntil(() -> list.getAdapter() != null && list.getAdapter() != seen[0]);
        seen[0] = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            // The icon is the row's left compound drawable, named by the resource it was created
            // from.
            int icon = shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId();
            out.add(row.getText() + "=" + browser.getResources().getResourceEntryName(icon));
        }
        return out;
    }

    private static void click(FileBrowser browser, int position) {
        ListView list = browser.findViewById(R.id.dlg_filebrowse_list);
        list.performItemClick(null, position, position);
    }

    @Test
    public void listsFoldersThenSongsWithLyricsAndBrowsesThem() throws Exception {
        File dir = Karaoke.dir("browse");
        new File(dir, "Zeta").mkdirs();
        Karaoke.write(dir, "Alpha/inner.kar", "MThd");
        Karaoke.write(dir, "b.mp3", "music");
        Karaoke.write(dir, "b.lrc", "[00:01.00]Hi\n");
        // Has no lyrics partner, so it is not listed.
        Karaoke.write(dir, "c.ogg", "music without lyrics");
        Karaoke.write(dir, "d.mp3", "music");
        Karaoke.write(dir, "d.cdg", new byte[24]);
        Karaoke.write(dir, "e.mp3", "music");
        Karaoke.write(dir, "e.txt", "#BPM:300\n: 0 1 0 Hi\nE\n");
        Karaoke.write(dir, "a.kar", "MThd");
        Karaoke.write(dir, "pack.zip", Karaoke.zip("s.mp3", "music", "s.cdg", new byte[24]));
        Karaoke.write(dir, "song.kfn", Karaoke.zip("s.mp3", "music", "Song.ini", "Text0=Hi\nSync0=100\n"));
        // Not a real ZIP, so it is not listed either.
        Karaoke.write(dir, "broken.zip", "not a zip");
        KaraokeApplication.getPrefs().setFileManagerLastPath(dir);

        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class).setup().get();
        ListAdapter[] seen = {null};
        // Nine rows: "..", folders by name, then songs. The partner files b.lrc, d.cdg and e.txt
        // only choose the icon of their MP3.
        assertEquals(Arrays.asList("..=icon_parentdir", "Alpha=fileicon_dir", "Zeta=fileicon_dir", "a.kar=fileicon_midi",
                "b.mp3=fileicon_lrc", "d.mp3=fileicon_cdg", "e.mp3=fileicon_ustar", "pack.zip=fileicon_zip", "song.kfn=fileicon_kfn"),
                rows(browser, seen));

        // Position 1 is Alpha.
        click(browser, 1);
        assertEquals(Arrays.asList("..=icon_parentdir", "inner.kar=fileicon_midi"), rows(browser, seen));
        // Entering a folder stores it as the last path, so a second browser opens there.
        assertEquals(new File(dir, "Alpha"), KaraokeApplication.getPrefs().getFileManagerLastPath());
        // a second browser opens where the first one was
        FileBrowser again = Robolectric.buildActivity(FileBrowser.class).setup().get();
        assertEquals(new File(dir, "Alpha").getAbsolutePath(), ((TextView) again.findViewById(R.id.dlg_filebrowse_currentdir)).getText().toString());

        // Back leaves Alpha for the first listing, nine rows again. Back after stepping up with
        // ".." finishes the activity.
        browser.onBackPressed();
        assertEquals(9, rows(browser, seen).size());
        click(browser, 0);
        assertTrue(rows(browser, seen).contains("browse=fileicon_dir"));
        browser.onBackPressed();
        assertTrue(browser.isFinishing());

        KaraokeApplication.getPrefs().setFileManagerLastPath(dir);
        browser = Robolectric.buildActivity(FileBrowser.class).setup().get();
        seen[0] = null;
        // Waits for the listing before clicking.
        rows(browser, seen);
        // Position 4 is b.mp3, after "..", Alpha, Zeta and a.kar.
        click(browser, 4);
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        // The player receives the song's absolute path in the "file" extra.
        assertEquals(new File(dir, "b.mp3").getAbsolutePath(), started.getStringExtra("file"));
    }
}
