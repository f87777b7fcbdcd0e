package com.ralvavex.karplayer;

import java.io.RandomAccessFile;
import java.util.Vector;

public class LyricsTextLoader_LRC extends LyricsTextLoader
{
	/**
	 * LRC format loader.
	 *
	 * Supports ID tags and multiple time stamp tags
	 */
	// Parser's state
	final static int PARSER_INIT = 1;
	final static int PARSER_IN_TIME = 2;
	final static int PARSER_IN_LYRICS = 3;
	
	/**
     * Checks whether the lyrics use multiple time tags in a row
     * @param lyricData the lyrics text
     * @return true if multiple time tags were found
	 */
	boolean checkMultiTime(String lyricData)
	{
	    // Returns true only if some '[' directly follows a ']' on the same line, as in
	    // "[00:10.00][01:20.00]text". A later '[' on a line not preceded by ']' returns false at
	    // once, even after an earlier stacked line.
	    boolean inTime = false;
	    boolean newLine = true;
	    
	    boolean maybeMultiTime = false;
	    
	    for(int i = 0; i < lyricData.length(); i++) {
	        char ch = lyricData.charAt(i);
	        
	        if(inTime) {
				// we are at time section of LRC format
				if(ch == ']') {
				    inTime = false;
				}
	        } else {
	            if(ch == '[') {
	                inTime = true;
	                if(newLine == true) {
	                    // first tag on the line
	                    newLine = false;
	                } else {
	                    // i is at least 1 here, because newLine is cleared only after an earlier
	                    // '['.
	                    if(lyricData.charAt(i - 1) != ']') {
	                        // Maybe wrong LRC
	                        return false;
	                    } else {
	                        maybeMultiTime = true;
	                    }
	                }
	            }
	            if(ch == '\n') {
	                newLine = true;
	            }
	        }
	    }
	    
	    return maybeMultiTime;
	}
	
	/**
	 * Normal parser for LRC file
	 * @param lyrics storage to fill
	 * @param lyricData the lyrics text
	 */
	void ParserNormal(LyricsTextStorage lyrics, String lyricData) throws Exception
	{		
		// Times are in tenths of a second. Text ending a line is added with END_OF_LINE and
		// AUTO_LENGTH; text ending at the next tag gets AUTO_LENGTH only.
		int state = PARSER_INIT;
		int start_offset = 0;		// start offset (1/10 s) for the song
		int state_offset = 0;		// current offset from the start of this state
		int lyric_time = -1;
		
		for(int offset = 0; offset < lyricData.length(); offset++) {
			char ch = lyricData.charAt(offset);
			
			// skip any \r
			if (ch == '\r')
				continue;
			
			if (state == PARSER_IN_LYRICS) {
				// A '<' also closes a segment, so inline "<mm:ss.xx>" word tags split a line into
				// separately timed pieces.
				if (ch == '\n' || ch == '[' || ch == '<') {
					if (lyric_time == -1)
						throw new Exception("LRC lyric loader: lyrics file has no time before lyrics");

					String text;
					if (offset > state_offset) {
						text = lyricData.substring(state_offset, offset);
					} else {
						// An empty segment becomes a single space so each time tag still produces
						// an entry.
						text = " ";
					}

					if (ch == '\n') {
						text = text + " ";
						lyrics.add(text, lyric_time, LyricsTextStorage.END_OF_LINE | LyricsTextStorage.AUTO_LENGTH);
						// PARSER_INIT sets a real start offset at the next '[' or '<'.
						state_offset = -1;
						state = PARSER_INIT;
					} else {
						lyrics.add(text, lyric_time, LyricsTextStorage.AUTO_LENGTH);
						state_offset = offset + 1;
						state = PARSER_IN_TIME;
					}
					lyric_time = -1;
				}
				// we are skipping all other characters inside lyrics
			} else if (state == PARSER_IN_TIME) {
				if (ch == ']' || ch == '>') {
					// in case we encounter ']' or '>', store the time and then start scanning for lyrics
					if (offset == state_offset) {
						throw new Exception("LRC lyric loader: empty time");
					}

					// now we have the time or the text inside [] which can be one of ID or time
					String timestr = lyricData.substring(state_offset, offset);
					// check if this is the time or ID
					int colon = timestr.indexOf(':');
					if(colon == -1) {
						throw new Exception("LRC lyric loader: lyrics file has no proper time field: " + timestr);
					}
					
					// Only a lowercase first letter marks an ID tag. "[AR:x]" falls through to
					// time parsing and throws NumberFormatException.
					if(timestr.charAt(0) >= 'a' && timestr.charAt(0) <= 'z') {
						// if timestr starts with a lower case char, then 
						// at this time we will treat this line as an ID tag
						String value = timestr.substring(colon + 1).trim();
						if(timestr.startsWith("ar:")) {
							lyrics.songArtist = value;
						} else if(timestr.startsWith("ti:")) {
							lyrics.songTitle = value;
						} else if(timestr.startsWith("offset:")) {
							// The offset tag is in milliseconds: "[offset:-500]" gives -5 tenths.
							// It applies only to times that come after the tag.
							start_offset = Integer.parseInt(value) / 100;
						}
						
						// other id tags are skipped
						state_offset = -1;
						state = PARSER_INIT;
						continue;
					}
					
					// we have parsed the time string and now can save lyrics
					String minutes = timestr.substring(0, colon);
					String [] times = timestr.substring(colon + 1).trim().split("\\.");
					// "[01:02.50]" gives 600 + 20 + 50/10 = 625 tenths. A third dot-separated
					// field is read as thousandths and divided by 100.
					lyric_time = Integer.parseInt(minutes) * 60 * 10;
					if (times.length == 0)
						throw new Exception("LRC lyric loader: lyrics file has no proper time field: " + timestr);
					lyric_time += Integer.parseInt(times[0]) * 10;
					if (times.length > 1)
						lyric_time += Integer.parseInt(times[1]) / 10;	// xx is in units of 1/100
					if (times.length > 2)
						lyric_time += Integer.parseInt(times[2]) / 100;	// xxx is in units of 1/1000
					
					lyric_time += start_offset;
					// A negative offset can push early times below zero; they are clamped to the
					// song start.
					if(lyric_time < 0) {
					    lyric_time = 0;
					}
					
					// now we are about to read the lyrics
					state_offset = offset + 1;
					state = PARSER_IN_LYRICS;
				}
			} else if (state == PARSER_INIT) {
				if (ch == ' ' || ch == '\t') {
					// in case we encounter space characters,
					// continue until we reach either the time or the lyrics
					continue;
				}
				// '<' opens a time just as '[' does, so a line may begin with a word tag.
				if (ch == '['|| ch == '<') {
					state_offset = offset + 1;
					state = PARSER_IN_TIME;
					lyric_time = -1;
				} else if (ch != '\n') {
					// if we encounter anything else than those listed above
					throw new Exception("LRC lyric loader: lyrics file does not start from time");
				}
			}
		}
	}
	
	// helper class
	class MtLyric
	{
	    /**
	     * One timed entry, collected so entries can be sorted before being added to storage.
	     */
	    int timing;
	    String text;
	    int flags;
	}
	
	/**
	 * MultiTime parser for LRC file
	 * @param lyrics storage to fill
	 * @param lyricData the lyrics text
	 */
	void ParserMultiTime(LyricsTextStorage lyrics, String lyricData) throws Exception
	{
	    // most code is the same as ParserNormal(), however, we need to process multiple time stamp
	    int state_offset = 0;
	    // lyric_time has one slot per stacked tag, with -1 meaning not yet set. time_num indexes
	    // the slot being filled.
	    int state = PARSER_INIT;
	    Vector<MtLyric> mtline = new Vector<>();
	    Vector<Integer> lyric_time = new Vector<>();
	    int start_offset = 0;
	    int time_num = 0;
	    
	    lyric_time.add(-1);
	    
	    for(int offset = 0; offset < lyricData.length(); offset++) {
			char ch = lyricData.charAt(offset);
			char nextCh;
			
			if(offset + 1 >= lyricData.length()) {
			    nextCh = 0;
			} else {
			    nextCh = lyricData.charAt(offset + 1);
			}
			
			// see comments in ParserNormal for more details
			
			// skip any \r
			if (ch == '\r') {
			    continue;
			}
			
			if (state == PARSER_IN_LYRICS) {
			    // Unlike ParserNormal, '<' does not end a segment here, so inline word tags stay
			    // in the text.
			    if (ch == '\n' || ch == '[') {
					if (lyric_time.get(0) == -1) {
						throw new Exception("LRC lyric loader: lyrics file has no time before lyrics");
					}
					
					String text;
					if (offset > state_offset) {
						text = lyricData.substring(state_offset, offset);
					} else {
						text = " ";
					}
					
					if (ch == '\n') {
						text = text + " ";
						// The text is copied once per stacked time: "[00:10.00][01:20.00]Hi" gives
						// entries at 100 and 800.
						for(int i = 0; i <= time_num; i++) {
    					    MtLyric line = new MtLyric();
    					    
    						line.text = text;
    						// Flags here are END_OF_LINE at line end and 0 mid-line, without the
    						// AUTO_LENGTH of ParserNormal.
    						line.flags = LyricsTextStorage.END_OF_LINE;
    						line.timing = lyric_time.get(i);
    						mtline.add(line);
						}
						
						state_offset = -1;
						state = PARSER_INIT;
					} else {
						for(int i = 0; i <= time_num; i++) {
    					    MtLyric line = new MtLyric();
    					    
    						line.text = text;
    						line.flags = 0;
    						line.timing = lyric_time.get(i);
    						mtline.add(line);
						}
						state_offset = offset + 1;
						state = PARSER_IN_TIME;
					}
					//Reset parser status
					time_num = 0;
					lyric_time.clear();
					lyric_time.add(-1);
				}
				// we are skipping all other characters inside lyrics
			} else if (state == PARSER_IN_TIME) {
			    if (ch == ']' || ch == '>') {
		        	// if we encounter ']' or '>', store the time and then start scanning for lyrics
					if (offset == state_offset) {
						throw new Exception("LRC lyric loader: empty time");
					}
					// now we have the time or the text inside [] which can be one of ID or time
					String timestr = lyricData.substring(state_offset, offset);
					// check if this is the time or ID
					int colon = timestr.indexOf(':');
					if(colon == -1) {
						throw new Exception("LRC lyric loader: lyrics file has no proper time field: " + timestr);
					}
					
					// if timestr starts with a lower case char, then 
					// at this time we will treat this line as an ID tag
					if(timestr.charAt(0) >= 'a' && timestr.charAt(0) <= 'z') {
						String value = timestr.substring(colon + 1).trim();
						if(timestr.startsWith("ar:")) {
							lyrics.songArtist = value;
						} else if(timestr.startsWith("ti:")) {
							lyrics.songTitle = value;
						} else if(timestr.startsWith("offset:")) {
							start_offset = Integer.parseInt(value) / 100;
						}

						state_offset = -1;
						state = PARSER_INIT;
						continue;
					}
					
					// we have parsed the time string and now can save lyrics
					String minutes = timestr.substring(0, colon);
					String [] times = timestr.substring(colon + 1).trim().split("\\.");
					int currenttiming = Integer.parseInt(minutes) * 60 * 10;
					if (times.length == 0)
						throw new Exception("LRC lyric loader: lyrics file has no proper time field: " + timestr);
					currenttiming += Integer.parseInt(times[0]) * 10;
					if (times.length > 1)
						currenttiming += Integer.parseInt(times[1]) / 10;
					if (times.length > 2)
						currenttiming += Integer.parseInt(times[2]) / 100;
					
					currenttiming += start_offset;
					if(currenttiming < 0) {
					    currenttiming = 0;
					}
					
					lyric_time.set(time_num, currenttiming);
					
					// We may meet multiple time here
					if(nextCh == '[') {
					    // if there is the next time, continue processing time
					    offset++;
					    state_offset = offset + 1;
					    state = PARSER_IN_TIME;
					
					    time_num++;
					    
					    lyric_time.add(-1);
					} else {
					    // now we are about to read the lyrics
					    state_offset = offset + 1;
					    state = PARSER_IN_LYRICS;
					}
				}
			} else if (state == PARSER_INIT) {
			    if (ch == ' ' || ch == '\t') {
		    	    // skip until we meet [
					continue;
				} else if (ch == '[' || ch == '<') {
					state_offset = offset + 1;
					state = PARSER_IN_TIME;
	    			time_num = 0;
	    			lyric_time.clear();
	    			lyric_time.add(-1);
				} else if (ch != '\n') {
					throw new Exception("LRC lyric loader: lyrics file does not start from time");
				}
			}		    
	    }
		
		// sort the lines by time
		int lyricsNum = mtline.size();
		// Exchange sort, quadratic in the entry count and not stable, so entries with equal times
		// may change their relative order.
		if (lyricsNum >= 2) {
    		for(int i = 0; i < lyricsNum - 1; i++) {
    		    for(int j = i + 1; j < lyricsNum; j++) {
    		        if(mtline.get(i).timing > mtline.get(j).timing) {
    		            MtLyric line = mtline.get(i);
    		            mtline.set(i, mtline.get(j));
    		            mtline.set(j, line);
    		        }
    		    }
    		}
		}
		
		for(int i = 0; i < lyricsNum; i++) {
		    MtLyric line = mtline.get(i);
	        lyrics.add(line.text, line.timing, line.flags);
		}
	}
	
	@Override
	public LyricsTextStorage Load(String lyricsFile) throws Exception
	{	
        // Reads the file here rather than through readLyricsFile because the parsers need the full
        // text with line breaks intact.
        RandomAccessFile stream;
        byte [] data;

        stream = new RandomAccessFile(lyricsFile, "r");
        data = new byte[(int)stream.length()];

        stream.read(data);
        stream.close();

        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
        // utf8 bom detected
        	byte [] newdata;
        
        	newdata = new byte[data.length - 3];
        	System.arraycopy(data, 3, newdata, 0, newdata.length);
        	data = newdata;
        }

        LyricsTextEncoding decoder = new LyricsTextEncoding();
        decoder.guessEncoding(data);
        if (!decoder.IsEncodingDetected())
        	throw new Exception("Lyrics text encoding was not detected, please set in Settings");

       	String lyricData = decoder.decode(data);
       	if (lyricData == null)
       		throw new Exception("Lyrics encoding was not detected");
       	// The parsers end a line at its line break, so the last line needs one too.
       	if (!lyricData.endsWith("\n"))
       		lyricData += "\n";

		LyricsTextStorage lyrics = new LyricsTextStorage();

		try {
			// Stacked time tags need the multi-time parser, which repeats each text once per tag
			// and sorts the result by time.
			if (checkMultiTime(lyricData) == true)
					ParserMultiTime(lyrics, lyricData);
			else
					ParserNormal(lyrics, lyricData);
		} catch (NumberFormatException ex) {
			// Number parse errors are rethrown as a plain Exception carrying the original message.
			throw new Exception(ex.toString());
		}

		return lyrics;
	}
}
