/*
 * Loads lyrics where each line is a run of text;time pairs, making one storage entry per pair with
 * its time in tenths of a second. It checks a file only by whether it reads into at least one
 * line.
 */
package com.ralvavex.karplayer;

public class LyricsTextLoader_KOK extends LyricsTextLoader
{
	// each line holds "text;time" pairs separated by ';', time in seconds
	boolean isValidFile(String lyricsFile)
	{
		boolean result = false;

		try {
			String [] lines = readLyricsFile(lyricsFile);
			if (lines.length != 0)
				result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	@Override
	public LyricsTextStorage Load(String lyricsFile) throws Exception
	{
		LyricsTextStorage storage = new LyricsTextStorage();
		String [] lines = readLyricsFile(lyricsFile);

		if (lines.length == 0) {
			storage = null;
		} else {
			for (String line : lines) {
				if (line.length() == 0)
					continue;
				String [] entries = line.split(";");
				// An odd field count makes the whole load return null.
				if (entries.length % 2 != 0)
					return null;
				for (int i = 0; i < entries.length / 2; i++) {
					String text = entries[i * 2];
					String timing = entries[i * 2 + 1].replace(",", ".");
					// For example, "1,5" becomes "1.5", and times 10 gives 15.
					int timevalue = (int)(Float.parseFloat(timing) * 10);
					int flags = LyricsTextStorage.AUTO_LENGTH;
					if (i == entries.length / 2 - 1) {
						// the last syllable also ends the line
						flags |= LyricsTextStorage.END_OF_LINE;
					}
					storage.add(text, timevalue, flags);
				}
			}
		}

		return storage;
	}
}
