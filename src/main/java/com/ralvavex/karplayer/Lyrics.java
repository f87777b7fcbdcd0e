package com.ralvavex.karplayer;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** 
 * Base class for all lyrics. Engines must implement the basic methods (load and render);
 * this class provides the interface for the lyrics loading, as well as controls the update 
 * of the time-dependent backgrounds.
 * 
 */

abstract public class Lyrics {
	/**
	 * These values are stored in LyricsType.type and serve as keys of both lookup maps.
	 */
	public final static int LYRIC_TYPE_NONE        = 0;
	public final static int LYRIC_TYPE_KAR         = 1;
	public final static int LYRIC_TYPE_CDG         = 2;
	public final static int LYRIC_TYPE_LRC         = 3;
	public final static int LYRIC_TYPE_USTAR       = 4;
	public final static int LYRIC_TYPE_ZIP         = 5;
	public final static int LYRIC_TYPE_KFN         = 6;
	public final static int LYRIC_TYPE_KOK         = 7;
	
    // Locates the lyrics file for a music file and determines its type and icon
    private static class LyricsType {
        public String file = null;
        public int type = LYRIC_TYPE_NONE;
        public int icon = 0;

        /**
         * Use the instance of this class to locate the lyrics file for the
         * particular music file or file name. The constructor of this class does
         * the actual search and fills the class members.
         *
         * @param musicFile  Music file or name of the music file
         */
        public LyricsType(String musicFile) {
            // MIDI and KAR files carry their own lyrics, so the music file itself is the lyrics
            // file.
            if (musicFile.toLowerCase().endsWith(".mid") ||
                musicFile.toLowerCase().endsWith(".midi") ||
                musicFile.toLowerCase().endsWith(".kar")) {

                type = LYRIC_TYPE_KAR;
                file = musicFile;
                icon = R.drawable.fileicon_midi;

            } else {

                // Strip the extension from the absolute path and probe each known lyrics extension in order
                String partfile = Util.removeExtension(new File(musicFile).getAbsolutePath());

                // Iteration follows the LinkedHashMap insertion order, so the first existing file
                // wins: LRC beats TXT, which beats CDG, ZIP, KFN and KOK. Only all-lower or
                // all-upper extensions are probed, so a name such as "song.Lrc" is not found on a
                // case-sensitive file system.
                for(Map.Entry<String,Integer> entry : m_fileExtensionMap.entrySet()) {
                    File lyrfile = new File(partfile + "." + entry.getKey());
                    if (lyrfile.exists()) {
                        type = entry.getValue();
                        file = lyrfile.getAbsolutePath();
                        // Every type in the extension map has an icon entry, so this lookup always
                        // finds a value.
                        icon = m_fileIconsMap.get(type);
                        break;
                    }
                }
            }
        }
    }
    
    protected String m_lyricsFile = null;
    protected int m_timeAdjustment = 0;
    protected boolean m_stopRendering = false;
    protected String m_warningMessage = null;
    protected Activity m_activity = null;
        
    private boolean m_backgroundInitialized = false;
    private Bitmap m_background = null;
    private Rect m_backgroundSrcRect = null;
    private RectF m_backgroundDstRect = null;    
    private int m_lastBackgroundUpdate = 0;
    private int m_backgroundUpdateFreq = 0;
    private int m_backgroundFillColor = 0;
    private PorterDuff.Mode m_backgroundFillMode = PorterDuff.Mode.CLEAR;
    
    // Maps the lyrics file extension to the concrete lyrics type; the order defines the search priority
    private final static Map<String,Integer> m_fileExtensionMap = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>() {{
        put("lrc", LYRIC_TYPE_LRC);
        put("LRC", LYRIC_TYPE_LRC);
        put("txt", LYRIC_TYPE_USTAR);
        put("TXT", LYRIC_TYPE_USTAR);
        put("cdg", LYRIC_TYPE_CDG);
        put("CDG", LYRIC_TYPE_CDG);
        put("zip", LYRIC_TYPE_ZIP);
        put("ZIP", LYRIC_TYPE_ZIP);
        put("kfn", LYRIC_TYPE_KFN);
        put("KFN", LYRIC_TYPE_KFN);
        put("kok", LYRIC_TYPE_KOK);
        put("KOK", LYRIC_TYPE_KOK);
    }});
    
    // Maps the lyrics type to the corresponding icon resource
    private final static Map<Integer,Integer> m_fileIconsMap = Collections.unmodifiableMap(new HashMap<Integer,Integer>() {{
        put(LYRIC_TYPE_KAR, R.drawable.fileicon_midi);
        put(LYRIC_TYPE_CDG, R.drawable.fileicon_cdg);
        put(LYRIC_TYPE_LRC, R.drawable.fileicon_lrc);
        put(LYRIC_TYPE_USTAR, R.drawable.fileicon_ustar);
        put(LYRIC_TYPE_ZIP, R.drawable.fileicon_zip);
        put(LYRIC_TYPE_KFN, R.drawable.fileicon_kfn);
        // KOK has no icon of its own and shares the UStar one.
        put(LYRIC_TYPE_KOK, R.drawable.fileicon_ustar);
    }});       

    public final void init(Activity activity) throws Exception {
        m_activity = activity;
        // The IOException handler must stay before the generic one because it is a subclass. Every
        // failure, including "no lyrics", is rethrown as a plain Exception carrying only the
        // message.
        try {
                if (!Load()) {
                        throw new Exception("This file has no Karaoke lyrics");
                }
        } catch (IOException e) {
                Util.ErrorLog("Cannot load lyrics: " + e.getMessage());
                throw new Exception(e.getMessage());
        } catch (Exception e) {
                e.printStackTrace();
                Util.ErrorLog("Cannot load lyrics: " + e.getMessage());
                throw new Exception(e.getMessage());
        }
    }
    
    /** Retrieves the next appropriate bitmap to use as the lyrics background, based on the current parameters. Scales the bitmap properly to provide a full-screen background. */
	private void initBackground(int canvas_width, int canvas_height)
	{
	    Preferences prefs = KaraokeApplication.getPrefs();
	    
	    // Re-read the lyrics adjustment, since it may be done in the meantime by user
	    m_timeAdjustment = prefs.getLyricsDelay();
	    
	    // Re-read the background settings
	    int type = prefs.getBackgroundType();
	    
	    // Clean up the previous background
	    if (m_background != null) {
	        // The old pixels are freed before the next decode, so the previous bitmap must not be
	        // drawn after this point.
	        m_background.recycle();
	        m_background = null;
	    }
	    
	    String bitmapFilePath = null;   // the next bitmap path
	    // If the single-image path is unset, no branch loads a bitmap and the fill mode below is
	    // used.
	    if (type == Preferences.BACKGROUND_SINGLE_IMG &&
	        prefs.getBackgroundBitmapPath() != null) {
	        
	        // Single image - just load the selected path, the update should not be done
	        bitmapFilePath = prefs.getBackgroundBitmapPath();
	        m_backgroundUpdateFreq = 0;	// Update is disabled
	        KaraokeApplication.sendAnalytics("Background", "Single image", "");
	        
	    } else if (type == Preferences.BACKGROUND_RANDOM_IMG_GALLERY) {
	        
            // Use the image gallery available from phone
	        String[] projection = { MediaStore.Images.Media.DATA };
	        Cursor cursor = m_activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
	        
	        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	        if (cursor.getCount() > 0) {
	            if (cursor.getCount() == 1) {
	                if (cursor.moveToFirst() && column_index != -1)
	                    bitmapFilePath = cursor.getString(column_index);
	            } else {
	                // The selected index is random	    
	                Random randomGenerator = new Random();
	                // nextInt needs a positive bound, which the count check above guarantees. The
	                // same holds for the directory list below.
	                int position = randomGenerator.nextInt(cursor.getCount());
	                
	                if (cursor.moveToPosition(position) && column_index != -1)
	                	bitmapFilePath = cursor.getString(column_index);	            	
	            }
	            
	            // Gallery is not empty so we use the bitmap update
	            m_backgroundUpdateFreq = prefs.getBackgroundUpdateFreq();
		    } else {
		    	// Report warning about the empty gallery
		    	m_warningMessage = "Image gallery is empty";
		    }
	        // Each reload queries again, so this cursor is closed here
	        cursor.close();
	        KaraokeApplication.sendAnalytics("Background", "Image gallery", "");
	        
	    } else if (type == Preferences.BACKGROUND_RANDOM_IMG_DIRECTORY) {
	    	
	    	// Use the image collection from the user-selected directory
	    	String bgdir = prefs.getBackgroundBitmapDirectory();
	    	if (bgdir != null) {
	    		File bitmapDir = new File(bgdir);
	    		List<String> entries = new ArrayList<String>();
	    		File[] files = bitmapDir.listFiles();
	    		if (files != null) {
		    		for(File file : files) {
		    			
		    			if (!file.isFile()) {
		    				continue;
		    			}
		    			
		    			String lowerfile = file.getName().toLowerCase();
		    			if (lowerfile.endsWith(".jpg") || lowerfile.endsWith(".png")) {
		    				entries.add(file.getAbsolutePath());
		    			}
		    		}
	    		}
	    		
	    		if (!entries.isEmpty()) {
                    // Selection index is random        
		            Random randomGenerator = new Random();
		            int position = randomGenerator.nextInt(entries.size());
		            bitmapFilePath = entries.get(position);
		            
		            // Collection is not empty so we use the bitmap update
		            m_backgroundUpdateFreq = prefs.getBackgroundUpdateFreq();	     	                    		            
	    		} else {
	    			m_warningMessage = "Background image directory contains no images";
	    		}
	    	} else {
	    		m_warningMessage = "Background image directory is not set";
	    	}
	    	KaraokeApplication.sendAnalytics("Background", "Image collection", "");
	    	
	    } else if (type == Preferences.BACKGROUND_COLOR) {
	        // Forcing the alpha byte to 0xFF makes the SRC fill fully opaque whatever alpha the
	        // preference holds.
	        m_backgroundFillColor = KaraokeApplication.getPrefs().getLyricTextBgColor() | 0xFF000000;
	        m_backgroundFillMode = PorterDuff.Mode.SRC;
	        KaraokeApplication.sendAnalytics("Background", "Single color", "");
	        
	    } else if (type == Preferences.BACKGROUND_VIDEO) {
	    	// This is a transparent colour. With the default CLEAR mode, the canvas is cleared
	    	// each frame instead of painted.
	    	m_backgroundFillColor = Color.argb(0, 0, 0, 0);
	    	KaraokeApplication.sendAnalytics("Background", "Single Video", "");
	    }	    
	    
	    // Load the bitmap and prepare the rectangles
	    if (bitmapFilePath != null) {
	       
	        // First just check the bitmap dimensions but do not allocate memory
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
	        // allocates no pixels. An unreadable file leaves them non-positive, so the sample size
	        // stays 1 and the failure is caught below.
	        opts.inJustDecodeBounds = true; 
	        BitmapFactory.decodeFile(bitmapFilePath, opts);
	        
	        // Calculate the proper inSampleSize to scale the bitmap to the required size
	        int inSampleSize = 1;
	        // The sample size scales by the dimension that is short on the canvas. On a 1280x720
	        // landscape canvas, a 4000x3000 image gives round(3000/720) = 4, so it decodes at
	        // about 1000x750. It is later stretched to the full canvas without keeping the aspect
	        // ratio.
	        if (opts.outHeight > canvas_height || opts.outWidth > canvas_width) {
	            if (canvas_width > canvas_height){
	                inSampleSize = Math.round((float)opts.outHeight / canvas_height);
	            } else {
	                inSampleSize = Math.round((float)opts.outWidth / canvas_width);
	            }
	        }
	        
	        // Actually load the bitmap
	        opts = new BitmapFactory.Options();
	        opts.inSampleSize = inSampleSize;
	        m_background = BitmapFactory.decodeFile(bitmapFilePath, opts);
	        // A failed decode disables periodic reloading, and rendering falls back to the fill
	        // colour.
	        if (m_background == null) {
	            Log.d("LyricsBackground", "Failed to load image from " + bitmapFilePath);
	            m_backgroundUpdateFreq = 0;
	            m_backgroundSrcRect = null;
	            
	        } else {
	            // bitmap loaded successfully. We will need the dimensions soon
	            m_backgroundSrcRect = new Rect(0, 0, m_background.getWidth(), m_background.getHeight());
                // Zero marks the timer as not started, so it restarts from the next frame's time.
                m_lastBackgroundUpdate = 0;	            	            
	        }
	        
	    } else {
	    	// Prepare for the fill mode
	        m_backgroundUpdateFreq = 0;
	        m_backgroundSrcRect = null;	    	
	    }	    
	}
    
    /** Updates the background when needed, draws it and renders the lyrics with the time adjustment applied */
    public void UpdateAndRender(int timems, Canvas c) {
        // Initialize or execute the timer action for background update
        if (!m_backgroundInitialized) {
            initBackground(c.getWidth(), c.getHeight());
            m_backgroundInitialized = true;
        } else if (m_backgroundUpdateFreq > 0) {

            // Initialize the timer start on the first update
            if (m_lastBackgroundUpdate == 0)
                m_lastBackgroundUpdate = timems;
            
            // Load the next bitmap on the expiration of the timer
            if ((timems - m_lastBackgroundUpdate) / 1000 > m_backgroundUpdateFreq) {
                initBackground(c.getWidth(), c.getHeight());
                m_lastBackgroundUpdate = timems;
            }
        }

        if (m_background != null) {
            // Draw background image
            c.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
            // The destination rectangle is built from the first canvas size and then reused for
            // every later frame.
            if (m_backgroundDstRect == null) {
            	m_backgroundDstRect = new RectF(0, 0, c.getWidth(), c.getHeight());
            }

            c.drawBitmap(m_background, m_backgroundSrcRect, m_backgroundDstRect, null);
        } else {
            // No background - use the single color
            c.drawColor(m_backgroundFillColor, m_backgroundFillMode);
        }
        
        // The clamp keeps a positive delay from passing a negative time to the engine.
        Render(Math.max(timems - m_timeAdjustment, 0), c);
    }
    
    public String warningMsg() {
        return m_warningMessage;
    }
    
    abstract public boolean Load()  throws Exception;    
    abstract public void Render(int timems, Canvas c);
    
    /**
     * This moves lyrics in 10 ms steps. A larger adjustment makes lyrics render for an earlier
     * time, so they appear later.
     */
    public final void adjIncrease() {
        m_timeAdjustment += 10;
    }
    
    public final void adjDecrease() {
        m_timeAdjustment -= 10;
    }

	/** Given the music file name, return the icon for the best available appropriate lyrics type. */
    static public int findLyricsIcon(String musicFile) {
        LyricsType ltype = new LyricsType(musicFile);
        return ltype.icon;
    }
    
    /** Given the name of the lyrics file, detect its type (mostly by extension) */
    static public int findLyricsType(String lyricsFile) {
        int type = LYRIC_TYPE_NONE;
            
        if (lyricsFile.toLowerCase().endsWith(".mid") ||
            lyricsFile.toLowerCase().endsWith(".midi") ||
            lyricsFile.toLowerCase().endsWith(".kar")) {
            
            type = LYRIC_TYPE_KAR;
            
        } else {
            // The extension is lowercased, so only the lowercase keys are ever hit and mixed case
            // is accepted here.
            String ext = Util.getExtension(lyricsFile).toLowerCase();        
            if (!m_fileExtensionMap.containsKey(ext)) 
                type = LYRIC_TYPE_NONE;
            else
                type = m_fileExtensionMap.get(ext);
        } 
        
        return type;
    }

    /** Retrieve the icon by the lyrics file type */
    static public int getIcon(int type) {
        // Zero means no icon, which is also the result for LYRIC_TYPE_NONE.
        if (!m_fileIconsMap.containsKey(type))
            return 0;
        else
            return m_fileIconsMap.get(type);
    }
    
    /**
     * This always creates MIDI text lyrics, whatever the file extension is.
     */
    static public Lyrics create (String lyricsFile, FileOutputStream output) {
        // Create the Lyrics object
	Lyrics lyr = new LyricsText(new LyricsTextLoader_MIDI(output));
	lyr.m_lyricsFile = lyricsFile;
	KaraokeApplication.sendAnalytics("LyricsLoader", "Loaded lyrics MID", "");
        return lyr;		
	}
	
	/** Given the music file name, determine and load the appropriate lyrics. */
    static public Lyrics create(String musicFile) {
        
        LyricsType ltype = new LyricsType(musicFile);
        String typetext = null;

        // Create the Lyrics object
        Lyrics lyr = null;
        // KAR, ZIP and KFN fall to the default branch and yield null here. MIDI lyrics are built
        // only by the overload that takes an output stream.
        switch (ltype.type) {            
            case LYRIC_TYPE_CDG:
                typetext = "CDG";
                lyr = new LyricsCDG();
                break;
                
            case LYRIC_TYPE_LRC:
                typetext = "LRC";
                lyr = new LyricsText(new LyricsTextLoader_LRC());
                break;
                
            case LYRIC_TYPE_USTAR:
                typetext = "TXT";
                lyr = new LyricsText(new LyricsTextLoader_UStar());
                break;
                
            case LYRIC_TYPE_KOK:
                typetext = "KOK";
                lyr = new LyricsText(new LyricsTextLoader_KOK());
                break;
                
            default:
                break;
        }
        
        // A null return means no supported lyrics file was found next to the music file.
        if (lyr == null) {
            // The lyrics are not found or are not in supported format            
            lyr = null;
            
        } else {
            // Remember the lyrics file name
            KaraokeApplication.sendAnalytics("LyricsLoader", "Loaded lyrics " + typetext, "");
            lyr.m_lyricsFile = ltype.file;                        
        }

        return lyr;        
    }    
}
