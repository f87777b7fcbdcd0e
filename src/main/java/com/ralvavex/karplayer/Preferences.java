/*
 * Typed accessors over a single private SharedPreferences file named by Filename, used for
 * display, encoding, playback and file-browser settings. Each getter reads the store on every call
 * and falls back to a default when the key is missing. Several numeric settings are stored as
 * strings and parsed with Integer.parseInt, so a non-numeric stored value throws
 * NumberFormatException. The setters commit synchronously. getBackgroundType maps one-letter codes
 * to the BACKGROUND_ constants.
 */
package com.ralvavex.karplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;

public class Preferences {
    public static final String Filename="com.ralvavex.karplayer.settings";
    /**
     * Values returned by getBackgroundType; PlayerActivity compares against BACKGROUND_VIDEO to
     * decide whether to add a video view.
     */
    static final int BACKGROUND_COLOR = 1;
    static final int BACKGROUND_SINGLE_IMG = 2;
    static final int BACKGROUND_RANDOM_IMG_GALLERY = 3;
    static final int BACKGROUND_RANDOM_IMG_DIRECTORY = 4;
    static final int BACKGROUND_VIDEO = 5;
    /**
     * Codes for the "lyricsTextEffect" setting; its default of "3" equals TEXT_EFFECT_MOVE_RIGHT.
     */
    static final int TEXT_EFFECT_ROTATE = 1;
    static final int TEXT_EFFECT_MOVE_LEFT  = 2;
    static final int TEXT_EFFECT_MOVE_RIGHT = 3;
    private Context m_context;

    public Preferences(Context context) {
        m_context = context;
    }

    /**
     * Looked up on each call, with no cached instance.
     */
    private SharedPreferences prefs() {
        return m_context.getSharedPreferences(Filename, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor editor() {
        return m_context.getSharedPreferences(Filename, Context.MODE_PRIVATE).edit();
    }

    public int getBackgroundUpdateFreq() {
        return Integer.parseInt(prefs().getString("backgroundBitmapUpdateFreq", "0"));
    }

    public String getBackgroundBitmapPath() {
        return prefs().getString("backgroundImageFile", null);
    }

    public String getBackgroundBitmapDirectory() {
        return prefs().getString("backgroundBitmap", null);
    }

    public int getBackgroundType() {
        // "C", and any code not listed, maps to BACKGROUND_COLOR.
        String typeCode = prefs().getString("backgroundType", "C");
        switch (typeCode) {
            case "S":
                return BACKGROUND_SINGLE_IMG;
            case "R":
                return BACKGROUND_RANDOM_IMG_GALLERY;
            case "D":
                return BACKGROUND_RANDOM_IMG_DIRECTORY;
            case "V":
                return BACKGROUND_VIDEO;
            default:
                return BACKGROUND_COLOR;
        }
    }

    public int getLyricTextBgColor() {
        return prefs().getInt("lyricsTextBgColor", Color.BLACK);
    }
    public String getFirstTextEncoding() {
        return prefs().getString("firstTextEncoding", "UTF-8");
    }
    public String getSecondTextEncoding() {
        return prefs().getString("secondTextEncoding", null);
    }
    public String getLyricFontFamily() {
        return prefs().getString("lyricsFontFamily", "Droid");
    }
    public float getLyricFontSize() {
        // Stored as an integer string and widened to float, e.g. "32" gives 32.0.
        return Integer.parseInt(prefs().getString("lyricsFontSize", "32"));
    }
    public int getLyricSangColor() {
        return prefs().getInt("lyricsSangColor", Color.WHITE);
    }
    public int getLyricToSingColor() {
        return prefs().getInt("lyricsToSingColor", Color.GREEN);
    }
    public boolean isSeekingEnabled() {
        return prefs().getBoolean("seekEnabled", true);
    }
    public int getRenderFPS() {
        // PlayerView divides 1000 by this value to get its frame slot, e.g. 20 gives 50 ms.
        return Integer.parseInt(prefs().getString("renderFPS", "20"));
    }
    public int getTextEffect() {
        return Integer.parseInt(prefs().getString("lyricsTextEffect", "3"));
    }
    public boolean getSplashEnabled() {
        // The stored flag means disabled, so it is negated here; a missing key leaves the splash
        // enabled.
        return !prefs().getBoolean("splashDisabled", false);
    }
    public boolean getAutodetectTextEncoding() {
        return prefs().getBoolean("autodetectTextEncoding", true);
    }

    public String getLastCollectionArtist() {
        return prefs().getString("collectionLastArtist", null);
    }
    public void setLastCollectionArtist(String artist) {
        SharedPreferences.Editor ed = editor();
        ed.putString("collectionLastArtist", artist);
        ed.commit();
    }
    /**
     * Returns the saved path only while it still exists; otherwise it falls back to external
     * storage, and to the data directory if that is null.
     */
    public File getFileManagerLastPath() {
        String path = prefs().getString("fileManagerLastPath", null);
        File lastFile;
        if (path!=null) {
            lastFile = new File(path);
            if (lastFile.exists()) return lastFile;
        }
        File defaultDir = Environment.getExternalStorageDirectory();
        if (defaultDir==null) defaultDir = Environment.getDataDirectory();
        return defaultDir;
    }
    public void setFileManagerLastPath(File filepath) {
        SharedPreferences.Editor ed = editor();
        ed.putString("fileManagerLastPath", filepath.getAbsolutePath());
        ed.commit();
    }
    public void setBackgroundBitmapDirectory(String filepath) {
        SharedPreferences.Editor ed = editor();
        ed.putString("backgroundBitmap", filepath);
        ed.commit();
    }

    public int getLyricsDelay() {
        return prefs().getInt("lyricsDelay", 0);
    }
    /**
     * Choosing a new video resets its stored offset to 0, so the previous video's position is not
     * carried over.
     */
    public void setBackgroundVideo(String filepath) {
        SharedPreferences.Editor ed = editor();
        ed.putString("backgroundVideo", filepath);
        ed.putInt("backgroundVideoLastPos", 0);
        ed.commit();
    }
    /**
     * Written by PlayerView.onDestroy with the wrapped offset and read back when the video is next
     * prepared.
     */
    public void setBackgroundVideoLastPosition(int position) {
        SharedPreferences.Editor ed = editor();
        ed.putInt("backgroundVideoLastPos", position);
        ed.commit();
    }
    public int getBackgroundVideoLastPosition() {return prefs().getInt("backgroundVideoLastPos", 0);}
    public String getBackgroundVideo() {return prefs().getString("backgroundVideo", null);}
}
