/*
 * Base for karaoke files that pack music and lyrics into one container. getParser chooses a parser
 * by a case-sensitive .zip or .kfn suffix.
 */
package com.ralvavex.karplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

abstract public class CompoundKaraokeFile {
	
	public static CompoundKaraokeFile getParser(File file) {
		try {
			CompoundKaraokeFile cfile = null;
			if (file.getName ().endsWith (".zip"))
				cfile = new CompoundKaraokeFile_Zip ();
			else if (file.getName ().endsWith (".kfn"))
				cfile = new CompoundKaraokeFile_KFN ();
			
			// A parser is returned only if open succeeds; a false result or an IOException yields
			// null.
			if (cfile != null && cfile.open (file))
				return cfile;
		} catch (IOException e) {
		}
		
		return null;
	}
	
	public abstract boolean open (File file) throws IOException;
	public abstract void extractMusicFile (FileOutputStream dest, String outfilename) throws IOException;
	public abstract Lyrics extractLyricsFile(FileOutputStream dest, String outfilename) throws IOException;
	
	public abstract int getLyricsIcon ();
}
