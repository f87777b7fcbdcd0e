package com.ralvavex.karplayer;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CD+G commands the CDG player rests on. */
@RunWith(RobolectricTestRunner.class)
public class LyricsCDGTest {

    /** A stream whose packet 3 is the given instruction and data, after PlayerFormatsTest's tile. */
    private static LyricsCDG play(int instruction, int... data) throws Exception {
        byte[] stream = PlayerFormatsTest.cdg();
        stream[3 * 24] = LyricsCDG.CDG_COMMAND;
        stream[3 * 24 + 1] = (byte) instruction;
        for (int i = 0; i < data.length; i++)
            stream[3 * 24 + 4 + i] = (byte) data[i];
        LyricsCDG cdg = new LyricsCDG();
        cdg.m_lyricsFile = Karaoke.write(Karaoke.dir("cdg"), "song.cdg", stream).getAbsolutePath();
        cdg.Load();
        cdg.Render(100, Karaoke.canvas());
        return cdg;
    }

    @Test
    public void xorTilesUndoThemselvesAndScrollsMoveTheScreen() throws Exception {
        int[] tile = new int[16];
        tile[1] = 1;
        tile[2] = 1;
        tile[3] = 1;
        for (int i = 4; i < 16; i++)
            tile[i] = 0x3F;
        LyricsCDG cdg = play(LyricsCDG.CDG_INST_TILE_BLOCK_XOR, tile);
        assertEquals(0, cdg.m_outScreen.getPixel(8, 14));

        // a preset scroll one tile right: the tile moves 6 pixels, the vacated column takes colour 1
        cdg = play(LyricsCDG.CDG_INST_SCROLL_PRESET, 1, 0x10, 0);
        assertEquals(0, Color.alpha(cdg.m_outScreen.getPixel(8, 14)));
        assertEquals(Color.RED, cdg.m_outScreen.getPixel(14, 14));
        assertEquals(Color.RED, cdg.m_outScreen.getPixel(2, 100));

        // a copy scroll one tile up wraps the top rows round to the bottom
        cdg = play(LyricsCDG.CDG_INST_SCROLL_COPY, 0, 0, 0x20);
        assertEquals(Color.RED, cdg.m_outScreen.getPixel(8, 2));
        assertEquals(0, Color.alpha(cdg.m_outScreen.getPixel(8, 14)));

        // one tile up with fine offsets of 2 across and 5 down: the picture is read 2 and 5
        // pixels on, wrapping round the bottom edge to the tile, now in rows 0 to 11
        cdg = play(LyricsCDG.CDG_INST_SCROLL_COPY, 0, 0x02, 0x25);
        assertEquals(Color.RED, cdg.m_outScreen.getPixel(6, 213));
    }
}
