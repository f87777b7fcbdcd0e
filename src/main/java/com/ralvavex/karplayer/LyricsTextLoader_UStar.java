/*
 * Reads a lyrics file into a LyricsTextStorage from one of two text formats: a header-and-notes
 * format whose first line starts with '#' and whose last line starts with 'E', or a
 * one-line-per-syllable format of start time, end time and text. isValidFile and Load run the same
 * detection, with the Ultrastar check first, so a file reaches LoadDoblon only when it fails that
 * check. Both loaders store timings in tenths of a second.
 */
package com.ralvavex.karplayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads Ultrastar-compatible text file
 */
public class LyricsTextLoader_UStar extends LyricsTextLoader {
	/**
	 * Returns false rather than throwing when the file cannot be read, and also for an empty file.
	 */
	boolean isValidFile(String lyricsFile) {
		boolean valid = false;	
		
		String[] lines;
		try {
			lines = readLyricsFile(lyricsFile);
		}
		catch (Exception e) {
			return valid;
		}
		
		if (lines.length!=0) {
			if (isUltraStar(lines)) valid = true;
			else if (isDoblon(lines)) valid = true;
		}	

		return valid;
	}

	private boolean isUltraStar(String[] lines) {
		return lines[0].startsWith("#") && lines[lines.length - 1].startsWith("E");
	}

	private boolean isDoblon(String[] lines) {
		Pattern pattern = Pattern.compile("([0-9.]+) ([0-9.]+) (.+)");
		Matcher match = pattern.matcher(lines[0]);
		return match.matches();
	}

	private LyricsTextStorage LoadUltrastar(String[] lines) throws Exception {
	    int idx;
		float bpm = 0;
		int startoffsetms = 0;
		boolean relative = false;
		LyricsTextStorage storage = new LyricsTextStorage();

		// Reading headers
		for (idx = 0; idx < lines.length; idx++) {
			if (lines[idx].length() == 0) continue;
			// Header parsing stops at the first non-empty line that does not start with '#', and
			// idx then points at the first note line.
			if (lines[idx].charAt(0) != '#') break;
			int offset = lines[idx].indexOf(':');
			if (offset == -1) throw new Exception("UStar lyric loader: invalid line w/o semicolon: " + lines[idx]);

			// The key lies between '#' and the first ':'. The switch ignores unknown keys.
			String keystr = lines[idx].substring(1, offset).trim();
			String value = lines[idx].substring(offset + 1).trim();
			switch (keystr) {
				case "TITLE":
					storage.songTitle = value;
					break;

				case "ARTIST":
					storage.songArtist = value;
					break;

				case "BACKGROUND":
					storage.songBGimage = value;
					break;

				case "BPM":
					// A comma is accepted as the decimal separator, so "120,5" parses as 120.5.
					bpm = Float.parseFloat(value.replace(',', '.'));
					break;

				case "GAP":
					startoffsetms = Math.round(Float.parseFloat(value.replace(',', '.')));
					break;

				case "RELATIVE":
					if (value.charAt(0) == 'y' || value.charAt(0) == 'Y') relative = true;
					else relative = false;
					break;
			}
		}
		
		if (bpm == 0) throw new Exception("UStar lyric loader: BPM is not defined, file is invalid");
		if (idx == lines.length) throw new Exception("UStar lyric loader: no lyrics found besides the header");
		
		// Reading the notes
		double beatstep = (60.0 / bpm / 4.0);
		// beatstep is seconds per quarter beat, so BPM 300 gives 60/300/4 = 0.05 s.
		for ( ; idx < lines.length; idx++) {
			if (lines[idx].length() == 0) continue;
			if (lines[idx].charAt(0) == 'E') break;
			char type = lines[idx].charAt(0);
			String[] params = lines[idx].substring(1).trim().split(" ");
			if (params.length < 1) throw new Exception("UStar lyric loader: invalid line " + lines[idx]);
			
			if (type!='F' && type!=':' && type!='*' && type!='-') throw new Exception("UStar lyric loader: invalid type at line " + lines[idx]);
			// A ':' line with only one number is treated as a line break.
			if (type==':' && params.length==1) type = '-';
			if (type!='-' && params.length<3) throw new Exception("UStar lyric loader: invalid numbers at line " + lines[idx]);
			
			// Text preceded by an extra space splits into an empty parameter; keep the space with the text
			if (params.length > 4 && params[3].length() == 0) params[3] = " " + params[4];
			// The trim took a space that ends a word off the text; it goes back on
			if (params.length > 3 && lines[idx].endsWith(" ")) params[3] += " ";

			// Beats scale by 10*beatstep into tenths of a second, and GAP milliseconds are divided
			// by 100. Example: beat 20 at BPM 300 with GAP 1500 gives 20*10*0.05 = 10, plus 15,
			// for 25.
			int notestart_timing = (int)Math.round(Integer.parseInt(params[0]) * 10 * beatstep) + (startoffsetms / 100);

			if (type != '-') {
				int notelength = (int)Math.round(Integer.parseInt(params[1]) * 10 * beatstep);
				// params[2] becomes the pitch. A note without text stores a single space.
				if (params.length > 3) storage.add(params[3], notestart_timing, 0, notelength, Integer.parseInt(params[2]));
				else storage.add(" ", notestart_timing, 0, notelength, Integer.parseInt(params[2]));
			}
			else {
				// This blank end-of-line call adds no entry. It marks the previous syllable as
				// line end and stretches it to this time.
				storage.add("", notestart_timing, LyricsTextStorage.END_OF_LINE | LyricsTextStorage.AUTO_LENGTH);
				if (relative) {
					// In relative mode, the break's second number (in beats) is converted to
					// milliseconds and shifts every following note.
					startoffsetms += (int)(Integer.parseInt(params[1]) * beatstep * 1000);
				}
			}
		}
		
		return storage;
	}
	
	private int doblonToTime(String doblon) {
		int timing = 0;
		if (doblon.contains(":")) {
			String[] parts = doblon.split(":");
			timing = Integer.parseInt(parts[0]) * (60 * 10);		// minutes * 600
			doblon = parts[1];
		}
		// Example: "1:02.5" gives 1*600 + 25 = 625 tenths. Parts smaller than a tenth are
		// truncated.
		return timing + (int)(Float.parseFloat(doblon) * 10);
	}

	private LyricsTextStorage LoadDoblon(String[] lines) throws Exception {
		int start, end, timeLength, flags;
		LyricsTextStorage storage = new LyricsTextStorage();
		Pattern pattern = Pattern.compile("([0-9.:]+) ([0-9.:]+) (.*)");
		
		for (String line : lines) {
			if ((line.trim().length() == 0)) continue;

			Matcher match = pattern.matcher(line);
			// A single non-matching, non-blank line makes the whole load return null.
			if (!match.matches()) return null;
			start = doblonToTime(match.group(1));
			end = doblonToTime(match.group(2));
			String text = match.group(3).trim();

			flags = 0;
			// A trailing literal backslash-n ends a lyric line. A trailing '-' is dropped so the
			// syllable joins the next one without a space. Any other text gets a space appended.
			if (text.endsWith("\\n")) {
				text = text.substring(0, text.length() - 2);
				flags |= LyricsTextStorage.END_OF_LINE;
			}
			else if (!text.endsWith("-")) {
				text += " ";
			}
			else {
				text = text.substring(0, text.length() - 1);
			}
			timeLength = end - start;
			
			storage.add(text, start, flags, timeLength);
		}
		
		return storage;
	}

	@Override
	public LyricsTextStorage Load(String lyricsFile) throws Exception {
		LyricsTextStorage storage = null;
		// Unlike isValidFile, read errors propagate here. Returns null when the file is empty or
		// matches neither format.
		String[] lines = readLyricsFile(lyricsFile);

		if (lines.length!=0) {
			if (isUltraStar(lines)) storage = LoadUltrastar(lines);
			else if (isDoblon(lines)) storage = LoadDoblon(lines);
		}
		
		return storage;
	}
}
