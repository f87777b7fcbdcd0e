/*
 * Stores karaoke song records and the collections they came from in one SQLite database, opened
 * through a nested SQLiteOpenHelper that creates both tables and upgrades version 1 schemas by
 * adding the parseregex column. Writers such as add, clear, addEditCollection and removeCollection
 * take the writable handle and readers take the readable one. Each query walks a Cursor into one
 * of the small public holder classes and closes it before returning. Songs link to collections
 * only through the collectionid column, so removeCollection deletes a collection's songs before
 * the collection row. When nothing matches, listSongs, getSongFiles and getCollection return null,
 * while the other lookups return an empty list or array.
 */
package com.ralvavex.karplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the SQL database where we keep the songs
 */
public class Database {

    /**
     * Raising DATABASE_VERSION makes the helper call onUpgrade on existing installs with the
     * stored and new numbers.
     */
    private static final String DATABASE_NAME = "ralvavex.db";
    private static final int DATABASE_VERSION = 2;

    /**
     * The framework calls onCreate only when the database file does not exist yet, and onUpgrade
     * when the stored version is lower than DATABASE_VERSION. Both happen on the first
     * getWritableDatabase or getReadableDatabase call, not in the constructor.
     */
    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // One row per song. id is an INTEGER PRIMARY KEY, so SQLite assigns it when add leaves
            // it out. collectionid refers to collection.id without a foreign key constraint, which
            // is why removeCollection deletes matching songs itself.
            db.execSQL("CREATE TABLE karaoke(id INTEGER PRIMARY KEY,musicfile TEXT,lyricsfile TEXT,lyricstype INTEGER,"+
            "musicsize INTEGER,lyricsize INTEGER,"+
            "artist TEXT,title TEXT,collectionid INTEGER,adjustment INTEGER,playedcount INTEGER,assignedid INTEGER )");
            // Indexes on the artist and title columns that the list and search queries filter and
            // sort on.
            db.execSQL("CREATE INDEX idxArtists ON karaoke(artist)");
            db.execSQL("CREATE INDEX idxTitles ON karaoke(title)");
            // Fresh installs already get parseregex here, so they never need the ALTER in
            // onUpgrade. options holds flags, of which bit 0 is acceptZip.
            db.execSQL("CREATE TABLE collection(id INTEGER PRIMARY KEY,name TEXT,type TEXT,root TEXT,parseoption INTEGER,options INTEGER,username TEXT,password TEXT,parseregex TEXT );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the step from version 1 to 2 is handled, so any other version pair leaves the
            // schema as it is.
            if( oldVersion==1 && newVersion==2 ) {
                db.execSQL("ALTER TABLE collection ADD COLUMN parseregex TEXT");
            }
        }
    }

    // Holds SQLite db connection.
    private OpenHelper m_dbHelper = null;

    /**
     * Input record for add. Each field maps onto a karaoke column, with played stored as
     * playedcount. There is no id field, so the database assigns one on insert.
     */
    public static class KaraokeEntry {
        public String musicFile, lyricsFile;
        public String artist, title;
        public int lyricstype, adjustment, played, collectionid, assignedid;
        public int musicsize, lyricsize;
    }

    /**
     * In addEditCollection an id of -1 marks a collection that is not stored yet. path maps to the
     * root column and acceptZip to bit 0 of options.
     */
    public static class CollectionEntry {
        public int id, parseoption;
        public String name, type, path, username, password;
        public boolean acceptZip;
        public String parseregex;
    }

    /**
     * Result of getSongFiles: the file paths and sizes of one song plus the collection it belongs
     * to.
     */
    public static class SongFiles {
        public String musicFile, lyricFile;
        public int musicsize, lyricsize, collectionid;
    }

    /**
     * One row of listSongs, for a single artist.
     */
    public static class Song {
        public String title;
        public int id, lyricstype, musicsize, lyricsize;
    }

    /**
     * One row of findSongs, which carries the artist because the search spans all artists.
     */
    public static class SongArtist {
        public String title, artist;
        public int id;
    }

    /**
     * Creating the helper does not open the file yet; that happens on the first database call.
     */
    public Database(Context ctx) {
        m_dbHelper = new OpenHelper(ctx);
    }

    /**
     * Empties only the karaoke table; collection rows stay in place.
     */
    public void clear() {
        SQLiteDatabase db = m_dbHelper.getWritableDatabase();
        db.delete("karaoke", null, null);
    }

    /**
     * Writes every column except id, so each call adds a new row even when an identical song is
     * already stored.
     */
    private void add(KaraokeEntry e, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("musicfile", e.musicFile);
        values.put("lyricsfile", e.lyricsFile);
        values.put("artist", e.artist);
        values.put("title", e.title);
        values.put("collectionid", e.collectionid);
        values.put("lyricstype", e.lyricstype);
        values.put("adjustment", e.adjustment);
        values.put("playedcount", e.played);
        values.put("assignedid", e.assignedid);
        values.put("musicsize", e.musicsize);
        values.put("lyricsize", e.lyricsize);
        db.insert("karaoke", null, values);
    }

    /**
     * A single insert with no explicit transaction, so SQLite commits it on its own.
     */
    public void add(KaraokeEntry e) {
        add(e, m_dbHelper.getWritableDatabase());
    }

    /**
     * Wraps the whole batch in one transaction, so N inserts commit once instead of N times. The
     * nested add(e) calls get the same helper-owned database object and therefore run inside this
     * transaction. An empty list commits an empty transaction.
     */
    public void add(List<KaraokeEntry> karaokes) {
        SQLiteDatabase db = m_dbHelper.getWritableDatabase();
        db.beginTransaction();
        for( KaraokeEntry e : karaokes )
            add(e);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Returns a non-null list of artists which start with the given letter
    public List<String> listArtistsFrom(String start) {
        SQLiteDatabase db = m_dbHelper.getReadableDatabase();
        List<String> out = new ArrayList<>();
        // The pattern start+"%" matches artists that begin with start. SQLite's LIKE ignores ASCII
        // case, so "a" matches both "Abba" and "abba", but DISTINCT is case-sensitive and keeps
        // both spellings. A % or _ inside start also acts as a wildcard.
        Cursor c = db.rawQuery("SELECT DISTINCT artist FROM karaoke WHERE artist LIKE ? ORDER BY artist ASC", new String[] { start + "%" });
        // moveToFirst returns false when there are no rows, and the empty list is returned.
        if( !c.moveToFirst() )
            c.close();
        else {
            int col_artist = c.getColumnIndex("artist");
            do {
                String artist = c.getString(col_artist);
                // A NULL artist is skipped; DISTINCT yields at most one of them.
                if( artist != null )
                    out.add(artist);
            } while( c.moveToNext() );
            c.close();
        }
        return out;
    }

    public List<String> listArtists() {
        SQLiteDatabase db = m_dbHelper.getReadableDatabase();
        List<String> out = new ArrayList<>();
        // Same walk as listArtistsFrom, but over every artist with no prefix filter.
        Cursor c = db.rawQuery("SELECT DISTINCT artist FROM karaoke ORDER BY artist ASC", null);
        if( !c.moveToFirst() )
            c.close();
        else {
            int col_artist = c.getColumnIndex("artist");
            do {
                String artist = c.getString(col_artist);
                if( artist != null )
                    out.add(artist);
            } while( c.moveToNext() );
            c.close();
        }
        return out;
    }

    public boolean isEmpty() {
        // queryNumEntries counts the rows of karaoke only, so stored collections with no songs
        // still count as empty.
        return DatabaseUtils.queryNumEntries(m_dbHelper.getReadableDatabase(), "karaoke")==0;
    }

    // Returns a non-null list of songs titles which start with the given letter
    public String[] listSongHints(String start) {
        SQLiteDatabase db = m_dbHelper.getReadableDatabase();
        List<String> out = new ArrayList<>();
        String[] param = new String[]{start+"%"};
        // LOWER folds ASCII letters, so "Hello" and "HELLO" collapse into one hint, "hello". The
        // hints come back lowercase rather than in their stored spelling. NULL titles fail the
        // LIKE test and never appear.
        Cursor c = db.rawQuery("SELECT DISTINCT LOWER(title) FROM karaoke WHERE title LIKE ? ORDER BY LOWER(title) ASC", param);
        if( !c.moveToFirst() ) {
            c.close();
            return new String[0];
        }
        else {
            do {
                // Column 0 is the LOWER(title) expression, which is read by position because it
                // has no plain column name.
                out.add(c.getString(0));
            } while( c.moveToNext() );
            c.close();
            String[] ar = new String[out.size()];
            return out.toArray(ar);
        }
    }

    public List<SongArtist> findSongs(String start) {
        SQLiteDatabase db = m_dbHelper.getReadableDatabase();
        List<SongArtist> out = new ArrayList<>();
        String[] param = new String[]{start+"%"};
        // There is no DISTINCT here, so the same title by two artists gives two entries, each with
        // its own id.
        Cursor c = db.rawQuery("SELECT id,title,artist FROM karaoke WHERE title like ? ORDER BY title ASC", param);
        if( !c.moveToFirst() )
            c.close();
        else {
            int col_id = c.getColumnIndex("id");
            int col_title = c.getColumnIndex("title");
            int col_artist = c.getColumnIndex("artist");
            do {
                SongArtist s = new SongArtist();
                s.title = c.getString(col_title);
                s.artist = c.getString(col_artist);
                s.id = c.getInt(col_id);
                out.add(s);
            } while( c.moveToNext() );
            c.close();
        }
        return out;
    }

    public List<Song> listSongs(String artist) {
        SQLiteDatabase db = m_dbHelper.getReadableDatabase();
        List<Song> out;
        String[] cols = new String[] { "id", "lyricstype", "title", "musicsize", "lyricsize" };
        String[] param = new String[] { artist };
        // An exact, case-sensitive match on artist, so it expects a name as returned by
        // listArtists. Songs are sorted by title.
        Cursor c = db.query("karaoke", cols, "artist=?", param, null, null, "title ASC");
        // No rows gives null rather than an empty list, so callers must check for it.
        if( !c.moveToFirst() ) {
            c.close();
            out = null;
        }
        else {
            out = new ArrayList<>();
            int col_id = c.getColumnIndex("id");
            int col_title = c.getColumnIndex("title");
            int col_lyrictype = c.getColumnIndex("lyricstype");
            int col_musicsize = c.getColumnIndex("musicsize");
            int col_lyricsize = c.getColumnIndex("lyricsize");
            do {
                Song s = new Song();
                s.title = c.getString(col_title);
                s.lyricstype = c.getInt(col_lyrictype);
                s.musicsize = c.getInt(col_musicsize);
                s.lyricsize = c.getInt(col_lyricsize);
                s.id = c.getInt(col_id);
                out.add(s);
            } while (c.moveToNext());
            c.close();
        }
        return out;
    }

    public SongFiles getSongFiles(int id) {
        SQLiteDatabase db = m_dbHelper.getReadableDatabase();
        SongFiles sf = null;
        String[] cols = new String[] { "musicfile", "lyricsfile", "musicsize", "lyricsize", "collectionid" };
        String[] param = new String[]{Integer.toString(id)};
        // The id is bound as a string. The id column's integer affinity makes "5" match row 5.
        // Returns null when no song has that id.
        Cursor c = db.query("karaoke", cols, "id=?", param, null, null, null);

        if( !c.moveToFirst() )
            c.close();
        else {
            sf = new SongFiles();
            sf.musicsize = c.getInt(c.getColumnIndex("musicsize"));
            sf.lyricsize = c.getInt(c.getColumnIndex("lyricsize"));
            sf.musicFile = c.getString(c.getColumnIndex("musicfile"));
            sf.lyricFile = c.getString(c.getColumnIndex("lyricsfile"));
            sf.collectionid = c.getInt(c.getColumnIndex("collectionid"));
            c.close();
        }
        return sf;
    }

    public void addEditCollection(CollectionEntry entry) {
        SQLiteDatabase db = m_dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // With id -1 the key is left out so that SQLite assigns one on insert. Otherwise the
        // update targets that id, and it changes nothing if no such row exists.
        if( entry.id!=-1 )
            values.put("id", entry.id);
        values.put("name", entry.name);
        values.put("type", entry.type);
        values.put("root", entry.path);
        values.put("parseoption", entry.parseoption);
        // Only 0 or 1 is ever written, so saving an entry clears any other option bits that
        // getCollection would have ignored on read.
        values.put("options", entry.acceptZip ? 1 : 0);
        values.put("username", entry.username);
        values.put("password", entry.password);
        values.put("parseregex", entry.parseregex);
        if( entry.id==-1 )
            db.insert("collection", null, values);
        else
            db.update("collection", values, "id=?", new String[]{Integer.toString(entry.id)});
    }

    public CollectionEntry getCollection(int id) {
        SQLiteDatabase db = m_dbHelper.getReadableDatabase();
        CollectionEntry entry = null;

        String[] param = new String[]{Integer.toString(id)};
        // SELECT * returns every column, including parseregex, which is NULL for collections
        // created before the version 2 upgrade.
        Cursor c = db.rawQuery("SELECT * from collection WHERE id=?", param);

        if( !c.moveToFirst() )
            c.close();
        else {
            entry = new CollectionEntry();
            entry.id = c.getInt(c.getColumnIndex("id"));
            entry.name = c.getString(c.getColumnIndex("name"));
            entry.type = c.getString(c.getColumnIndex("type"));
            entry.path = c.getString(c.getColumnIndex("root"));
            entry.parseoption = c.getInt(c.getColumnIndex("parseoption"));
            entry.acceptZip = (c.getInt(c.getColumnIndex("options"))&1)!=0;
            entry.username = c.getString(c.getColumnIndex("username"));
            entry.password = c.getString(c.getColumnIndex("password"));
            entry.parseregex = c.getString(c.getColumnIndex("parseregex"));
            c.close();
        }
        return entry;
    }

    public List<CollectionEntry> listCollections() {
        SQLiteDatabase db = m_dbHelper.getReadableDatabase();
        List<CollectionEntry> out = new ArrayList<>();
        // Reads only the ids, then loads each full entry through getCollection, which costs one
        // extra query per collection.
        Cursor c = db.rawQuery("SELECT id from collection", null);
        if( !c.moveToFirst() ) {
            c.close();
        }
        else {
            do {
                CollectionEntry entry = getCollection(c.getInt(c.getColumnIndex("id")));
                out.add(entry);
            } while( c.moveToNext() );
            c.close();
        }
        return out;
    }

    public void removeCollection(int id) {
        SQLiteDatabase db = m_dbHelper.getWritableDatabase();
        String[] param = new String[] { Integer.toString(id) };
        // Songs are deleted first, then the collection row, both matched by the same id string.
        // Without the first delete, those songs would keep a collectionid that points at no row.
        // The two deletes are not wrapped in a transaction, so each commits alone.
        db.delete("karaoke", "collectionid=?", param);
        db.delete("collection", "id=?", param);
    }
}
