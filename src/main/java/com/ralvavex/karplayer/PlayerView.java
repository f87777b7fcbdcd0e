/*
 * Lyrics view that plays the music with a MediaPlayer, draws the lyrics on its surface from a
 * separate rendering thread, and can drive a muted, looping background VideoView. The constructor
 * starts RenderingThread at once, but it waits on its lock until both a surface (surfaceCreated)
 * and lyrics (startKaraoke) are set. From then on it renders a frame at the current music position
 * at the configured frame rate. surfaceDestroyed pauses playback and clears the holder, and
 * surfaceCreated resumes only playback paused that way. Touches pause, resume or seek through a
 * fading seek bar. onDestroy stops everything and stores a new background video offset in
 * Preferences.
 */
package com.ralvavex.karplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.IOException;

public class PlayerView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

    /**
     * Owns frame rendering; the surface and lyrics it needs are set from other threads under the
     * inherited syncObject, and each setter wakes the loop.
     */
    class RenderingThread extends ManagedThread {
        private SurfaceHolder surfaceHolder = null;
        Lyrics m_lyrics = null;
        /**
         * Last warning toasted, so a given message is shown once rather than on every frame; a
         * different message is shown again.
         */
        private String m_shownWarning = null;

        void setSurfaceHolder(SurfaceHolder holder) {
            synchronized (syncObject) {
                surfaceHolder = holder;
                syncObject.notify();
            }
        }
        public void setLyrics(Lyrics lyrics) {
            synchronized (syncObject) {
                m_lyrics = lyrics;
                syncObject.notify();
            }
        }

        /**
         * Hidden until the first touch and again 3000 ms after the last one. The bar rectangle is
         * computed on the first draw: 80% of the width, centred, bottom at 90% of the height,
         * height 75% of the drawable's own height. For a 1000x600 canvas and a 40 px drawable that
         * gives Rect(100, 510, 900, 540).
         */
        private void drawSeekBar(Canvas c) {
            long touch_passed = System.currentTimeMillis() - m_lastTouchTime;
            if (touch_passed>SEEK_BAR_TIME_ON+SEEK_BAR_TIME_FADE || m_lastTouchTime==0) return;
            // Locked on m_seekBar because onTouchEvent reads m_seekBarRect on the UI thread.
            synchronized (m_seekBar) {
                if (m_seekBarRect == null) {
                    int screen_width = c.getWidth();
                    int bar_width = screen_width * 80 / 100;
                    int bar_height = m_seekBar.getIntrinsicHeight() * 75 / 100;
                    int bar_pos_x = (screen_width - bar_width) / 2;
                    int bar_pos_y = c.getHeight() * 90 / 100;
                    m_seekBarRect = new Rect(bar_pos_x, bar_pos_y - bar_height, bar_pos_x + bar_width, bar_pos_y);
                    m_seekBar.setBounds(m_seekBarRect);
                }
                int dot_x = m_seekBarRect.left;
                if (m_musicPlayer.getDuration()>0) {
                    // The dot's x is proportional to the playback progress, e.g. 60000 ms of
                    // 240000 ms on an 800 px bar starting at 100 gives 300.
                    dot_x = m_musicPlayer.getCurrentPosition() * m_seekBarRect.width() / m_musicPlayer.getDuration() + m_seekBarRect.left;
                }
                int dot_y = m_seekBarRect.top + m_seekBarRect.height()/2;
                m_seekDot.setBounds(dot_x, dot_y - m_seekDot.getIntrinsicHeight()/2, dot_x + m_seekDot.getIntrinsicWidth(), dot_y + m_seekDot.getIntrinsicHeight()/2);
            }

            // Fully opaque for 2000 ms, then fading linearly over 1000 ms; at 2500 ms the alpha is
            // 255 - 255*500/1000 = 128.
            int alpha = 255;
            if (touch_passed>SEEK_BAR_TIME_ON) {
                alpha = (int)(255 - 255 * (touch_passed - SEEK_BAR_TIME_ON) / SEEK_BAR_TIME_FADE);
            }
            m_seekBar.setAlpha(alpha);
            m_seekBar.draw(c);
            m_seekDot.setAlpha(alpha);
            m_seekDot.draw(c);
        }
        @Override
        public void run() {
            Util.DebugLog("Lyrics rendering started");
            long next_game_tick;
            // The frame rate is read once when the thread starts; the default of 20 fps gives a 50
            // ms frame slot.
            int fps = KaraokeApplication.getPrefs().getRenderFPS();
            int SKIP_TICKS = 1000 / fps;
            Canvas c;

            while (stillRunning()) {
                synchronized (syncObject) {
                    if (surfaceHolder == null || m_lyrics == null) {
                        // There is no surface to display at this point - waiting until it is created again
                        Util.DebugLog("Waiting for the surface and lyrics");
                        try {
                            syncObject.wait();
                        } catch (InterruptedException e) {
                        }
                        // After waking it loops back, so stillRunning is checked again before any
                        // drawing.
                        continue;
                    }
                    // Sampled once per frame; getLastMusicPosition and onDestroy's video offset
                    // both use this value.
                    m_lastMusicPosition = m_musicPlayer.getCurrentPosition();
                    c = null;
                    next_game_tick = System.currentTimeMillis();
                    try {
                        c = surfaceHolder.lockCanvas(null);
                        if (c != null) {
                            m_lyrics.UpdateAndRender(m_lastMusicPosition, c);
                            drawSeekBar(c);
                            // The background sets its warning on the first frame, after the
                            // activity has looked for one, so it is shown from here.
                            final String warning = m_lyrics.warningMsg();
                            if (warning != null && !warning.equals(m_shownWarning)) {
                                m_shownWarning = warning;
                                m_parent.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(m_parent, warning, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } finally {
                      // do this in a finally so that if an exception is thrown
                      // during the above, we don't leave the Surface in an
                      // inconsistent state
                      if (c != null) surfaceHolder.unlockCanvasAndPost(c);
                    }
                }
                // The thread sleeps only for what is left of the frame slot after drawing; if a
                // frame took longer, the next one starts at once. The lock is already released
                // here, so the setters are not held up by the sleep.
                next_game_tick += SKIP_TICKS;
                int sleep_time = (int)(next_game_tick - System.currentTimeMillis());
                if(sleep_time > 0) {
                    try {
                        sleep(sleep_time);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            Util.DebugLog("Rendering thread finished");
        }
    }

    /**
     * The seek bar stays fully visible for 2000 ms after a touch, then fades out over 1000 ms.
     */
    private static final long SEEK_BAR_TIME_ON   = 2000;
    private static final long SEEK_BAR_TIME_FADE = 1000;
    private static final long IGNORE_TOUCH_EVENTS = 150; // Ignore touch events that happen within 150 ms from the previous touch
    private final boolean KEEP_VIDEO_POSITION = true;
    /**
     * The owning activity, used to close it and to post toasts to the UI thread.
     */
    protected PlayerActivity m_parent;
    private RenderingThread m_thread = null;
    protected MediaPlayer m_musicPlayer = null;
    protected int m_lastMusicPosition = 0;
    private VideoView m_videoView = null;
    private int m_videoDuration = 0;
    protected String m_musicFile = null;
    protected boolean m_playerPaused = false; // TRUE if the player was suspended because the surface is going away
    protected boolean m_seekEnabled = false;  // TRUE if seek and pause actions are allowed by the screen touch event
    /**
     * Also serves as the lock guarding m_seekBarRect and the dot bounds between the rendering
     * thread and touch handling.
     */
    private final NinePatchDrawable m_seekBar;
    private NinePatchDrawable m_seekDot = null;
    /**
     * Null until the first drawSeekBar call, so touches cannot hit the bar before it has been
     * drawn.
     */
    private Rect m_seekBarRect = null;
    /**
     * 0 means no touch yet, which keeps the seek bar hidden.
     */
    private long m_lastTouchTime = 0;

    /**
     * The background video is muted, set to loop and started from the offset persisted by
     * onDestroy; its duration is kept so that offset can wrap.
     */
    private MediaPlayer.OnPreparedListener m_preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer m) {
            try {
                if (m.isPlaying()) {
                    m.stop();
                    m.release();
                    m = new MediaPlayer();
                }
                m_videoDuration = m.getDuration();
                m.setVolume(0f, 0f);
                m.setLooping(true);
                m.seekTo(KaraokeApplication.getPrefs().getBackgroundVideoLastPosition());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public PlayerView(Context context) {
        super(context);

        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        // The context must be a PlayerActivity, otherwise this cast throws.
        m_parent = (PlayerActivity) context;

        m_seekBar = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.seekbar);
        m_seekDot = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.dot);

        m_musicPlayer = new MediaPlayer();
        m_musicPlayer.setOnCompletionListener(this);

        m_lastTouchTime = 0;
        // Started now, but the thread idles until both a surface and lyrics have been set.
        m_thread = new RenderingThread();
        m_thread.start();
        m_seekEnabled = KaraokeApplication.getPrefs().isSeekingEnabled();
        setFocusable(true);
    }

    /**
     * The player is prepared synchronously and seeks only for a positive position. Lyrics are
     * handed to the thread after prepare succeeds, so rendering never samples an unprepared
     * player; on an IOException the activity closes.
     */
    public void startKaraoke(String musicFile, Lyrics lyrics, int position) {
        m_musicFile = musicFile;
        try {
            m_musicPlayer.setDataSource(m_musicFile);
            m_musicPlayer.prepare();
            if (position>0) m_musicPlayer.seekTo(position);
        }
        catch (IOException e) {
            Toast.makeText(getContext(), "Song cannot be loaded", Toast.LENGTH_LONG).show();
            m_parent.finish();
            return;
        }
        m_thread.setLyrics(lyrics);

        // Music and background video start together.
        start();
    }

    /**
     * Without a configured video it shows a message, closes the activity and returns null.
     * Otherwise this surface is placed above the video as a media overlay and made transparent, so
     * the video shows through behind the lyrics.
     */
    public VideoView createVideoBackgroundView(Context ctx) {
        if (KaraokeApplication.getPrefs().getBackgroundVideo()==null) {
            Toast.makeText(getContext(), "No background video selected", Toast.LENGTH_LONG).show();
            m_parent.finish();
            return null;
        }
        m_videoView = new VideoView(ctx);
        m_videoView.setOnPreparedListener(m_preparedListener);
        m_videoView.setVideoPath(KaraokeApplication.getPrefs().getBackgroundVideo());
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        return m_videoView;
    }

    // Callback invoked when the surface dimensions change.
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    // Called when the surface is created.
    public void surfaceCreated(SurfaceHolder holder) {
        // Reapplies transparency for a video background. Playback resumes only if surfaceDestroyed
        // paused it, so a pause made by the user stays paused.
        if (m_videoView != null) holder.setFormat(PixelFormat.TRANSPARENT);
        m_thread.setSurfaceHolder(holder);
        if (m_playerPaused) {
            start();
        }
        m_playerPaused = false;
    }

    // Called when the surface is destroyed to stop the renderer.
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder makes the thread wait instead of drawing on a destroyed surface; the
        // setter waits for the lock while a frame is being drawn.
        m_thread.setSurfaceHolder(null);
        if (m_musicPlayer.isPlaying()) {
            m_playerPaused = true;
            pause();
        }
    }

    public void onDestroy() {
        // The thread reads the player each frame, so it is stopped before the player is released.
        m_thread.stopThread();
        if (m_musicPlayer.isPlaying()) m_musicPlayer.stop();
        m_musicPlayer.release();
        if (m_videoView != null) {
            m_videoView.stopPlayback();
            if (m_videoDuration>0) {
                // The stored offset advances by the music played and wraps by the video length,
                // e.g. 50000 + 130000 with a 120000 ms video gives 60000.
                int new_video_pos = (KaraokeApplication.getPrefs().getBackgroundVideoLastPosition() + m_lastMusicPosition) % m_videoDuration;
                KaraokeApplication.getPrefs().setBackgroundVideoLastPosition(new_video_pos);
            }
        }
    }

    public void onCompletion(MediaPlayer mp) {
        // The activity closes when the song ends.
        m_parent.finish();
    }

    /**
     * Only reached when m_seekBarRect is set. The tap is turned into a whole percentage of the bar
     * width, e.g. x=500 on a bar from 100 to 900 gives 50%, which is 120000 ms of a 240000 ms
     * song.
     */
    private void seekClicked(int xcoord) {
        int seekpercentage = (xcoord - m_seekBarRect.left) * 100 / m_seekBarRect.width();
        int position = m_musicPlayer.getDuration() * seekpercentage / 100;
        m_musicPlayer.seekTo(position);
    }

    public void start() {
        m_musicPlayer.start();
        if (m_videoView!=null) m_videoView.start();
    }
    public void pause() {
        m_musicPlayer.pause();
        if (m_videoView!=null) {
            Util.DebugLog("m_videoView current position: " + m_videoView.getCurrentPosition());
            m_videoView.pause();
        }
    }

    public int getLastMusicPosition() {
        return m_lastMusicPosition;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only the finger going down acts, so a tap held longer than IGNORE_TOUCH_EVENTS ms does
        // not toggle again when it lifts. Touches closer together than that are dropped. Every
        // accepted touch also restarts the seek bar display timer.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        // Returning false leaves a touch that comes too soon after the previous one unhandled.
        if ((System.currentTimeMillis() - m_lastTouchTime) < IGNORE_TOUCH_EVENTS) return false;
        m_lastTouchTime = System.currentTimeMillis();
        synchronized (m_seekBar) {
            // The rectangle stays set after the bar fades, so taps on its area still count. With
            // seeking enabled a bar tap seeks and any other tap toggles play and pause; with
            // seeking disabled only a bar tap toggles.
            boolean inseekbar = (m_seekBarRect!=null && m_seekBarRect.contains((int)event.getX(), (int)event.getY()));
            if (m_seekEnabled) {
                if (inseekbar) seekClicked((int)event.getX());
                else {
                    if (m_musicPlayer.isPlaying()) pause();
                    else start();
                }
            }
            else if (inseekbar) {
                if (m_musicPlayer.isPlaying()) pause();
                else start();
            }
            return true;
        }
    }
}
