package com.ralvavex.karplayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the karaoke text of a Standard MIDI File (KAR or MID) and hands the file itself on to the
 * output stream, which the player then plays.
 */
public class LyricsTextLoader_MIDI extends LyricsTextLoader
{
	private static final int META_TEXT = 0x01;
	private static final int META_LYRIC = 0x05;
	private static final int META_TEMPO = 0x51;

	// Microseconds per quarter note until the first tempo change: 120 beats per minute
	private static final int DEFAULT_TEMPO = 500000;

	private FileOutputStream m_output;

	/**
	 * One meta event that matters for the lyrics, at its absolute tick.
	 */
	private class MidiEvent
	{
		long tick;
		byte [] data;
	}

	private byte [] m_data;
	private int m_pos;

	public LyricsTextLoader_MIDI(FileOutputStream output)
	{
		m_output = output;
	}

	private int readByte() throws IOException
	{
		if (m_pos >= m_data.length)
			throw new IOException("MIDI lyric loader: unexpected end of file");
		return m_data[m_pos++] & 0xFF;
	}

	private int readNumber(int bytes) throws IOException
	{
		int value = 0;
		for (int i = 0; i < bytes; i++)
			value = (value << 8) | readByte();
		return value;
	}

	// Variable-length quantity: seven bits a byte, the top bit set on all bytes but the last
	private int readVarLen() throws IOException
	{
		int value = 0;
		int b;
		do {
			b = readByte();
			value = (value << 7) | (b & 0x7F);
		} while ((b & 0x80) != 0);
		return value;
	}

	private byte [] readBytes(int length) throws IOException
	{
		if (length < 0 || m_pos + length > m_data.length)
			throw new IOException("MIDI lyric loader: unexpected end of file");
		byte [] out = new byte[length];
		System.arraycopy(m_data, m_pos, out, 0, length);
		m_pos += length;
		return out;
	}

	/**
	 * Reads one MTrk chunk ending at the given offset; tempo, text and lyric events are added to
	 * the lists, the others are skipped.
	 */
	private void readTrack(int end, List<MidiEvent> tempos, List<MidiEvent> texts, List<MidiEvent> lyrics) throws IOException
	{
		long tick = 0;
		int running = 0;

		while (m_pos < end) {
			tick += readVarLen();
			int status = readByte();

			if (status == 0xFF) {
				int type = readByte();
				MidiEvent ev = new MidiEvent();
				ev.tick = tick;
				ev.data = readBytes(readVarLen());
				if (type == META_TEMPO)
					tempos.add(ev);
				else if (type == META_TEXT)
					texts.add(ev);
				else if (type == META_LYRIC)
					lyrics.add(ev);
				else if (type == 0x2F)
					break;	// end of track
			} else if (status == 0xF0 || status == 0xF7) {
				// sysex
				readBytes(readVarLen());
			} else {
				// A data byte here repeats the last status (running status)
				if (status < 0x80) {
					if (running == 0)
						throw new IOException("MIDI lyric loader: data byte without a status");
					m_pos--;
					status = running;
				}
				running = status;
				int command = status & 0xF0;
				readBytes(command == 0xC0 || command == 0xD0 ? 1 : 2);
			}
		}
		m_pos = end;
	}

	@Override
	public LyricsTextStorage Load(String lyricsFile) throws Exception
	{
		RandomAccessFile stream = new RandomAccessFile(lyricsFile, "r");
		m_data = new byte[(int)stream.length()];
		stream.readFully(m_data);
		stream.close();

		// The file itself is the song to play
		m_output.write(m_data);
		m_output.close();

		m_pos = 0;
		if (m_data.length < 14 || !new String(readBytes(4), "ISO-8859-1").equals("MThd"))
			throw new Exception("MIDI lyric loader: not a MIDI file");
		int headerLength = readNumber(4);
		int headerEnd = m_pos + headerLength;
		readNumber(2);	// format: 0 and 1 are read alike, track by track
		int tracks = readNumber(2);
		int division = readNumber(2);
		m_pos = headerEnd;

		List<MidiEvent> tempos = new ArrayList<>();
		List<List<MidiEvent>> trackTexts = new ArrayList<>();
		List<List<MidiEvent>> trackLyrics = new ArrayList<>();

		for (int t = 0; t < tracks && m_pos + 8 <= m_data.length; ) {
			String id = new String(readBytes(4), "ISO-8859-1");
			int length = readNumber(4);
			int end = Math.min(m_pos + length, m_data.length);
			if (!id.equals("MTrk")) {
				// unknown chunks are skipped
				m_pos = end;
				continue;
			}
			List<MidiEvent> texts = new ArrayList<>();
			List<MidiEvent> lyrics = new ArrayList<>();
			readTrack(end, tempos, texts, lyrics);
			trackTexts.add(texts);
			trackLyrics.add(lyrics);
			t++;
		}

		// The karaoke text is in the track with the most text events that are not '@' headers;
		// lyric events are used only when no track has such text.
		List<MidiEvent> words = pickTrack(trackTexts, true);
		if (words == null)
			words = pickTrack(trackLyrics, false);
		if (words == null)
			return null;

		// Sorted by tick; a stable sort keeps tempo events of the same tick in file order
		tempos.sort((a, b) -> Long.compare(a.tick, b.tick));

		LyricsTextEncoding decoder = new LyricsTextEncoding();
		for (MidiEvent ev : words)
			decoder.guessEncoding(ev.data);
		if (!decoder.IsEncodingDetected())
			throw new Exception("Lyrics text encoding was not detected, please set in Settings");

		LyricsTextStorage storage = new LyricsTextStorage();
		for (MidiEvent ev : words) {
			String text = decoder.decode(ev.data);
			if (text == null)
				text = new String(ev.data, "ISO-8859-1");
			if (text.startsWith("@"))
				continue;
			int time = (int)Math.round(tickToMicros(ev.tick, division, tempos) / 100000.0);

			// '\' starts a paragraph and '/' a line: either ends the line before this syllable
			if (text.startsWith("\\") || text.startsWith("/")) {
				storage.add("", time, LyricsTextStorage.END_OF_LINE | LyricsTextStorage.AUTO_LENGTH);
				text = text.substring(1);
			}
			// A line break after the syllable, as lyric events give it, ends the line after it
			boolean endsLine = text.endsWith("\r") || text.endsWith("\n");
			text = text.replace("\r", "").replace("\n", "");
			if (text.length() > 0)
				storage.add(text, time, LyricsTextStorage.AUTO_LENGTH);
			if (endsLine)
				storage.add("", time, LyricsTextStorage.END_OF_LINE);
		}

		return storage.lyrics.isEmpty() ? null : storage;
	}

	private static List<MidiEvent> pickTrack(List<List<MidiEvent>> tracks, boolean skipHeaders)
	{
		List<MidiEvent> best = null;
		int bestCount = 0;
		for (List<MidiEvent> track : tracks) {
			int count = 0;
			for (MidiEvent ev : track) {
				if (!skipHeaders || ev.data.length == 0 || ev.data[0] != '@')
					count++;
			}
			if (count > bestCount) {
				best = track;
				bestCount = count;
			}
		}
		return best;
	}

	/**
	 * Converts an absolute tick to microseconds, through every tempo change before it. A negative
	 * division is SMPTE timing: frames per second in its high byte, ticks per frame in its low one.
	 */
	private static double tickToMicros(long tick, int division, List<MidiEvent> tempos)
	{
		if ((division & 0x8000) != 0) {
			int fps = -(byte)(division >> 8);
			int ticksPerFrame = division & 0xFF;
			return tick * 1000000.0 / (fps * ticksPerFrame);
		}

		double micros = 0;
		long lastTick = 0;
		int tempo = DEFAULT_TEMPO;
		for (MidiEvent ev : tempos) {
			if (ev.tick >= tick)
				break;
			if (ev.data.length < 3)
				continue;
			micros += (double)(ev.tick - lastTick) * tempo / division;
			lastTick = ev.tick;
			tempo = ((ev.data[0] & 0xFF) << 16) | ((ev.data[1] & 0xFF) << 8) | (ev.data[2] & 0xFF);
		}
		return micros + (double)(tick - lastTick) * tempo / division;
	}
}
