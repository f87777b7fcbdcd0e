/*
 * Holds a parsed song: header strings plus an ordered list of timed syllables, each with pitch,
 * length and a line-end mark. Loaders call add in time order, and add may rewrite the previous
 * entry's length or line-end flag.
 */
package com.ralvavex.karplayer;

import java.util.Vector;

public class LyricsTextStorage {
	public class LyricsTextEntry {
		public String text;
		public int timing;
		public int pitch;
		public int length;
		public boolean endofline;
	}

	public static final int END_OF_LINE = 1;
	public static final int AUTO_LENGTH = 2;
	public Vector<LyricsTextEntry> lyrics  			= new Vector<>();

	public String songArtist 		= null;
	public String songTitle 		= null;
	public String songBGimage;
	public String warnings 			= null;

	// length = 0 - autodetect
	public void add(String text, int mstime, int flags, int length, int pitch) {
		if (text == null) text = "";
		// A blank end-of-line call adds no entry. It marks the previous entry as line end and,
		// with AUTO_LENGTH, stretches that entry to reach mstime.
		if ((flags & END_OF_LINE) != 0 && text.trim().length() == 0) {
			if (!lyrics.isEmpty()) {
				lyrics.lastElement().endofline = true;
				if ((flags & AUTO_LENGTH) != 0) lyrics.lastElement().length = mstime - lyrics.lastElement().timing;
			}
			return;
		}
		LyricsTextEntry entry = new LyricsTextEntry();
		entry.text = text;
		entry.timing = mstime;
		entry.length = length;
		entry.pitch = pitch;
		entry.endofline = (flags & END_OF_LINE) != 0;

		// With AUTO_LENGTH, the previous entry is cut so it ends no later than this one starts, or
		// is set when its length was 0. Example: timing 100 and length 30, with a new start at
		// 120, gives length 20.
		if (!lyrics.isEmpty() && (flags & AUTO_LENGTH) != 0) {
			if (lyrics.lastElement().length != 0) {
				if (lyrics.lastElement().length + lyrics.lastElement().timing > mstime) {
					lyrics.lastElement().length = mstime - lyrics.lastElement().timing;
				}
			}
			else {
				lyrics.lastElement().length = mstime - lyrics.lastElement().timing;
			}
		}

		lyrics.add(entry);
	}

	public void add(String text, int mstime, int flags, int length) { add(text, mstime, flags, length, 0); }

	public void add(String text, int mstime, int flags) { add(text, mstime, flags, 0, 0); }

	public void finish() {
		if (!lyrics.isEmpty()) {
			// Prepends an entry spanning time 0 up to the first syllable's timing, and forces the
			// last entry to end a line.
			LyricsTextEntry entry = new LyricsTextEntry();
			entry.text = "<<< Introduction >>>";
			entry.timing = 0;
			entry.length = lyrics.get(0).timing;
			entry.pitch = 0;
			entry.endofline = true;
			lyrics.insertElementAt(entry, 0);
			lyrics.lastElement().endofline = true;
		}
	}
}
