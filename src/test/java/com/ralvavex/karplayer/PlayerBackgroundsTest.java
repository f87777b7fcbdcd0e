/*
 * Checks each background type the player offers, chosen by the backgroundType preference as C, S,
 * R, D or V. A test writes the preference, starts the player on the one-line LRC song from setUp,
 * takes the lyrics its rendering thread uses and renders them at 1000 ms onto a canvas that
 * records the fill and the drawn bitmap. Gallery images come from a content provider registered
 * under the media store authority, and missing images or video are expected to show as toasts.
 */
package com.ralvavex.karplayer;

import static com.ralvavex.karplayer.Karaoke.lyrics;
import static com.ralvavex.karplayer.Karaoke.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Job 11: every background type, rendered behind the lyrics. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBackgroundsTest {
    private String m_song;

    /** Keeps what the background fills or draws. */
    static class RecordingCanvas extends Canvas {
        /**
         * Last values passed to drawColor and to the Rect/RectF drawBitmap; they stay null when
         * nothing of that kind was drawn, and other drawBitmap overloads are not recorded.
         */
        Integer color;
        PorterDuff.Mode mode;
        Bitmap bitmap;

        RecordingCanvas() {
            super(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawColor(int color, PorterDuff.Mode mode) {
            // Super is not called, so the fill is only recorded, not painted.
            this.color = color;
            this.mode = mode;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            this.bitmap = bitmap;
        }
    }

    /** The gallery: one row for each image path it holds. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; tests reach the rows through the
         * class, and setUp clears them so no test sees another's images.
         */
        static final List<String> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI, projection or selection, gets one DATA column holding
            // each path in images, so an empty list gives an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String image : images)
                cursor.addRow(new Object[]{image});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Inserts, deletes and updates change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Every file plays as a 60-second song, and the song's MP3 and LRC are rewritten for each
        // test.
        Karaoke.mediaPlayerKnowsEveryFile();
        m_song = Karaoke.song("[00:01.00]Hello world\n");
        Gallery.images.clear();
    }

    static String image(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // Always 8x6 PNG content from the desktop ImageIO, whatever extension the name carries, so
        // "b.jpg" holds PNG bytes too.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getAbsolutePath();
    }

    private static void settings(String key, String value) {
        // commit writes before the player starts, so it reads the value when created.
        KaraokeApplication.getApp().getSharedPreferences(Preferences.Filename, 0).edit().putString(key, value).commit();
    }

    private RecordingCanvas render(Lyrics lyrics) {
        RecordingCanvas canvas = new RecordingCanvas();
        // 1000 ms is the LRC line's start time.
        lyrics.UpdateAndRender(1000, canvas);
        return canvas;
    }

    /** Plays the song on a surface until the player shows the background's warning. */
    private void assertWarns(String warning) {
        ActivityController<PlayerActivity> controller = play(m_song);
        // Handing the view a surface drawn onto a fresh canvas starts its rendering, and the
        // warning is posted back to the main looper, which idleUntil keeps running until the
        // latest toast reads the warning.
        Karaoke.view(controller.get()).surfaceCreated(Karaoke.surface(Karaoke.canvas()));
        Karaoke.idleUntil(() -> warning.equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().stop().destroy();
    }

    private static String drawnFile(RecordingCanvas canvas) {
        // Robolectric's shadow remembers the path a bitmap was decoded from, which names the image
        // file the background drew.
        return canvas.bitmap == null ? null : shadowOf(canvas.bitmap).getCreatedFromPath();
    }

    @Test
    public void colourFillsOpaque() {
        settings("backgroundType", "C");
        // The stored colour 0x000000FF has zero alpha, yet the fill is expected as opaque
        // Color.BLUE, 0xFF0000FF, in SRC mode, with no bitmap drawn.
        KaraokeApplication.getApp().getSharedPreferences(Preferences.Filename, 0).edit().putInt("lyricsTextBgColor", 0x000000FF).commit();
        RecordingCanvas canvas = render(lyrics(play(m_song).get()));
        assertEquals(Color.BLUE, (int) canvas.color);
        assertEquals(PorterDuff.Mode.SRC, canvas.mode);
        assertNull(canvas.bitmap);
    }

    @Test
    public void singleImage() throws Exception {
        settings("backgroundType", "S");
        String image = image(Karaoke.dir("pictures"), "one.png");
        settings("backgroundImageFile", image);
        assertEquals(image, drawnFile(render(lyrics(play(m_song).get()))));
    }

    @Test
    public void randomGalleryImage() throws Exception {
        settings("backgroundType", "R");
        // Registering Gallery under MediaStore.AUTHORITY routes the player's gallery query to it;
        // with no rows yet, the player warns.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        assertWarns("Image gallery is empty");

        Gallery.images.add(image(Karaoke.dir("gallery"), "a.png"));
        Gallery.images.add(image(Karaoke.dir("gallery"), "b.jpg"));
        // With two images, whichever is drawn must be one of them.
        assertTrue(Gallery.images.contains(drawnFile(render(lyrics(play(m_song).get())))));
    }

    @Test
    public void aDirectoryWithoutImagesWarns() throws Exception {
        settings("backgroundType", "D");
        File pictures = Karaoke.dir("pictures");
        Karaoke.write(pictures, "notes.txt", "not an image");
        // The directory holds only a text file, so no bitmap is drawn and the directory warning is
        // shown.
        KaraokeApplication.getPrefs().setBackgroundBitmapDirectory(pictures.getAbsolutePath());
        assertNull(render(lyrics(play(m_song).get())).bitmap);
        assertWarns("Background image directory contains no images");
    }

    @Test
    public void videoPlaysUnderTransparentLyrics() {
        settings("backgroundType", "V");
        PlayerActivity player = play(m_song).get();
        // Without a selected video the player finishes itself at once and says why in a toast.
        assertTrue(player.isFinishing());
        assertEquals("No background video selected", ShadowToast.getTextOfLatestToast());

        KaraokeApplication.getPrefs().setBackgroundVideo("/sdcard/video.mp4");
        player = play(m_song).get();
        // The video is the first child of the frame that is the last child of the content's root
        // layout.
        LinearLayout main = (LinearLayout) ((FrameLayout) player.findViewById(android.R.id.content)).getChildAt(0);
        FrameLayout frame = (FrameLayout) main.getChildAt(main.getChildCount() - 1);
        VideoView video = (VideoView) frame.getChildAt(0);
        assertEquals("/sdcard/video.mp4", shadowOf(video).getVideoPath());
        RecordingCanvas canvas = render(lyrics(player));
        // The lyrics clear each frame to transparent, colour 0 in CLEAR mode, so the video beneath
        // shows through.
        assertEquals(0, (int) canvas.color);
        assertEquals(PorterDuff.Mode.CLEAR, canvas.mode);
    }
}
