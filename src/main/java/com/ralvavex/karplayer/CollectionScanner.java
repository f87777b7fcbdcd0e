package com.ralvavex.karplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CollectionScanner enumerates all configured collections and fills the
 * database with the karaoke entries found in them.
 */

public class CollectionScanner extends ManagedProgressTask implements
		CollectionProvider.Enumerator {
	
	private static final int OPTION_ARTIST_DIR_TITLE_FILE = 0;
	private static final int OPTION_ARTIST_DASH_TITLE = 1;
	private static final int OPTION_ARTIST_DASH_CUSTOM = 2;
	
	private CollectionProvider m_provider = null;
	
	private HashMap<String, String> m_mapMusicFiles;
	private HashMap<String, String> m_mapLyricFiles;
	private HashMap<String, Integer> m_mapFileSizes;
	private int m_foundFiles;
	private int m_addedFiles;
	private boolean m_acceptZipFiles = true;
	private String m_collName;
	private int m_collectionId;
	private List <Database.KaraokeEntry> m_karaokesToAdd;

	private final String[] m_midiExtensions = new String[]{"kar", "mid", "midi", "kfn"};
	private final String[] m_musicExtensions = new String[]{"mp3", "ogg", "wav", "aac", "m4a"};
	private final String[] m_lyricsExtensions = new String[]{"lrc", "cdg", "txt"};
	
	private int m_metaTagging;
	private String m_customFileTemplate;
	
	private boolean hasExtension(String path, String[] extensions){
		boolean result=false;
		for (String exte : extensions){
			if (path.toLowerCase().endsWith("."+exte)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	@Override
	public boolean cbkIsStopped() {
		return !isStillRunning();
	}

	/**
	 * Music and lyrics are paired by their path without the extension. Whichever arrives first
	 * waits in its map until the partner shows up. Files that never get a partner are never added.
	 * Both kinds share one size map, keyed by the same stem.
	 */
	@Override
	public void cbkFoundFile(String file, long size) {
		m_foundFiles++;
		// The progress text is refreshed only every 20 files.
		if (m_foundFiles % 20 == 0) {
			updateProgressDescr("Scanning " + m_collName + ", added " + m_addedFiles);
		}
		
		// Strip the extension (supposedly '.mp3', '.lrc' or '.kar')
		String noExtension = Util.removeExtension(file);
		
		// Figure out which file it is (lyrics or music) and add the name to the 
		//  corresponding hashmap
		String music = null;
		String lyric = null;
		int musicSize = 0;
		int lyricSize = 0;
		// The checks run in order: music, lyrics, MIDI/KFN, then zip. The first match decides the
		// file's role.
		if (hasExtension(file, m_musicExtensions)) {
			// Found a music file (mp3), see if we've got lyrics for it
			if (!m_mapLyricFiles.containsKey(noExtension)) {
				m_mapMusicFiles.put(noExtension, file);
				m_mapFileSizes.put(noExtension, (int)size);
				return;
			}
			music = file;
			lyric = m_mapLyricFiles.get(noExtension);
			musicSize = (int)size;
			lyricSize = m_mapFileSizes.get(noExtension);
			m_mapFileSizes.remove(noExtension);
			m_mapLyricFiles.remove(noExtension);
		} else if (hasExtension(file, m_lyricsExtensions)) {
			// See if existing files contain music for these lyrics
			if (!m_mapMusicFiles.containsKey(noExtension)) {
				m_mapLyricFiles.put(noExtension, file);
				m_mapFileSizes.put(noExtension, (int)size);
				return;
			}
			music = m_mapMusicFiles.get(noExtension);
			lyric = file;
			musicSize = m_mapFileSizes.get(noExtension);
			lyricSize = (int)size;
			m_mapFileSizes.remove(noExtension);
			m_mapMusicFiles.remove(noExtension);
		} else if (hasExtension(file, m_midiExtensions)) {
			// MIDI file - add it directly 
			lyric = file;
			music = file;
			musicSize = (int)size;
		} else if (m_acceptZipFiles && file.toLowerCase(Locale.getDefault()).endsWith(".zip")) {
			lyric = file;
			music = file;
			musicSize = (int)size;
		} else {
			Util.DebugLog("cbFoundFile: " + file + " ignored");
			return;
		}

		// All right, we've got the pair, we can now add it to the current collection of lyrics
		m_addedFiles++;
		
		String artist = "Unknown";
		String title = "Unknown";
		String pattern = null;
		
		if (m_metaTagging == OPTION_ARTIST_DIR_TITLE_FILE) {
			// For example, ".../Artist/Title.mp3" gives artist "Artist" and title "Title".
			pattern = ".*/(.*)\\/(.*)\\..*";
		} else if (m_metaTagging == OPTION_ARTIST_DASH_TITLE) {
			// For example, ".../Artist - Title.kar" gives "Artist" and "Title". At least one space
			// is required on each side of the dash.
			pattern = ".*/(.*) +\\- +(.*)\\..*";
		} else if (m_metaTagging == OPTION_ARTIST_DASH_CUSTOM) {
			// A custom template must define at least two groups. Otherwise group(2) throws, and
			// the whole scan ends in the error path.
			pattern = m_customFileTemplate;
		}
		
		if (pattern != null) {
			Pattern pc = Pattern.compile(pattern); 
			// Repeated slashes are collapsed before matching so the patterns see single
			// separators.
			Matcher ma = pc.matcher(m_provider.normalizePath(file.replaceAll("/+", "/")));
			// When nothing matches, both fields stay "Unknown".
			if (ma.find()) {
				artist = ma.group(1);
				title = ma.group(2);
			}
		}
		
		Database.KaraokeEntry e = new Database.KaraokeEntry();
		e.artist = artist;
		e.title = title;
		e.musicFile = music;
		e.lyricsFile = lyric;
		e.collectionid = m_collectionId;
		e.musicsize = musicSize;
		e.lyricsize = lyricSize;
		e.adjustment = 0;
		e.played = 0;
		e.assignedid = 0;
		e.lyricstype = Lyrics.findLyricsType(m_provider.normalizePath(lyric.replaceAll("/+", "/")));
		
		m_karaokesToAdd.add(e);
		
		// Add it to the database - let's do it in 500 record batches to be a little more efficient 
		if (m_karaokesToAdd.size() >= 500) {
			KaraokeApplication.getDB().add(m_karaokesToAdd);
			m_karaokesToAdd.clear();
		}
	}

	@Override
	public void doInBackground() {

		// First thing's first - kill any old database contents
		
		int succeed = 0;
		int failed = 0;
		
		try {
			setFinishedStatus(false, "Error during the collection scan");
			
			// All old entries are removed before any collection is scanned. Any exception clears
			// the database again, so no partial scan remains.
			KaraokeApplication.getDB().clear();
			
			List<Database.CollectionEntry> params = KaraokeApplication.getDB().listCollections(); 
			
			for (Database.CollectionEntry param : params) {
				m_collectionId = param.id;
				m_collName = param.name; 
				m_acceptZipFiles = param.acceptZip;
				m_metaTagging = param.parseoption;
				m_customFileTemplate = param.parseregex;
				
				CollectionProvider provider = CollectionProvider.create(param); 
				if (provider == null) {
					failed++;  	
					continue;
				}
				
				if (!provider.isAccessible()) {
					failed++;
					continue;
				}
				
				m_provider = provider;
	
				// Fresh maps for each collection keep pairing from crossing collections. Leftover
				// unpaired files are dropped.
				m_mapMusicFiles = new HashMap<String, String>();
				m_mapLyricFiles = new HashMap<String, String>();
				m_mapFileSizes = new HashMap<String, Integer>();
				
				m_karaokesToAdd = new ArrayList<Database.KaraokeEntry>();
				
				// Start filling the database by files
				updateProgressDescr("Scanning the collection " + m_provider.getRootPath());
				int addedBefore = m_addedFiles;
				m_provider.enumerate(true, this);
	
				// A collection that added songs, in any batch, counts as scanned
				if (m_addedFiles > addedBefore)
					succeed++;
				// Add the last entries if any exist
				if (!m_karaokesToAdd.isEmpty()) {
					KaraokeApplication.getDB().add(m_karaokesToAdd);
					m_karaokesToAdd.clear();
				}
			}
		
			setFinishedStatus(true, null);
			
		} catch (Exception e) {
			KaraokeApplication.getDB().clear ();
			// Nothing stays scanned once the database is cleared
			succeed = 0;
			setFinishedStatus(false, "Error during the collection scan");
		} 
		
		// These counts override the status set above.
		if (succeed == 0)
			setFinishedStatus(false, "No collections were scanned");
		else if (failed > 0)
			setFinishedStatus(true, "Some collections were not scanned");
		
	}
}
