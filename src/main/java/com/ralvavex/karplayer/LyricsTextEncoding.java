/*
 * Picks a character set for lyrics bytes and then decodes them with it. Bytes are first collected
 * by guessEncoding. IsEncodingDetected then tries candidates in order: the detector's guess when
 * autodetection is enabled, UTF-8, the two charsets from settings, one chosen by the default
 * locale's language, then CP1252. It keeps the decoder of the first candidate that decodes all
 * collected bytes without error, and decode applies that decoder.
 */
package com.ralvavex.karplayer;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;

import org.mozilla.universalchardet.UniversalDetector;

public class LyricsTextEncoding
{
	private CharsetDecoder m_decoder = null;
	/**
	 * Holds all bytes given so far, since each later call appends to it.
	 */
	private byte [] m_guessData = null;

	public LyricsTextEncoding ()
	{
	}

	public void guessEncoding (byte [] data)
	{
		if (data == null || data.length == 0)
			return;

		if (m_guessData == null) {
			m_guessData = data;
		} else {
			byte[] newdata = new byte[m_guessData.length + data.length];
			System.arraycopy(m_guessData, 0, newdata, 0, m_guessData.length);
			System.arraycopy(data, 0, newdata, m_guessData.length, data.length);
			m_guessData = newdata;
		}
	}

	/**
	 * Relies on bytes already collected by guessEncoding, and returns false only when every
	 * candidate fails.
	 */
	public boolean IsEncodingDetected ()
	{
		if (KaraokeApplication.getPrefs().getAutodetectTextEncoding()) {
			UniversalDetector detector = new UniversalDetector(null);
			String encoding;

			detector.handleData(m_guessData, 0, m_guessData.length);
			detector.dataEnd();
			encoding = detector.getDetectedCharset();
			detector.reset();
			if (encoding != null) {
				// A MACCYRILLIC guess is tried as WINDOWS-1251 instead.
				if (encoding.equals("MACCYRILLIC")) {
					encoding = "WINDOWS-1251";
				}
				if (tryDecoding(encoding)) {
					Util.DebugLog("Autodetected text encoding: " + encoding);
					KaraokeApplication.sendAnalytics("Encoder detection succeed", encoding, "");
					return true;
				}
			} else {
				KaraokeApplication.sendAnalytics("Encoder detection failed", "", "");
			}
		}

		if (tryDecoding("UTF-8"))
			return true;

		if (tryDecoding(KaraokeApplication.getPrefs().getFirstTextEncoding()))
			return true;

		if (tryDecoding(KaraokeApplication.getPrefs().getSecondTextEncoding()))
			return true;

		// locale-specific fallback encodings
		String lang = Locale.getDefault().getISO3Language();
		// Only Bulgarian, Russian and Turkish defaults add a candidate here.
		switch (lang) {
			case "bul":
				if (tryDecoding("iso-8859-5"))
					return true;
				break;
			case "rus":
				if (tryDecoding("CP1251"))
					return true;
				break;
			case "tur":
				if (tryDecoding("CP1254"))
					return true;
				break;
		}

		if (tryDecoding("CP1252"))
			return true;

		return false;
	}

	/**
	 * Returns null when no decoder was chosen or when the bytes fail to decode with it.
	 */
	public String decode (byte [] array)
	{
		String s = null;
		try {
			if (m_decoder != null) {
				// The decoder is reused across calls, so it is reset first.
				m_decoder.reset();
				CharBuffer cb = m_decoder.decode(ByteBuffer.wrap(array));
				s = cb.toString();
				// A byte-order mark, as UTF-16 text starts with, is not part of the text.
				if (s.startsWith("\uFEFF"))
					s = s.substring(1);
			}
		} catch (CharacterCodingException e) {
		}

		return s;
	}

	private boolean tryDecoding(String charset)
	{
		boolean ok = false;
		if (charset != null) {
			try {
				// A new decoder reports malformed or unmappable input as a
				// CharacterCodingException, so any such byte rejects this charset, and m_decoder
				// changes only on success.
				CharsetDecoder cd = Charset.forName(charset).newDecoder();
				cd.reset();
				cd.decode(ByteBuffer.wrap(m_guessData));
				ok = true;
				m_decoder = cd;
			} catch (CharacterCodingException e) {
			} catch (UnsupportedCharsetException ex) {
				ex.printStackTrace();
			}
		}
		return ok;
	}
}
