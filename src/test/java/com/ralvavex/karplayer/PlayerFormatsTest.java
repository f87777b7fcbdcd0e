/*
 * Robolectric tests that write a lyrics file, song or container into a test folder, start
 * PlayerActivity on it through the Karaoke helpers and check what was loaded. They read either the
 * raw entry list, taken out of the Lyrics object by reflection, or the text lines shown at a given
 * millisecond. The builders cdg(), kfnb() and kar() assemble small binary streams for the formats
 * that are not text, and tilePixel renders a CD+G stream and reads one pixel back. setUp must run
 * before every test, because the players here are given MP3 bytes that are not audio. Expected
 * entry times count tenths of a second, so "10:Hel" means 1000 ms.
 */
package com.ralvavex.karplayer;

import static com.ralvavex.karplayer.Karaoke.linesAt;
import static com.ralvavex.karplayer.Karaoke.lyrics;
import static com.ralvavex.karplayer.Karaoke.play;
import static com.ralvavex.karplayer.Karaoke.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 3 to 9 and 12: each lyrics format, picked as the player's "file", loads and renders. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFormatsTest {
    /**
     * Written as song.mp3 and, after ZIP and KFN extraction, compared byte for byte, so only its
     * exact content matters.
     */
    private static final byte[] MP3 = "ID3 not really music".getBytes(StandardCharsets.US_ASCII);
    /**
     * The one folder that every write in a test goes to, so a file written under the same name
     * replaces the earlier one between steps.
     */
    private File m_dir;

    @Before
    public void setUp() {
        // Has to come before any play call, since every music file in these tests is MP3 bytes
        // that are not audio.
        Karaoke.mediaPlayerKnowsEveryFile();
        m_dir = Karaoke.dir("songs");
    }

    /** The loaded entries as "time:text", a trailing "/" marking a line end. */
    static List<String> entries(Lyrics lyrics) {
        // m_lyrics is not reachable from here, so it is read through ReflectionHelpers.
        LyricsTextStorage storage = ReflectionHelpers.getField(lyrics, "m_lyrics");
        List<String> out = new ArrayList<>();
        // Entries keep surrounding spaces, which trim removes, so " world" and "ond " compare as
        // "world" and "ond".
        for (LyricsTextStorage.LyricsTextEntry e : storage.lyrics)
            out.add(e.timing + ":" + e.text.trim() + (e.endofline ? "/" : ""));
        return out;
    }

    /**
     * The lyrics file is written first, in the same folder as song.mp3 and under the same base
     * name, and the player is given only the MP3 path; the lonely.mp3 case below shows that an MP3
     * with no lyrics beside it fails.
     */
    private PlayerActivity playWith(String lyricsName, byte[] lyrics) throws Exception {
        write(m_dir, lyricsName, lyrics);
        String mp3 = write(m_dir, "song.mp3", MP3).getAbsolutePath();
        PlayerActivity player = play(mp3).get();
        // A load failure shows as a finishing activity, so this stops a test early on lyrics that
        // would not load.
        assertFalse(player.isFinishing());
        return player;
    }

    @Test
    public void lrcPlainStackedAndOffset() throws Exception {
        // neither file has a line break after its last line
        PlayerActivity player = playWith("song.lrc", "[ar:Artist]\n[00:01.00]Hello world\n[00:03.00]Second line".getBytes(StandardCharsets.UTF_8));
        // At 2000 ms the introduction entry at time 0 still shows above both lines; by 4000 ms
        // only the two song lines remain.
        assertEquals(Arrays.asList("<<< Introduction >>>", "Hello world", "Second line"), linesAt(lyrics(player), 2000));
        assertEquals(Arrays.asList("Hello world", "Second line"), linesAt(lyrics(player), 4000));

        // Two timestamps on one line give two entries with the same text, ordered by time, so
        // "Middle" at 30 falls between 10 and 50.
        player = playWith("song.lrc", "[00:01.00][00:05.00]La la\n[00:03.00]Middle".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("0:<<< Introduction >>>/", "10:La la/", "30:Middle/", "50:La la/"), entries(lyrics(player)));

        // The offset of -500 moves every line half a second earlier: 1000 ms becomes 500, entry 5,
        // and 2000 ms becomes 1500, entry 15; this file also ends with a line break.
        player = playWith("song.lrc", "[offset:-500]\n[00:01.00]Late\n[00:02.00]Later\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("0:<<< Introduction >>>/", "5:Late/", "15:Later/"), entries(lyrics(player)));
    }

    @Test
    public void ultraStarAndDoblon() throws Exception {
        // The expected entries put beat 0 at the 1000 ms gap and each beat 50 ms later: beat 4 is
        // 1000 + 4 × 50 = 1200 ms, entry 12, and beat 20 is 2000 ms, entry 20. "- 14" ends the
        // first line, and the leading space of " world" and the trailing one of "ond " are what
        // join "Hello world" and "Second line".
        String ustar = "#TITLE:Song\n#ARTIST:Artist\n#BPM:300\n#GAP:1000\n"
                + ": 0 4 0 Hel\n: 4 4 0 lo\n: 8 4 0  world\n- 14\n: 20 4 0 Sec\n: 24 4 0 ond \n: 28 4 0 line\nE\n";
        // This and the next file are both named song.txt, so the loader has to tell the two
        // formats apart by their content.
        PlayerActivity player = playWith("song.txt", ustar.getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("0:<<< Introduction >>>/", "10:Hel", "12:lo", "14:world/", "20:Sec", "22:ond", "24:line/"), entries(lyrics(player)));
        // At 2100 ms the introduction is gone and both lines are shown whole.
        assertEquals(Arrays.asList("Hello world", "Second line"), linesAt(lyrics(player), 2100));

        // Each line holds a start and an end in seconds, then a syllable. The expected entries
        // show that a trailing "-" is dropped and joins the next syllable with no space, that
        // other syllables are followed by a space, and that a literal backslash-n ends a line; 1.5
        // s becomes entry 15.
        String doblon = "1.0 1.5 Hel-\n1.5 2.0 lo\n2.0 2.5 world\\n\n3.0 3.5 Sec-\n3.5 4.0 ond\\n\n";
        player = playWith("song.txt", doblon.getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("0:<<< Introduction >>>/", "10:Hel", "15:lo", "20:world/", "30:Sec", "35:ond/"), entries(lyrics(player)));
        assertEquals(Arrays.asList("Hello world", "Second"), linesAt(lyrics(player), 3200));
    }

    @Test
    public void kok() throws Exception {
        // Text and time alternate between semicolons, with a comma as decimal mark: "1,5" is 1.5
        // s, entry 15. The space kept in "lo " separates it from "world", and each line of the
        // file is one lyrics line.
        PlayerActivity player = playWith("song.kok", "Hel;1,0;lo ;1,5;world;2,0\nSec;3,0;ond;3,5\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("0:<<< Introduction >>>/", "10:Hel", "15:lo", "20:world/", "30:Sec", "35:ond/"), entries(lyrics(player)));
        assertEquals(Arrays.asList("Hello world", "Second"), linesAt(lyrics(player), 3200));
    }

    /** A CD+G stream: red in palette slot 1, a cleared screen, then a solid tile at row 1, column 1. */
    static byte[] cdg() {
        // 300 packets of 24 bytes, one second at the CD+G rate of 300 packets a second; only the
        // first three are filled and the rest stay zero.
        byte[] data = new byte[24 * 300];
        // Loads palette slots 0 to 7 from byte pairs: slot 0 gets 0, 0 and slot 1 gets 0x3C, 0x00,
        // which the tests expect to render as Color.RED; the remaining slots stay zero.
        packet(data, 0, LyricsCDG.CDG_INST_LOAD_COL_TBL_0_7, 0, 0, 0x3C, 0x00);
        // Clears the whole screen to palette slot 0.
        packet(data, 1, LyricsCDG.CDG_INST_MEMORY_PRESET, 0);
        // A tile block's 16 data bytes are the slot for clear pixels, the slot for set pixels, the
        // row, the column, then twelve pixel rows using their low six bits; 0x3F sets all six, so
        // the whole tile takes slot 1.
        byte[] tile = new byte[16];
        tile[1] = 1;
        tile[2] = 1;
        tile[3] = 1;
        Arrays.fill(tile, 4, 16, (byte) 0x3F);
        // A tile is 6 by 12 pixels, so row 1, column 1 covers x 6 to 11 and y 12 to 23, where
        // tilePixel samples (8, 14).
        packet(data, 2, LyricsCDG.CDG_INST_TILE_BLOCK, tile);
        return data;
    }

    /**
     * Each int is cut to its low byte, so values up to 255, such as 0x3C, go in as written.
     */
    private static void packet(byte[] data, int index, int instruction, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        packet(data, index, instruction, bytes);
    }

    private static void packet(byte[] data, int index, int instruction, byte[] values) {
        // A packet is 24 bytes: the command at 0, the instruction at 1 and up to 16 data bytes
        // from offset 4, leaving bytes 2 and 3 zero; packet 2 starts at byte 48.
        data[index * 24] = LyricsCDG.CDG_COMMAND;
        data[index * 24 + 1] = (byte) instruction;
        System.arraycopy(values, 0, data, index * 24 + 4, values.length);
    }

    /** The CDG screen pixel inside the tile, after rendering at the given time. */
    static int tilePixel(Lyrics lyrics, int timems) {
        // The screen is read only after rendering at timems, so each call reflects the stream as
        // rendered for that moment.
        lyrics.UpdateAndRender(timems, Karaoke.canvas());
        // (8, 14) lies inside the tile that cdg() places at row 1, column 1.
        return ((LyricsCDG) lyrics).m_outScreen.getPixel(8, 14);
    }

    @Test
    public void cdgDrawsItsTilesWhenTheirPacketsAreDue() throws Exception {
        // the lyrics delay holds the tiles back by itself, once
        KaraokeApplication.getApp().getSharedPreferences(Preferences.Filename, 0).edit().putInt("lyricsDelay", 1000).commit();
        // The delay is stored before the player starts, so the CD+G lyrics it loads take it into
        // account.
        PlayerActivity player = playWith("song.cdg", cdg());
        Lyrics lyrics = lyrics(player);
        assertTrue(lyrics instanceof LyricsCDG);
        // With the 1000 ms delay, time 1000 is the start of the stream and the pixel is still 0.
        // At 1100 ms, 100 ms of the stream has passed, far beyond packet 2, which is due at about
        // 7 ms, so the tile is red; were the delay applied twice, 1100 would still show 0.
        assertEquals(0, tilePixel(lyrics, 1000));
        assertEquals(Color.RED, tilePixel(lyrics, 1100));
        // the background keeps alpha 0, so the chosen background shows through
        assertEquals(0, Color.alpha(((LyricsCDG) lyrics).m_outScreen.getPixel(100, 100)));
    }

    @Test
    public void zipExtractsItsMusicAndCdg() throws Exception {
        // Both files sit in a subfolder "a/" of the ZIP rather than at its top level.
        File zip = write(m_dir, "song.zip", Karaoke.zip("a/song.mp3", MP3, "a/song.cdg", cdg()));
        ActivityController<PlayerActivity> controller = play(zip.getAbsolutePath());
        // The music is extracted as temp.mp3 in the app's files folder. No delay is set in this
        // test, so the tile already shows at 100 ms.
        File temp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp.mp3");
        assertArrayEquals(MP3, Files.readAllBytes(temp.toPath()));
        assertEquals(Color.RED, tilePixel(lyrics(controller.get()), 100));
        // Destroying the player has to remove both extracted files, temp.mp3 and temp.lyr.
        controller.pause().stop().destroy();
        assertFalse(temp.exists());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp.lyr").exists());
    }

    /**
     * Syllables are split by "/" and words by spaces, and the Sync values go one per syllable in
     * order across the lines: Hel, lo and world take 100, 150 and 200, "Hey" takes 250 from Sync0,
     * and "Sec" takes 300 from Sync1. A value of 100 gives entry 10, so one unit is 10 ms.
     */
    private static final String SONG_INI = "[General]\nTitle=Song\n[Eff1]\nText0=Hel/lo world\nText1=Hey\nText2=Sec/ond\nSync0=100,150,200,250\nSync1=300,350\n";
    private static final List<String> SONG_INI_ENTRIES = Arrays.asList("0:<<< Introduction >>>/", "10:Hel", "15:lo", "20:world/", "25:Hey/", "30:Sec", "35:ond/");

    /** A KFNB container of an unencrypted Song.ini and an MP3. */
    static byte[] kfnb(byte[] songIni, byte[] mp3) throws Exception {
        // Header fields are four ASCII letters, a type byte and a little-endian dword, ended by
        // ENDH; the dword after it counts the two directory entries that follow.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("KFNB".getBytes(StandardCharsets.US_ASCII));
        out.write("DIFM".getBytes(StandardCharsets.US_ASCII));
        out.write(1);
        dword(out, 2);
        out.write("ENDH".getBytes(StandardCharsets.US_ASCII));
        out.write(1);
        dword(out, 0);
        dword(out, 2);
        int offset = 0;
        Object[][] files = {{"Song.ini", 1, songIni}, {"song.mp3", 2, mp3}};
        // Each directory entry holds the name length, the name, a file type, the length, the
        // offset in the data area, the length again and a zero dword. Offsets add up in directory
        // order: Song.ini at 0 and the MP3 at songIni.length.
        for (Object[] f : files) {
            byte[] name = ((String) f[0]).getBytes(StandardCharsets.UTF_8);
            byte[] data = (byte[]) f[2];
            dword(out, name.length);
            out.write(name);
            dword(out, (Integer) f[1]);
            dword(out, data.length);
            dword(out, offset);
            dword(out, data.length);
            dword(out, 0);
            offset += data.length;
        }
        // The data follows the directory in the order of its entries, which the offsets written
        // above depend on.
        out.write(songIni);
        out.write(mp3);
        return out.toByteArray();
    }

    private static void dword(ByteArrayOutputStream out, int value) {
        // Four bytes, least significant first; write(int) keeps only the low 8 bits of each shift,
        // so 2 gives 02 00 00 00.
        for (int i = 0; i < 4; i++)
            out.write(value >> (8 * i));
    }

    @Test
    public void kfnFromAContainerOrAZipWithSongIni() throws Exception {
        byte[] ini = SONG_INI.getBytes(StandardCharsets.UTF_8);
        File kfn = write(m_dir, "song.kfn", kfnb(ini, MP3));
        // The container's MP3 is extracted to temp.mp3 and its Song.ini is loaded as the lyrics.
        PlayerActivity player = play(kfn.getAbsolutePath()).get();
        assertArrayEquals(MP3, Files.readAllBytes(new File(player.getFilesDir(), "temp.mp3").toPath()));
        assertEquals(SONG_INI_ENTRIES, entries(lyrics(player)));
        assertEquals(Arrays.asList("Hello world", "Hey", "Second"), linesAt(lyrics(player), 2600));

        // A ZIP named .kfn that holds a Song.ini loads the same way and gives the same entries.
        kfn = write(m_dir, "zipped.kfn", Karaoke.zip("song.mp3", MP3, "Song.ini", SONG_INI));
        player = play(kfn.getAbsolutePath()).get();
        assertArrayEquals(MP3, Files.readAllBytes(new File(player.getFilesDir(), "temp.mp3").toPath()));
        assertEquals(SONG_INI_ENTRIES, entries(lyrics(player)));
    }

    /**
     * A format 1 KAR: a tempo track (120 bpm, 240 bpm from tick 1920) and a words track with
     * '@' headers, '\' and '/' line starts, and notes in running status; 480 ticks a quarter.
     */
    static byte[] kar() throws Exception {
        ByteArrayOutputStream tempo = new ByteArrayOutputStream();
        // Delta 0, then a tempo event whose three bytes 0x07A120 are 500000 microseconds a quarter
        // note, 120 bpm.
        tempo.write(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
        // The second tempo comes 1920 ticks, four quarters, after the first.
        varlen(tempo, 1920);
        // 0x03D090 is 250000 microseconds a quarter note, 240 bpm; then delta 0 and the end of the
        // track.
        tempo.write(new byte[]{(byte) 0xFF, 0x51, 3, 0x03, (byte) 0xD0, (byte) 0x90, 0, (byte) 0xFF, 0x2F, 0});

        ByteArrayOutputStream words = new ByteArrayOutputStream();
        // Times are absolute ticks. The '@' texts are headers and appear among none of the
        // expected entries, while "\" and "/" begin the two lines.
        String[][] texts = {{"0", "@KMIDI KARAOKE FILE"}, {"0", "@TSong"}, {"960", "\\Hel"}, {"1440", "lo"}, {"1920", " world"}, {"2880", "/Sec"}, {"3360", "ond"}};
        int tick = 0;
        for (String[] t : texts) {
            // t[1 - 1] is t[0]. The delta is the distance from the previous text, since the note
            // events written between texts have zero deltas and do not move the tick.
            varlen(words, Integer.parseInt(t[1 - 1]) - tick);
            tick = Integer.parseInt(t[0]);
            byte[] text = t[1].getBytes(StandardCharsets.ISO_8859_1);
            // A text event with a one-byte length, which as a variable-length number holds only
            // lengths below 128; every text here is shorter.
            words.write(new byte[]{(byte) 0xFF, 0x01, (byte) text.length});
            words.write(text);
            // a note on, then a note off in running status
            words.write(new byte[]{0, (byte) 0x90, 60, 100, 0, 60, 0});
        }
        words.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("MThd".getBytes(StandardCharsets.US_ASCII));
        // Header length 6, format 1, two tracks and a division of 0x01E0, 480 ticks a quarter
        // note.
        out.write(new byte[]{0, 0, 0, 6, 0, 1, 0, 2, 0x01, (byte) 0xE0});
        for (ByteArrayOutputStream track : Arrays.asList(tempo, words)) {
            out.write("MTrk".getBytes(StandardCharsets.US_ASCII));
            int len = track.size();
            // Track lengths are 32-bit big-endian, unlike the little-endian dwords in kfnb.
            out.write(new byte[]{(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len});
            track.writeTo(out);
        }
        return out.toByteArray();
    }

    /**
     * Fits only values below 16384, in one or two bytes: 1920 is 15 × 128, written as 0x8F and
     * then 0x00.
     */
    private static void varlen(ByteArrayOutputStream out, int value) {
        if (value >= 128)
            out.write(0x80 | (value >> 7));
        out.write(value & 0x7F);
    }

    @Test
    public void karPlaysTheMidiAndShowsItsTextTimedByEveryTempo() throws Exception {
        byte[] kar = kar();
        File file = write(m_dir, "song.kar", kar);
        PlayerActivity player = play(file.getAbsolutePath()).get();
        // The KAR file is copied unchanged to temp.mid in the files folder.
        assertArrayEquals(kar, Files.readAllBytes(new File(player.getFilesDir(), "temp.mid").toPath()));
        // At 120 bpm a tick is 500000 / 480 µs, so tick 960 is 1000 ms (entry 10) and tick 1920 is
        // 2000 ms. After that a tick lasts half as long, so 2880 is 2000 + 500 = 2500 ms (entry
        // 25), and 3360 is 2750 ms, expected as 28.
        assertEquals(Arrays.asList("0:<<< Introduction >>>/", "10:Hel", "15:lo", "20:world/", "25:Sec", "28:ond/"), entries(lyrics(player)));
        assertEquals(Arrays.asList("Hello world", "Second"), linesAt(lyrics(player), 2600));
    }

    @Test
    public void midiWithoutTextHasNoKaraokeLyrics() throws Exception {
        // Format 0, one track, 96 ticks a quarter note, holding only a note on and the end of the
        // track, so it has no text events.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 8, 0, (byte) 0x90, 60, 100, 0, (byte) 0xFF, 0x2F, 0};
        PlayerActivity player = play(write(m_dir, "plain.mid", midi).getAbsolutePath()).get();
        assertTrue(player.isFinishing());
        assertEquals("This file has no Karaoke lyrics", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lyricsInOtherEncodings() throws Exception {
        String text = "[00:01.00]Привет, как дела у тебя сегодня\n[00:03.00]Хорошо, спасибо большое\n";
        // With the default settings, these windows-1251 bytes must still come out as the original
        // text.
        byte[] cp1251 = text.getBytes(Charset.forName("windows-1251"));
        PlayerActivity player = playWith("song.lrc", cp1251);
        assertEquals("10:Привет, как дела у тебя сегодня/", entries(lyrics(player)).get(1));
        // UTF-16 as Notepad saves it, behind its byte-order mark
        player = playWith("song.lrc", ("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE));
        assertEquals("10:Привет, как дела у тебя сегодня/", entries(lyrics(player)).get(1));

        // without autodetection the preferred encodings are tried after UTF-8
        player.getSharedPreferences(Preferences.Filename, 0).edit().putBoolean("autodetectTextEncoding", false)
                .putString("firstTextEncoding", "KOI8-R").putString("secondTextEncoding", "windows-1251").commit();
        // The settings stored above stay in place for the next playWith, so KOI8-R is tried before
        // windows-1251; entry 2 is the second lyrics line after the introduction.
        byte[] koi8 = text.getBytes(Charset.forName("KOI8-R"));
        player = playWith("song.lrc", koi8);
        assertEquals("30:Хорошо, спасибо большое/", entries(lyrics(player)).get(2));
    }

    @Test
    public void failuresEndThePlayerWithTheirMessage() throws Exception {
        // An MP3 with no lyrics file of the same name beside it.
        PlayerActivity player = play(write(m_dir, "lonely.mp3", MP3).getAbsolutePath()).get();
        assertTrue(player.isFinishing());
        assertEquals("The lyrics cannot be found", ShadowToast.getTextOfLatestToast());

        // The content "RIFF" has no MThd header.
        player = play(write(m_dir, "broken.kar", "RIFF").getAbsolutePath()).get();
        assertTrue(player.isFinishing());
        assertEquals("MIDI lyric loader: not a MIDI file", ShadowToast.getTextOfLatestToast());

        // No song with id 42 was ever added to the database in this test.
        player = Karaoke.player(new android.content.Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("songid", 42)).get();
        assertTrue(player.isFinishing());
        assertEquals("Song not found in the database", ShadowToast.getTextOfLatestToast());
    }
}
