/*
 * Base for lyrics loaders, where subclasses implement Load and readLyricsFile reads a whole file,
 * drops a leading UTF-8 byte-order mark, picks its encoding through LyricsTextEncoding and returns
 * the decoded text split into lines. It throws when no encoding fits.
 */
package com.ralvavex.karplayer;

import java.io.RandomAccessFile;

public abstract class LyricsTextLoader
{
	abstract public LyricsTextStorage Load(String lyricsFile) throws Exception;

	String [] readLyricsFile(String lyricsFile) throws Exception
	{
		RandomAccessFile stream;
		byte [] data;

		stream = new RandomAccessFile(lyricsFile, "r");
		data = new byte[(int)stream.length()];

		stream.read(data);
		stream.close();

		// EF BB BF at the start is the UTF-8 byte-order mark.
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			byte [] newdata;
			// utf8 bom detected
			newdata = new byte[data.length - 3];
			System.arraycopy(data, 3, newdata, 0, newdata.length);
			data = newdata;
		}

		LyricsTextEncoding decoder = new LyricsTextEncoding();
		decoder.guessEncoding(data);
		if (!decoder.IsEncodingDetected())
			throw new Exception("Lyrics text encoding was not detected, please set in Settings");

		// treat CR as a line break too, and drop empty lines
		return decoder.decode(data).replace('\r', '\n').split("\n+");
	}
}
