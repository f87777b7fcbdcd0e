package com.ralvavex.karplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the tests share: song files they write, the player they start, and what it draws. */
final class Karaoke {
    static final int SONG_LENGTH = 60000;

    private Karaoke() {
    }

    /** Robolectric's media player plays any file as a song of SONG_LENGTH ms. */
    static void mediaPlayerKnowsEveryFile() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_LENGTH, 0));
    }

    static File dir(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static File write(File dir, String name, String text) throws IOException {
        return write(dir, name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes an MP3 with the given LRC beside it, and gives the MP3's path. */
    static String song(String lrc) throws IOException {
        File dir = dir("songs");
        write(dir, "song.lrc", lrc);
        return write(dir, "song.mp3", "music").getAbsolutePath();
    }

    /** A zip of name, data, name, data, ... */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object data = entries[i + 1];
                zip.write(data instanceof String ? ((String) data).getBytes(StandardCharsets.UTF_8) : (byte[]) data);
            }
        }
        return bytes.toByteArray();
    }

    static ActivityController<PlayerActivity> player(Intent intent) {
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    static ActivityController<PlayerActivity> play(String file) {
        return player(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("file", file));
    }

    static PlayerView view(PlayerActivity player) {
        return ReflectionHelpers.getField(player, "m_view");
    }

    /** The lyrics the player hands to its rendering thread. */
    static Lyrics lyrics(PlayerActivity player) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view(player), "m_thread"), "m_lyrics");
    }

    /** A surface whose every frame is drawn on the given canvas. */
    static SurfaceHolder surface(Canvas canvas) {
        return new SurfaceHolder() {
            public void addCallback(Callback callback) {
            }

            public void removeCallback(Callback callback) {
            }

            public boolean isCreating() {
                return false;
            }

            public void setType(int type) {
            }

            public void setFixedSize(int width, int height) {
            }

            public void setSizeFromLayout() {
            }

            public void setFormat(int format) {
            }

            public void setKeepScreenOn(boolean screenOn) {
            }

            public Canvas lockCanvas() {
                return canvas;
            }

            public Canvas lockCanvas(Rect dirty) {
                return canvas;
            }

            public void unlockCanvasAndPost(Canvas canvas) {
            }

            public Rect getSurfaceFrame() {
                return new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            }

            public Surface getSurface() {
                return null;
            }
        };
    }

    static Canvas canvas() {
        return new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
    }

    /**
     * Renders the lyrics at the given time and gives the lines drawn, top to bottom. Each
     * character is drawn five times, four times as outline and last in its colour; only that last
     * one counts.
     */
    static List<String> linesAt(Lyrics lyrics, int timems) {
        Canvas canvas = canvas();
        lyrics.UpdateAndRender(timems, canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        Map<Float, StringBuilder> lines = new LinkedHashMap<>();
        for (int i = 4; i < shadow.getTextHistoryCount(); i += 5) {
            ShadowCanvas.TextHistoryEvent ev = shadow.getDrawnTextEvent(i);
            lines.computeIfAbsent(ev.y, y -> new StringBuilder()).append(ev.text);
        }
        List<String> out = new ArrayList<>();
        for (StringBuilder line : lines.values())
            out.add(line.toString());
        return out;
    }

    /** Runs the main looper until the condition holds, for background work that posts back. */
    static void idleUntil(BooleanSupplier condition) {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("timed out", tries < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
