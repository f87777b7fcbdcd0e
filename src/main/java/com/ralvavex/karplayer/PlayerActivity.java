/*
 * Full-screen karaoke activity that resolves the song named in its launch intent, turns it into a
 * playable music file plus lyrics, and hands both to a PlayerView. onCreate builds the layout: an
 * optional ad banner on top, and below it a frame holding an optional background VideoView under
 * the PlayerView. It then restores the saved playback position and calls setPlayedSong. A plain
 * file or a local collection entry goes straight to startPlaying, while a remote collection entry
 * is first downloaded by a CollectionRetriever and played from managedTaskFinished. Temporary
 * files registered in m_createdTempFiles are deleted in onDestroy.
 */
package com.ralvavex.karplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends Activity implements ManagedProgressTask.Status {

    /**
     * Non-null only while a remote download runs; managedTaskFinished clears it, so onDestroy
     * stops only a download still in progress.
     */
    private CollectionRetriever m_retriever = null;
    /**
     * Absolute path in the app files directory that the download writes the music to;
     * managedTaskFinished plays this path.
     */
    private String m_remoteMusicFile;
    /**
     * Absolute paths of files written for this session, deleted in onDestroy; setPlayedSong and
     * startPlaying append to it.
     */
    protected List<String> m_createdTempFiles = null;

    private PlayerView m_view = null;
    private AdView m_adview = null;
    /**
     * Playback position in ms to resume from after recreation; 0 plays from the start, because
     * startKaraoke seeks only for a positive value.
     */
    private int m_startPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView runs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must exist before setPlayedSong, which may append paths to it straight away.
        m_createdTempFiles = new ArrayList<>();
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // The banner is added only when keyAppExist is false; otherwise m_adview stays null, which
        // the lifecycle methods check before using it.
        if (!KaraokeApplication.keyAppExist(this)) {
            m_adview = KaraokeApplication.createAdView(this);
            mainLayout.addView(m_adview);
        }
        FrameLayout karaokeFrame = new FrameLayout(this);
        karaokeFrame.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        m_view = new PlayerView(this);
        // The video view goes into the frame before the PlayerView, so it is drawn underneath.
        // createVideoBackgroundView returns null, and finishes the activity, when no video is
        // configured.
        if (KaraokeApplication.getPrefs().getBackgroundType()==Preferences.BACKGROUND_VIDEO) {
            VideoView videoview = m_view.createVideoBackgroundView(this);
            if (videoview != null) {
                FrameLayout.LayoutParams lpcenter = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                lpcenter.gravity = Gravity.CENTER;
                videoview.setLayoutParams(lpcenter);
                karaokeFrame.addView(videoview);
            }
        }
        karaokeFrame.addView(m_view);
        mainLayout.addView(karaokeFrame);
        setContentView(mainLayout);
        // Restores the position stored by onSaveInstanceState under the same key.
        if (savedInstanceState!=null && savedInstanceState.containsKey("lastPosition")) {
            m_startPosition = savedInstanceState.getInt("lastPosition");
        }
        setPlayedSong();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // This is the position sampled by the rendering thread on its last frame, so it can trail
        // the player by one frame.
        outState.putInt("lastPosition", m_view.getLastMusicPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_adview != null) m_adview.resume();
    }

    @Override
    public void onPause() {
        if (m_adview != null) m_adview.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A download still running is stopped first, so no file is written after the cleanup.
        if (m_retriever != null) m_retriever.stop();
        // Stops rendering and releases the media player before the files it may be reading are
        // deleted.
        m_view.onDestroy();
        if (m_adview != null) m_adview.destroy();
        if (!m_createdTempFiles.isEmpty()) {
            // Each recorded file is deleted and the result of delete is ignored, so a file that
            // was never written, such as a download that did not finish, is just skipped.
            for (String file: m_createdTempFiles) {
                File f = new File(file);
                f.delete();
            }
        }
        m_createdTempFiles.clear();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void startPlaying(String musicFile) {
        Lyrics lyrics = null;
        try {
            // getParser returns non-null for a compound karaoke file. The music is extracted to
            // temp.mp3 and the lyrics to temp.lyr in the app files directory, both are registered
            // for deletion, and musicFile is switched to the extracted music.
            CompoundKaraokeFile compound = CompoundKaraokeFile.getParser(new File(musicFile));
            if (compound != null) {
                try (FileOutputStream output = KaraokeApplication.getApp().openFileOutput("temp.mp3", Context.MODE_PRIVATE)) {
                    musicFile = KaraokeApplication.getApp().getFilesDir()+File.separator+"temp.mp3";
                    compound.extractMusicFile(output, musicFile);
                }
                m_createdTempFiles.add(musicFile);

                String lyricfile = KaraokeApplication.getApp().getFilesDir()+File.separator+"temp.lyr";
                try (FileOutputStream outlyr = new FileOutputStream(lyricfile)) {
                    lyrics = compound.extractLyricsFile(outlyr, lyricfile);
                    lyrics.m_lyricsFile = lyricfile;
                }
                m_createdTempFiles.add(lyricfile);
            } else if (musicFile.toLowerCase().endsWith(".kar") || musicFile.toLowerCase().endsWith(".mid")) {
                try {
                    String tempname = KaraokeApplication.getApp().getFilesDir()+File.separator+"temp.mid";
                    FileOutputStream output = KaraokeApplication.getApp().openFileOutput("temp.mid", Context.MODE_PRIVATE);
                    lyrics = Lyrics.create(musicFile, output);
                    musicFile = tempname;
                    m_createdTempFiles.add(tempname);
                }
                catch (IOException ex) {
                    Toast.makeText(this, "Cannot create a temporary file", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
            else lyrics = Lyrics.create(musicFile);
            if (lyrics==null) {
                Toast.makeText(this, "The lyrics cannot be found", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            lyrics.init(this);
        }
        catch (Exception e) {
            e.printStackTrace();
            // The message is shown only when the exception's string is longer than one character;
            // in every case the activity closes.
            if (e.toString().length()>1) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }
        // Reached only with non-null, initialised lyrics, because every failure path above has
        // returned.
        // The background's warning is set by the first frame, so the rendering thread shows it.
        m_view.startKaraoke(musicFile, lyrics, m_startPosition);
    }

    /**
     * The "songid" extra, a database id, takes precedence over the "file" extra, a path; with
     * neither, the activity finishes.
     */
    private void setPlayedSong() {
        // Reading the played file
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Util.ErrorLog("ERROR: PlayerActivity is initialized while Bundle.file is not set");
            finish();
        }
        else {
            String musicFile = null;
            if (extras.containsKey("songid")) {
                Database.SongFiles sf = KaraokeApplication.getDB().getSongFiles(extras.getInt("songid"));
                if (sf == null) {
                    Toast.makeText(this, "Song not found in the database", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Database.CollectionEntry ce = KaraokeApplication.getDB().getCollection(sf.collectionid);
                if (ce == null) {
                    Toast.makeText(this, "Song not found in the database", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                CollectionProvider provider = CollectionProvider.create(ce);
                // Remote files are saved under local names made from the song id and the remote
                // extension, e.g. id 42 with "x/y.kar" gives "42.kar". A separate lyric file is
                // fetched only when it is set and differs from the music file. musicFile stays
                // null, so playback waits for managedTaskFinished.
                if (!provider.isLocal()) {
                    String remoteMusicFile = Integer.toString(extras.getInt("songid")) + "." + Util.getExtension(sf.musicFile);
                    String remoteLyricFile = null;
                    if (sf.lyricFile != null && !sf.musicFile.equals(sf.lyricFile)) {
                        remoteLyricFile = Integer.toString(extras.getInt("songid")) + "." + Util.getExtension(sf.lyricFile);
                    }
                    m_remoteMusicFile = KaraokeApplication.getApp().getFilesDir() + File.separator + remoteMusicFile;
                    // Registered before the download starts, so onDestroy also removes a partly
                    // written file.
                    m_createdTempFiles.add(m_remoteMusicFile);
                    if (remoteLyricFile != null)
                        m_createdTempFiles.add(KaraokeApplication.getApp().getFilesDir() + File.separator + remoteLyricFile);
                    m_retriever = new CollectionRetriever(provider, sf.musicFile, remoteMusicFile, sf.lyricFile, remoteLyricFile);
                    m_retriever.startTask(this, "Retrieving", "", this);
                } else musicFile = sf.musicFile;
            } else if (!extras.containsKey("file")) {
                Util.ErrorLog("ERROR: PlayerActivity is initialized while Bundle.file is not set");
                finish();
                return;
            }
            else musicFile = extras.getString("file");

            // Null here means a remote download is pending, and playback starts from
            // managedTaskFinished instead.
            if (musicFile != null) startPlaying(musicFile);
        }
    }

    @Override
    public void managedTaskFinished(boolean success, String text) {
        m_retriever = null;
        if (!success) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            startPlaying(m_remoteMusicFile);
        }
    }
}
