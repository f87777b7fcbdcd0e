/*
 * Copies the song file, then the optional lyrics file, from a provider into app-private files, and
 * acts as the provider's Retriever callback. Before each retrieve, doInBackground sets m_dlTarget
 * and m_startTime so cbkUpdateProgress can name the file and measure its speed. Stopping the task
 * makes cbkIsStopped true, which ends the provider's copy. The first failure sets a false finished
 * status with a message and returns.
 */
package com.ralvavex.karplayer;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * CollectionRetriever downloads the music file (and optionally the lyrics
 * file) from a collection provider into local files, reporting the progress.
 */

public class CollectionRetriever extends ManagedProgressTask implements
		CollectionProvider.Retriever {
	
	private CollectionProvider m_provider = null;	
	private String m_musicUrl;
	private String m_musicFileName;
	private String m_lyricsUrl;
	private String m_lyricsFileName;
	/**
	 * Reset before each file, so the reported speed covers only the file being downloaded.
	 */
	private long m_startTime;
	private String m_dlTarget;
	
	public CollectionRetriever(
		CollectionProvider coll, 
		String musicUrl, String musicFile, 
		String lyricsUrl, String lyricsFile
		)
	{
		m_provider = coll;
		m_musicUrl = musicUrl;
		m_musicFileName = musicFile;
		m_lyricsUrl = lyricsUrl;
		m_lyricsFileName = lyricsFile;
	}

	@Override
	public boolean cbkIsStopped() {
		return !isStillRunning();
	}
	
	/**
	 * Example: 500 gives "500b", and 1536 gives "1.5Kb".
	 */
	private String units(int bytes) {
		return bytes < 1024 ? 
				String.format("%db", bytes) : 					        // bytes
				bytes < 1024*1024 ? 
				String.format("%.1fKb", bytes / 1024.0) :		// kbytes
				bytes < 1024*1024*1024 ? 
				String.format("%.1fMb", bytes/(1024.0*1024.0)) :// MB
				String.format("%.1fGb", bytes/(1024*1024*1024.0)); // GB
	}

	@Override
	public void cbkUpdateProgress(int total, int totalSize) {
		long time = System.nanoTime();
		long passedNs = (time - m_startTime);
		// Nanoseconds to seconds. Speed is the average since the file started; e.g. 3,000,000
		// bytes after 2 s is 1,500,000 per second, shown as "1.4Mb/sec".
		final double passed = (double)passedNs / 1000000000L;
		int speed = (int)(total / passed);
		
		final String descr; 
		
		// A size of zero or less means the size is unknown, so only the byte count and speed are
		// shown.
		if (totalSize > 0) {
			descr = "Downloading " + m_dlTarget + ": " + units(total) + " of " + units(totalSize) + ", " + units(speed) + "/sec";
			// Computed in double so total*100 cannot overflow an int on large files; 512000 of
			// 2048000 gives 25.
			int percent = (int)(total * 100.0 / totalSize);
			updateProgressPercentage(percent);
		} else {
			descr = "Downloading " + m_dlTarget + ": " + units(total) + ", " + units(speed) + "/sec";
		}

		updateProgressDescr(descr);
	}

	@Override
	protected void doInBackground() {
		
		updateProgressDescr("Connecting to the server");
		m_dlTarget = "song";
		
		try {
			FileOutputStream output = KaraokeApplication.getApp().openFileOutput(m_musicFileName, Context.MODE_PRIVATE);
			m_startTime = System.nanoTime();
			// On failure the stream is closed before returning, so the partly written file is not
			// left open.
			if (!m_provider.retrieve(m_musicUrl, output, this)) {
				Util.ErrorLog("Failed to retrieve the file " + m_musicUrl + 
					": " + m_provider.getErrorMsg());
				setFinishedStatus(false, "Failed to download the music file");
				output.close();
				return;
			}
			output.close();
			
			// The lyrics step runs only when a lyrics file name was given.
			if (m_lyricsFileName != null){
				m_dlTarget = "lyrics";
				output = KaraokeApplication.getApp().openFileOutput(m_lyricsFileName, Context.MODE_PRIVATE);
				m_startTime = System.nanoTime();
				if (!m_provider.retrieve(m_lyricsUrl, output, this)) {
					Util.ErrorLog("Failed to retrieve the file " + m_lyricsUrl + 
						": " + m_provider.getErrorMsg());
					setFinishedStatus(false, "Failed to download the lyrics file");
					output.close();
					return;
				}				
			output.close ();
			}
		} catch (FileNotFoundException e) {
			setFinishedStatus(false, "Failed to create a temp file");
			return;
		} catch (IOException e) {
			setFinishedStatus(false, "Failed to write a temp file");
			return;
		}
		
		// Reached only after every requested file has been written and closed.
		setFinishedStatus(true, null);
	}
}
