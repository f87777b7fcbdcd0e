/*
 * Static helpers that split file extensions off paths, copy streams and files, and write log lines
 * under one fixed tag.
 */
package com.ralvavex.karplayer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

    // Example: from "xxxxxx/yyyyyy/zzzzzz.mp3" we will have "xxxxxx/yyyyyy/zzzzzz" or "mp3".


    static String removeExtension(String in) {
        // A dot counts only if it comes after the last separator and is not the first character of
        // a path without separators. So "a/b.c/d" and ".hidden" stay unchanged, while
        // "dir/.hidden" becomes "dir/".
        int p = in.lastIndexOf(".");
        if (p>=0) {
            int d = in.lastIndexOf(File.separator);
            if ((d>=0)||(p!=0)) {
                if ((d<0)||(d<=p))
                    in = in.substring(0, p);
            }
        }
        return in;
    }

    static String getExtension(String in) {
        String s;
        // The same dot rules as removeExtension apply: "x.mp3" gives "mp3", "a/b.c/d" and
        // ".hidden" give "", and "dir/.hidden" gives "hidden".
        int p = in.lastIndexOf(".");
        if (p<0) {
            s = "";
        } else {
            int d = in.lastIndexOf(File.separator);
            if ((d<0) && (p==0))
                s = "";
            else if ((d>=0) && (d>p))
                s = "";
            else
                s = in.substring(p + 1);
        }
        return s;
    }

    // Copies full regular file
    public static void copyFile(String srcname, String dstname) throws IOException {
        try (FileInputStream input = new FileInputStream(srcname)) {
            // The output stream needs no try block of its own because copyStream closes it.
            copyStream(input, new FileOutputStream(dstname));
        }
    }

    /**
     * Copies in 8 KB chunks until read returns 0 or -1, then closes both streams, also when the
     * copy fails.
     */
    public static void copyStream(InputStream src, OutputStream dest) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        try {
            while ((bytesRead=src.read(buffer)) > 0) {
                dest.write(buffer, 0, bytesRead);
            }
        } finally {
            src.close();
            dest.close();
        }
    }

    public static String copyFileToTemp(String srcname, String dstname) throws IOException {
        try (FileInputStream input = new FileInputStream(srcname)) {
            // The copy goes into the app's private files directory, and the returned path joins
            // getFilesDir with the name, so "song.kar" ends up as "song.kar" inside that
            // directory.
            FileOutputStream output = KaraokeApplication.getApp().openFileOutput(dstname, Context.MODE_PRIVATE);
            copyStream(input, output);
        }
        return KaraokeApplication.getApp().getFilesDir()+File.separator+dstname;
    }

    static void ErrorLog(String text) {
        // Both log helpers use the package name as their tag.
        Log.e("com.ralvavex.karplayer", text);
    }

    static void DebugLog(String text) {
        Log.d("com.ralvavex.karplayer", text);
    }
}
