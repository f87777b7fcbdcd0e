/*
 * Checks the lyrics storage and the LRC, UltraStar, KOK and MIDI loaders. Each check writes a
 * small file into the cache directory "rules", loads it and compares the stored entries in a
 * compact text form. Error cases expect loading to throw with a given fragment in the message,
 * while input a loader does not recognise is expected to load as null. Timings come out in tenths
 * of a second here: 1.50 s in LRC is stored as 15, and 100 ms of MIDI ticks as 1.
 */
package com.ralvavex.karplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the lyrics loaders and their storage rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class LyricsLoadersTest {

    /**
     * Every file goes into the same "rules" directory, so a later call with the same name replaces
     * the earlier contents; loaders are given the absolute path.
     */
    private static String file(String name, byte[] data) throws Exception {
        return Karaoke.write(Karaoke.dir("rules"), name, data).getAbsolutePath();
    }

    private static String file(String name, String text) throws Exception {
        return file(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Entries as "time:text+length", a trailing "/" marking a line end. */
    private static List<String> entries(LyricsTextStorage storage) {
        // The text is trimmed, so surrounding spaces in the stored text don't affect the
        // comparison; "Hi" at 10 lasting 5 reads as "10:Hi+5".
        List<String> out = new ArrayList<>();
        for (LyricsTextStorage.LyricsTextEntry e : storage.lyrics)
            out.add(e.timing + ":" + e.text.trim() + "+" + e.length + (e.endofline ? "/" : ""));
        return out;
    }

    private static void assertFails(LyricsTextLoader loader, String name, String text, String message) throws Exception {
        try {
            loader.Load(file(name, text));
            // fail throws an AssertionError, which is not an Exception, so it passes the catch
            // below and a load that succeeds fails the test instead of passing as the expected
            // error.
            fail("loaded " + text);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void storageFillsAndTrimsLengthsAndMarksLineEnds() {
        LyricsTextStorage storage = new LyricsTextStorage();
        // "a" asks for 30 but "b" starts 20 later, so its length becomes 20; "b" gives no length
        // and takes the 30 up to the empty end-of-line entry at 150, which is not kept as an entry
        // but marks "b" as ending its line; "c" and "d" keep their 10, "d" having nothing after
        // it.
        storage.add("a", 100, LyricsTextStorage.AUTO_LENGTH, 30);
        storage.add("b", 120, LyricsTextStorage.AUTO_LENGTH);
        storage.add("", 150, LyricsTextStorage.END_OF_LINE | LyricsTextStorage.AUTO_LENGTH);
        storage.add("c", 200, 0, 10);
        storage.add("d", 250, LyricsTextStorage.AUTO_LENGTH, 10);
        assertEquals(Arrays.asList("100:a+20", "120:b+30/", "200:c+10", "250:d+10"), entries(storage));
    }

    @Test
    public void lrcWordTagsAndItsErrors() throws Exception {
        // The [ti:] tag becomes the title, not an entry; the inline <00:01.50> splits the line
        // into words at 10 and 15, "Hi" lasting the 5 between them and "there", last on its line,
        // getting 0 and the line end.
        LyricsTextStorage lrc = new LyricsTextLoader_LRC().Load(file("words.lrc", "[ti:Song]\n[00:01.00]Hi <00:01.50>there\n"));
        assertEquals("Song", lrc.songTitle);
        assertEquals(Arrays.asList("10:Hi+5", "15:there+0/"), entries(lrc));

        assertFails(new LyricsTextLoader_LRC(), "a.lrc", "Hello\n", "does not start from time");
        assertFails(new LyricsTextLoader_LRC(), "b.lrc", "[00:01.00]Hi\n[]x\n", "empty time");
        // Unlike [ti:], an [AR:] tag is read as a time, and its text fails number parsing.
        assertFails(new LyricsTextLoader_LRC(), "c.lrc", "[AR:Someone]\n[00:01.00]Hi\n", "NumberFormatException");
    }

    @Test
    public void ultraStarRelativeBreaksAndItsErrors() throws Exception {
        String song = "#BPM:300\n#RELATIVE:yes\n: 0 2 0 One\n- 4 20\n: 0 2 0 Two\nE\n";
        // The break "- 4 20" closes the first line and, under #RELATIVE, moves the beat origin on
        // by 20, so Two's beat 0 is stored at 10, which at 300 BPM makes a beat 0.05 s; One's
        // length of 2 runs up to the break at beat 4, and Two's 2 beats give 1.
        assertEquals(Arrays.asList("0:One+2/", "10:Two+1"), entries(new LyricsTextLoader_UStar().Load(file("rel.txt", song))));

        assertFails(new LyricsTextLoader_UStar(), "nobpm.txt", "#TITLE:x\n: 0 2 0 One\nE\n", "BPM is not defined");
        assertFails(new LyricsTextLoader_UStar(), "type.txt", "#BPM:300\nX 0 2 0 One\nE\n", "invalid type");
        // Text without UltraStar headers, even after a blank first line, is not an error but
        // yields null; the KOK loader does the same for this malformed line.
        assertNull(new LyricsTextLoader_UStar().Load(file("plain.txt", "just some text\n")));
        assertNull(new LyricsTextLoader_UStar().Load(file("blank.txt", "\njust some text\n")));
        assertNull(new LyricsTextLoader_KOK().Load(file("odd.kok", "Hel;1,0;lo\n")));
    }

    @Test
    public void lyricsAreFoundBesideTheMusicInPriorityOrder() throws Exception {
        String mp3 = file("both.mp3", "music");
        file("both.txt", "#BPM:1\n: 0 1 0 x\nE\n");
        // With only the .txt beside the MP3 the UltraStar icon is chosen; adding the .lrc switches
        // to the LRC icon, so LRC wins when both exist, and an MP3 with neither gives 0.
        assertEquals(R.drawable.fileicon_ustar, Lyrics.findLyricsIcon(mp3));
        file("both.lrc", "[00:01.00]x\n");
        assertEquals(R.drawable.fileicon_lrc, Lyrics.findLyricsIcon(mp3));
        assertEquals(0, Lyrics.findLyricsIcon(file("none.mp3", "music")));
        // Type detection ignores case in the extension, mapping ".MIDI" to KAR and ".KoK" to KOK.
        assertEquals(Lyrics.LYRIC_TYPE_KAR, Lyrics.findLyricsType("x/SONG.MIDI"));
        assertEquals(Lyrics.LYRIC_TYPE_KOK, Lyrics.findLyricsType("x/song.KoK"));
        // getParser is expected to give null for a zip named in capitals though it holds an MP3
        // and a CDG, for bytes that are not a zip, and for a zip with no CDG.
        assertNull(CompoundKaraokeFile.getParser(new File(file("SONG.ZIP", Karaoke.zip("a.mp3", "m", "a.cdg", "c")))));
        assertNull(CompoundKaraokeFile.getParser(new File(file("broken.zip", "not a zip"))));
        assertNull(CompoundKaraokeFile.getParser(new File(file("nocdg.zip", Karaoke.zip("a.mp3", "m")))));
    }

    private static LyricsTextStorage midi(byte[] data) throws Exception {
        File out = new File(Karaoke.dir("rules"), "out.mid");
        // The loader also takes an output stream, here out.mid in the same directory; only the
        // entries Load returns are checked.
        return new LyricsTextLoader_MIDI(new FileOutputStream(out)).Load(file("song.mid", data));
    }

    /** A format 0 file of one track with the given events, at the given division. */
    private static byte[] smf(int division, int... events) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header chunk: length 6, format 0, one track, then the division as two big-endian bytes.
        out.writeBytes(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, (byte) (division >> 8), (byte) division});
        // Only the low byte of the track length is written, so the events must total under 256
        // bytes; each value is written as one byte, so delta times must stay under 128 to be valid
        // single-byte quantities.
        out.writeBytes(new byte[]{'M', 'T', 'r', 'k', 0, 0, 0, (byte) events.length});
        for (int e : events)
            out.write(e);
        return out.toByteArray();
    }

    @Test
    public void midiLyricEventsSmpteTimingAndErrors() throws Exception {
        // 25 frames of 40 ticks: a tick is a millisecond; lyric events end lines with a CR
        LyricsTextStorage storage = midi(smf(0xE728,
                0, 0xFF, 0x05, 2, 'L', 'a',
                100, 0xFF, 0x05, 3, 'l', 'a', '\r',
                100, 0xFF, 0x05, 2, 'D', 'o',
                0, 0xFF, 0x2F, 0));
        // A division of 0xE728 is 25 frames a second of 40 ticks each, so lyric events 100 ticks
        // apart land at 0, 1 and 2 tenths; "La" lasts 1 up to the next, the CR after "la" marks
        // its line end, and "Do", the last, gets 0.
        assertEquals(Arrays.asList("0:La+1", "1:la+1/", "2:Do+0"), entries(storage));

        // A track whose only text is the 0x01 text event "@Tx", with no 0x05 lyric event, loads as
        // null.
        assertNull(midi(smf(96, 0, 0xFF, 0x01, 3, '@', 'T', 'x', 0, 0xFF, 0x2F, 0)));
        try {
            midi("RIFF not a midi file".getBytes(StandardCharsets.US_ASCII));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not a MIDI file"));
        }
        try {
            // After delta 0 comes 60 with no status byte before it, which the reader rejects.
            midi(smf(96, 0, 60, 100, 0, 0xFF, 0x2F, 0));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("data byte without a status"));
        }
    }
}
