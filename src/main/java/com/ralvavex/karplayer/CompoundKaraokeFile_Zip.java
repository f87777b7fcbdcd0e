/*
 * Opens a ZIP archive holding an .mp3 entry and a .cdg entry, keeps both entries, and copies each
 * one to a caller's stream on request. open must have returned true before either extract method
 * runs. The lyrics come back as a LyricsCDG object after the .cdg bytes have been written out.
 */
package com.ralvavex.karplayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CompoundKaraokeFile_Zip extends CompoundKaraokeFile
{
    private ZipFile m_zipfile;
    private ZipEntry m_songFile = null;
    private ZipEntry m_cdgFile = null;
    
    public boolean open(File zipfile) throws IOException {
        m_zipfile = new ZipFile(zipfile);
        Enumeration<? extends ZipEntry> e = m_zipfile.entries();
        // Scanning stops once both are found; until then a later .mp3 or .cdg entry replaces an
        // earlier one.
        while(e.hasMoreElements())
        {
            try
            {
                ZipEntry entry = e.nextElement();
                if(entry.isDirectory()) continue;
                
                if(entry.getName().toLowerCase().endsWith(".mp3"))
                    m_songFile = entry;
                
                if(entry.getName().toLowerCase().endsWith(".cdg"))
                    m_cdgFile = entry;
                
                if(m_songFile != null && m_cdgFile != null)
                    break;
            }
            catch(java.lang.IllegalArgumentException ex)
            {
                // A malformed entry raises IllegalArgumentException, which is reported as an
                // IOException after the archive is closed.
                m_zipfile.close();
                throw new IOException("Corrupted ZIP file");
            }
        }

        // A zip without both files is not used, so it is closed here
        if (m_songFile == null || m_cdgFile == null)
            m_zipfile.close();
        return m_songFile != null && m_cdgFile != null;
    }

    @Override
    public void extractMusicFile(FileOutputStream output, String outfilename) throws IOException
    {
        extractFile(m_songFile, output);
    }

    @Override
    public Lyrics extractLyricsFile(FileOutputStream output, String outfilename) throws IOException
    {
        KaraokeApplication.sendAnalytics("LyricsLoader", "Loaded lyrics ZIP", "");
        
        extractFile(m_cdgFile, output);
        // The lyrics are extracted after the music, so the zip is no longer needed
        m_zipfile.close();
        return new LyricsCDG();
    }
    
    private void extractFile(ZipEntry ze, FileOutputStream dest) throws IOException
    {
        // Copies the entry in 8 KB chunks until read returns no more data, then closes both
        // streams, including the caller's dest.
        BufferedInputStream is = new BufferedInputStream(m_zipfile.getInputStream(ze));

        byte data[] = new byte[8192];
        
        int read;
        while ((read = is.read(data)) > 0)
        {
            dest.write(data, 0, read);
        }
        
        dest.close();
        is.close();
    }

    @Override
    public int getLyricsIcon()
    {
        return R.drawable.fileicon_zip;
    }
}
