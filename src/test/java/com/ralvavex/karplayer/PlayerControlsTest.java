/*
 * Drives the player's touch controls on a two-line LRC song, on Robolectric's 320x470 screen. Taps
 * are sent as down and up pairs with real sleeps between them. The seek bar is drawn by calling
 * the rendering thread's drawSeekBar through reflection, which fills in the bar's bounds and alpha
 * on the view for the checks. Tests cover pause and resume, seeking by a tap on the bar, the bar
 * fading after a touch, the position kept across recreation, and the lyricsDelay preference.
 */
package com.ralvavex.karplayer;

import static com.ralvavex.karplayer.Karaoke.linesAt;
import static com.ralvavex.karplayer.Karaoke.lyrics;
import static com.ralvavex.karplayer.Karaoke.play;
import static com.ralvavex.karplayer.Karaoke.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/** Job 10: the player's taps, seek bar, saved position and lyrics delay. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    private String m_song;

    @Before
    public void setUp() throws Exception {
        Karaoke.mediaPlayerKnowsEveryFile();
        m_song = Karaoke.song("[00:01.00]Hello world\n[00:03.00]Second line\n");
    }

    /** Taps the laid-out player's window at the given point, the finger held down for 200 ms. */
    private static void tap(PlayerActivity player, float x, float y) throws InterruptedException {
        // taps closer than 150 ms to the previous one are ignored
        Thread.sleep(160);
        // Down and up share a down time; the up's event time is 200 ms later, matching the real
        // wait between them.
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(200);
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void tapTheMiddle(PlayerActivity player) throws InterruptedException {
        View window = player.getWindow().getDecorView();
        // The middle of the window is above the seek bar, which lies near the bottom, so this tap
        // toggles play and pause.
        tap(player, window.getWidth() / 2f, window.getHeight() / 2f);
    }

    /** Draws the seek bar as the rendering thread does on the view's surface, and gives its bounds. */
    private static Rect drawSeekBar(PlayerView view) {
        // The canvas takes the laid-out view's size so the bar's bounds are computed for the same
        // screen.
        Canvas canvas = new Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(view, "m_thread"), "drawSeekBar", ClassParameter.from(Canvas.class, canvas));
        return ReflectionHelpers.getField(view, "m_seekBarRect");
    }

    @Test
    public void aTapPausesAndResumesAndATapOnTheBarSeeks() throws Exception {
        PlayerActivity player = play(m_song).get();
        PlayerView view = view(player);
        assertTrue(view.m_musicPlayer.isPlaying());
        tapTheMiddle(player);
        assertFalse(view.m_musicPlayer.isPlaying());
        tapTheMiddle(player);
        assertTrue(view.m_musicPlayer.isPlaying());

        // on the 320x470 screen, below a banner of no height
        Rect bar = drawSeekBar(view);
        // 32 and 288 are a tenth in from each side of 320, and the bottom, 423, is nine tenths of
        // 470.
        assertEquals(new Rect(32, 423 - bar.height(), 288, 423), bar);
        // The first tap pauses; then a tap a quarter along the bar seeks to 15000 of the 60000 ms,
        // the seek arriving through the main looper, and playback stays paused.
        tapTheMiddle(player);
        tap(player, bar.left + bar.width() / 4, bar.centerY());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Karaoke.SONG_LENGTH / 4, view.m_musicPlayer.getCurrentPosition());
        assertFalse(view.m_musicPlayer.isPlaying());
    }

    /** The bar's alpha when drawn the given time after the last touch. */
    private static int alphaAfterTouch(PlayerView view, long ms) {
        // Backdating the last touch makes the next draw compute the bar's alpha as if that much
        // time had passed since it.
        ReflectionHelpers.setField(view, "m_lastTouchTime", System.currentTimeMillis() - ms);
        drawSeekBar(view);
        return ((NinePatchDrawable) ReflectionHelpers.getField(view, "m_seekBar")).getAlpha();
    }

    @Test
    public void theSeekBarShowsAfterATouchAndFadesOut() throws Exception {
        PlayerActivity player = play(m_song).get();
        PlayerView view = view(player);
        tapTheMiddle(player);
        // A second after a touch the bar is fully opaque; at 2.5 s it is about half, within 10 of
        // 128.
        assertEquals(255, alphaAfterTouch(view, 1000));
        assertEquals(128, alphaAfterTouch(view, 2500), 10);
    }

    @Test
    public void thePositionSurvivesRecreation() throws Exception {
        ActivityController<PlayerActivity> controller = play(m_song);
        PlayerView view = view(controller.get());
        tapTheMiddle(controller.get());
        Rect bar = drawSeekBar(view);
        // A tap at the middle of the bar seeks to 30000 ms.
        tap(controller.get(), bar.left + bar.width() / 2, bar.centerY());
        shadowOf(Looper.getMainLooper()).idle();
        // the rendering thread samples the position once it has a surface
        view.surfaceCreated(view.getHolder());
        Karaoke.idleUntil(() -> view.getLastMusicPosition() == Karaoke.SONG_LENGTH / 2);

        // After recreation the new player resumes within 100 ms of the saved 30000.
        controller.recreate();
        assertEquals(Karaoke.SONG_LENGTH / 2, view(controller.get()).m_musicPlayer.getCurrentPosition(), 100);
        controller.pause().stop().destroy();
    }

    @Test
    public void theLyricsDelayShiftsTheirTime() {
        KaraokeApplication.getApp().getSharedPreferences(Preferences.Filename, 0).edit().putInt("lyricsDelay", 2000).commit();
        Lyrics lyrics = lyrics(play(m_song).get());
        // With a 2000 ms delay, at 4000 ms the introduction marker still heads the screen above
        // both lines.
        assertEquals(Arrays.asList("<<< Introduction >>>", "Hello world", "Second line"), linesAt(lyrics, 4000));
    }
}
