/*
 * Opens a karaoke song either as a KFN container or, failing that, as a ZIP archive holding an MP3
 * and a song.ini, and keeps the parser that accepted it in m_parser. Music extraction copies the
 * chosen audio entry to a stream. Lyrics extraction reads the song.ini text, pairs its syllables
 * with its timing values and writes the result as LRC lines. The KFN parser reads a header of
 * tagged records, which may carry an AES key, then a file directory whose offsets it makes
 * absolute. open must have returned true before either extract method is called, since both use
 * m_parser and its entries.
 */
package com.ralvavex.karplayer;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CompoundKaraokeFile_KFN extends CompoundKaraokeFile
{
    /**
     * Set by open to the parser that accepted the file; null until open runs.
     */
    Parser m_parser;
    
    /**
     * Common shape of both container formats; open reports whether the file holds both a music
     * entry and a lyrics entry.
     */
    abstract class Parser
    {
        public abstract boolean open(File file) throws IOException;
        public abstract void extractMusicFile(FileOutputStream os, String outfilename) throws IOException;
        public abstract String extractLyrics() throws IOException;
    }

    public boolean open(File file)
    {
        try
        {
            // KFN is tried first; a file without the KFNB signature yields no entries, so this
            // open returns false and the ZIP parser gets its turn.
            m_parser = new Parser_KFN();
            if(m_parser.open(file))
                return true;
            
            m_parser = new Parser_ZIP();
            if(m_parser.open(file))
                return true;
        }
        catch(IOException ex)
        {
            // An IOException from either parser ends the attempt with false without trying the
            // other one, for example a KFN header length that runs past the end of the file.
            return false;
        }
        
        return false;
    }
    
    @Override
    public void extractMusicFile(FileOutputStream os, String outfilename) throws IOException
    {
        m_parser.extractMusicFile(os, outfilename);
    }

    @Override
    public Lyrics extractLyricsFile(FileOutputStream outputStream, String outfilename) throws IOException
    {
        // KFN
        String songini = m_parser.extractLyrics();
        
        // Line endings of any kind collapse to a single newline, which also drops empty lines.
        String lines[] = songini.replaceAll("[\r\n]+","\n").split("\n");
        List<String> texts = new ArrayList<String>();
        List<Integer> syncs = new ArrayList<Integer>();
        
        // Sync lines hold comma-separated times in hundredths of a second; every value is appended
        // to one list in file order, whatever the number after Sync.
        Pattern patternSync = Pattern.compile("^Sync[0-9]+=(.+)");
        Pattern patternText = Pattern.compile("^Text[0-9]+=(.*)");
        
        for(String l : lines)
        {
            Matcher match = patternSync.matcher(l);
            if(match.matches())
            {
                String sync = match.group(1);
                
                for(String s : sync.split(","))
                {
                    // A non-numeric value throws NumberFormatException out of this method.
                    syncs.add(Integer.parseInt(s));
                }
            }
            
            // Text lines are matched after trimming, while Sync lines are matched as they stand.
            match = patternText.matcher(l.trim());
            if(match.matches())
            {
                if(match.group(1).length() > 0)
                {
                    String group = match.group(1);
                    // Words are split on spaces and syllables on "/", and the last syllable of
                    // each word gets a trailing space; "Text1=he/llo world" adds "he", "llo ",
                    // "world " and then "\n".
                    for(String s : group.split(" "))
                    {
                        for(String ss : s.split("/"))
                            texts.add(ss);
                        
                        texts.set(texts.size()-1, texts.get(texts.size()-1)+" ");
                    }
                }
                
                // A newline marker closes each Text line, but never starts the list or follows
                // another marker, so a run of empty Text lines adds at most one break.
                if(!texts.isEmpty() && !texts.get(texts.size()-1).equals("\n"))
                {  
                    texts.add("\n");
                }
            }
        }
        
        String lrcoutput = "";
        int curr_sync = 0;
        // Each syllable takes the next sync value in order; once the syncs run out, the remaining
        // syllables are dropped, while newline markers are always kept.
        for(String text : texts)
        {
            if(text.equals("\n"))
            {
                lrcoutput += "\n";
            }
            else
            {
                if(curr_sync < syncs.size())
                {
                    int syncval = syncs.get(curr_sync++);
                    // Splits hundredths into minutes, seconds and hundredths: 12345 gives min 2,
                    // sec 3 and msec 45, formatted as [2:03.45].
                    int min = syncval/6000;
                    int sec = (syncval - min*6000)/100;
                    int msec = syncval - min*6000 - sec*100;
                    
                    // Angle and square brackets become parentheses so that syllable text cannot be
                    // read as an LRC tag.
                    text = text.replace('<', '(').replace('>', ')').replace('[', '(').replace(']', ')');
                    
                    lrcoutput += "["+String.format("%d:%02d.%02d", min, sec, msec)+"]"+text;
                }
            }
        }
        
        byte[] buffer = lrcoutput.getBytes("UTF8");
        outputStream.write(buffer);
        
        KaraokeApplication.sendAnalytics("LyricsLoader", "Loaded lyrics KFN", "");
        
        // The LRC text goes only to outputStream; the returned object is built from an LRC loader.
        return new LyricsText(new LyricsTextLoader_LRC());
    }

    /**
     * Reads the KFN container through a RandomAccessFile that stays open from open until
     * extractLyrics; each directory entry records where an embedded file lies and whether it is
     * encrypted.
     */
    class Parser_KFN extends Parser
    {
        /**
         * Values of an entry's type field; only the song text and music types are used here.
         */
        public static final int TYPE_SONGTEXT = 1;
        public static final int TYPE_MUSIC = 2;
        public static final int TYPE_IMAGE = 3;
        public static final int TYPE_FONT = 4;
        public static final int TYPE_VIDEO = 5;

        /**
         * One directory record: length_in is the stored byte count, length_out the count kept
         * after decryption, offset becomes absolute once list has run, and the lowest bit of flags
         * marks AES-encrypted data.
         */
        class Entry {
            public String filename;
            public int type;
            public int length_out;
            public int offset;
            public int length_in;
            public int flags;
        }
        
        private RandomAccessFile m_file = null;
        private Cipher m_decryptor = null;
        
        private Entry m_musicEntry = null;
        private Entry m_songiniEntry = null;
        
        public boolean open(File file) throws IOException
        {
            m_file = new RandomAccessFile(file.getAbsolutePath(), "r");
            List<Entry> entries = list();

            // The last song text entry wins, while the first music entry is kept.
            for(Entry e : entries)
            {
                if(e.type == TYPE_SONGTEXT)
                    m_songiniEntry = e;
                
                if(e.type == TYPE_MUSIC && m_musicEntry == null)
                    m_musicEntry = e;
            }
            
            // A file that is no KFN song is not used, so it is closed here
            if (m_musicEntry == null || m_songiniEntry == null)
                m_file.close();
            return m_musicEntry != null && m_songiniEntry != null;
        }
        
        @Override
        public void extractMusicFile(FileOutputStream os, String outfilename) throws IOException
        {
            extract(m_musicEntry, os);
        }

        @Override
        public String extractLyrics() throws IOException
        {
            // The lyrics are extracted after the music, so the file is no longer needed
            String songini = extractAsString(m_songiniEntry);
            m_file.close();
            return songini;
        }

        @SuppressLint("GetInstance")
        public List<Entry> list() throws IOException
        {
            long filesize = m_file.length();
            List<Entry> files = new ArrayList<Entry>();
            
            // Entries are read only after a four-byte KFNB signature; any other start returns an
            // empty list.
            String signature = new String(readBytes(4));
            
            if(!signature.equals("KFNB"))
            {
                return files;
            }
            
            // Each header record is a four-byte tag, a one-byte type and a little-endian dword;
            // for type 2 the dword is a payload length and the payload follows it, otherwise the
            // dword is the value itself. The loop ends after the ENDH record.
            do
            {
                signature = new String(readBytes(4));
                int type = readByte();
                int len_or_value = readDword();
                byte[] buf = null;
                
                switch(type)
                {
                    case 2: buf = readBytes(len_or_value); break;
                }
                
                // An FLID payload becomes the AES key; ECB without padding decrypts each 16-byte
                // block on its own, so doFinal accepts only data whose length is a multiple of 16.
                if(signature.equals("FLID") && buf != null)
                {
                    try
                    {
                        SecretKeySpec keyspec = new SecretKeySpec(buf, "AES");
                        m_decryptor = Cipher.getInstance("AES/ECB/NoPadding");
                        m_decryptor.init(Cipher.DECRYPT_MODE, keyspec);
                    }
                    catch (GeneralSecurityException e)
                    {
                        // A key that AES cannot use, such as one of an unsupported length,
                        // surfaces as an IOException.
                        throw new IOException("GeneralSecurityException: "+e.getMessage());
                    }
                }
                
            }
            while(!signature.equals("ENDH"));
           
            // The directory follows the header: a file count, then for each file a name length,
            // the UTF-8 name and five dwords.
            int numFiles = readDword();

            for(int i = 0; i < numFiles; i++)
            {
                Entry entry = new Entry();
                
                int filenameLen = readDword();
                byte[] filename = readBytes(filenameLen);
                
                entry.filename = Charset.forName("UTF-8").decode(ByteBuffer.wrap(filename)).toString();
                entry.type = readDword();
                entry.length_out = readDword();
                entry.offset = readDword();
                entry.length_in = readDword();
                entry.flags = readDword();
                
                // One negative or out-of-range entry rejects the whole directory, so open sees no
                // entries and returns false; the range check uses the offset as stored.
                if(entry.offset < 0 || entry.length_in < 0 || entry.length_out < 0
                        || (long)entry.offset + entry.length_in > filesize)
                {
                    return new ArrayList<Entry>();
                }
                
                files.add(entry);
            }
            
            // Stored offsets count from the end of the directory, where the file pointer now sits,
            // so that position is added to each.
            for(int i = 0; i < files.size(); i++)
            {
                Entry entry = files.get(i);
                entry.offset += m_file.getFilePointer();
            }
            
            return files;
        }
        
        public void extract(Entry e, FileOutputStream os) throws IOException
        {
            // Encrypted data cannot be read when the header carried no FLID key.
            if((e.flags&1) != 0 && m_decryptor == null)
                throw new IOException("Key is unknown");

            m_file.seek(e.offset);
            
            byte[] buffer = new byte[8192];
            // Copies in chunks of at most 8192 bytes and never reads past length_in.
            for(int i = 0; i < e.length_in; )
            {
                int bytesToRead = buffer.length;
                
                if(bytesToRead > e.length_in - i)
                    bytesToRead = e.length_in - i;
                
                int read = m_file.read(buffer, 0, bytesToRead);
                if(read <= 0)
                    throw new IOException("Unexpected end of file");
                i += read;
                
                if((e.flags&1) != 0)
                {
                    try
                    {
                        // The whole 8192-byte buffer is decrypted, and only the bytes of this
                        // chunk are written.
                        buffer = m_decryptor.doFinal(buffer);
                    }
                    catch (GeneralSecurityException ex)
                    {
                        throw new IOException("GeneralSecurityException: "+ex.getMessage());
                    }
                    
                    // Writing stops at length_out: with length_in 8208 and length_out 8200, the
                    // second chunk reads 16 bytes, i becomes 8208 and only 8 of them are written.
                    int writeLength = read;
                    if(i > e.length_out)
                        writeLength -= i - e.length_out;
                    
                    os.write(buffer, 0, writeLength);
                }
                else
                {
                    os.write(buffer, 0, read);
                }
            }
        }
        
        public String extractAsString(Entry e) throws IOException
        {
            if((e.flags&1) != 0 && m_decryptor == null)
                throw new IOException("Key is unknown");
            
            // Checked before allocating, since length_in sizes the buffer; length_out may not
            // exceed it because that many bytes are decoded from it.
            if(e.length_in < 0 || e.length_out < 0 || e.length_out > e.length_in
                    || (long)e.offset + e.length_in > m_file.length())
                throw new IOException("Invalid entry length");

            m_file.seek(e.offset);

            byte[] buffer = new byte[e.length_in];
            m_file.read(buffer, 0, e.length_in);
            
            try
            {
                if((e.flags&1) != 0)
                    buffer = m_decryptor.doFinal(buffer);
            }
            catch (GeneralSecurityException ex)
            {
                throw new IOException("GeneralSecurityException: "+ex.getMessage());
            }
            
            // Only the first length_out bytes are decoded; any bytes past that are dropped.
            return Charset.forName("UTF-8").decode(ByteBuffer.wrap(buffer, 0, e.length_out)).toString();
        }
        
        private int readByte() throws IOException
        {
            return m_file.read()&0xFF;
        }
        
        /**
         * Little-endian: the bytes 10 00 00 00 give 16.
         */
        private int readDword() throws IOException
        {
            int b1 = readByte();
            int b2 = readByte();
            int b3 = readByte();
            int b4 = readByte();

            return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
        }
        
        private byte[] readBytes(int length) throws IOException
        {
            // Rejects a length beyond the bytes left in the file before any array is allocated.
            if(length < 0 || length > m_file.length() - m_file.getFilePointer())
                throw new IOException("Invalid length");
            byte[] array = new byte[length];
            if(m_file.read(array) != length)
                throw new IOException();
            return array;
        }        
    }

    /**
     * Reads a ZIP archive holding an MP3 and a song.ini, the same text format that the KFN path
     * reads.
     */
    class Parser_ZIP extends Parser
    {
        private ZipFile m_zipfile;
        private ZipEntry m_songFile = null;
        private ZipEntry m_songIniFile = null;

        public boolean open(File file) throws IOException
        {
            
            m_zipfile = new ZipFile(file);
            Enumeration<? extends ZipEntry> e = m_zipfile.entries();
            // Scanning stops once both entries are found; until then a later .mp3 replaces an
            // earlier one.
            while(e.hasMoreElements())
            {
                try
                {
                    ZipEntry entry = e.nextElement();
                    if(entry.isDirectory()) continue;
                    
                    if(entry.getName().toLowerCase().endsWith(".mp3"))
                        m_songFile = entry;
                    
                    // Matched by full name, so only a song.ini at the archive root counts.
                    if(entry.getName().toLowerCase().equals("song.ini"))
                        m_songIniFile = entry;
                    
                    if(m_songFile != null && m_songIniFile != null)
                        break;
                }
                catch(java.lang.IllegalArgumentException ex)
                {
                    // An IllegalArgumentException while reading an entry, such as a malformed
                    // name, closes the archive and is reported as an IOException.
                    m_zipfile.close();
                    throw new IOException("Corrupted ZIP file");
                }
            }
    
            // A zip without both files is not used, so it is closed here
            if (m_songFile == null || m_songIniFile == null)
                m_zipfile.close();
            return m_songFile != null && m_songIniFile != null;
        }
        
        @Override
        public void extractMusicFile(FileOutputStream os, String outfilename) throws IOException
        {
            BufferedInputStream input = new BufferedInputStream(m_zipfile.getInputStream(m_songFile));

            byte data[] = new byte[8192];
            
            int read;
            while ((read = input.read(data)) > 0)
            {
                os.write(data, 0, read);
            }
            
            // Closes os as well as the entry stream, so the caller cannot write to os after this.
            os.close();
            input.close();
        }
        
        @Override
        public String extractLyrics() throws IOException
        {
            BufferedInputStream input = new BufferedInputStream(m_zipfile.getInputStream(m_songIniFile));
            
            byte[] buffer = new byte[(int)m_songIniFile.getSize()];
            int read = input.read(buffer);
            input.close();
            // The lyrics are extracted after the music, so the zip is no longer needed
            m_zipfile.close();
            
            // Decodes only the bytes that this single read returned; when it returned none, the
            // result is an empty string.
            if(read > 0)
            {
                return Charset.forName("UTF-8").decode(ByteBuffer.wrap(buffer, 0, read)).toString();
            }
            
            return "";
        }
    }

    @Override
    public int getLyricsIcon()
    {
        // Icon resource that stands for lyrics from this file type.
        return R.drawable.fileicon_kfn;
    }    
}
