/*
 * Lists the current directory's subdirectories and recognised music or karaoke files, opens
 * PlayerActivity for a tapped file and, in directory-select mode, returns a chosen path to the
 * caller. browse saves the current directory to preferences and starts a BrowseTask. The task
 * scans the directory on a background thread into sorted FileItem rows, then installs them into
 * m_dirEntries and the list adapter on the UI thread. m_stackedDirs is a stack of directories
 * entered by tapping, with its top at index 0, and the back button pops it before finishing. The
 * click handlers index m_dirEntries by list position, so it must be the same list the adapter
 * shows.
 */
package com.ralvavex.karplayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// File manager to browse directories and show files that are available for playing
public class FileBrowser extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

    /**
     * Lowercase suffixes are checked with endsWith against the lowercased file name. No dot is
     * required, so a name ending in "xmp3" also matches.
     */
    private final String[] m_musicExtensions = {"mp3","ogg","wav","aac","m4a","kar","mid"};
    private File m_currentDir;
    private TextView m_currentDirText;
    private ListView m_listview;
    private List<File> m_stackedDirs;
    /**
     * Set when a "dirselect" extra is present, whatever its value. It shows the select button,
     * hides plain files and turns on long-press selection.
     */
    private boolean m_dirSelectorMode = false;
    /**
     * Each finished BrowseTask replaces this list rather than changing it in place.
     */
    private List<FileItem> m_dirEntries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser);

        m_listview = findViewById(R.id.dlg_filebrowse_list);
        m_listview.setOnItemClickListener(this);
        m_listview.setOnItemLongClickListener(this);
        m_currentDirText = findViewById(R.id.dlg_filebrowse_currentdir);

        Bundle bundle = getIntent().getExtras();
        if( bundle!=null && bundle.containsKey("dirselect") )
            m_dirSelectorMode = true;
        // Only selector mode keeps the button bar. Its button returns the directory shown in
        // m_currentDirText.
        if( m_dirSelectorMode ) {
            Button btn = findViewById(R.id.dlg_filebrowse_button);
            btn.setOnClickListener(this);
        } else {
            LinearLayout layout = findViewById(R.id.dlg_filebrowse_btnlayout);
            layout.setVisibility(View.GONE);
        }

        // Resumes in the last browsed directory, which browse saves on every call.
        m_currentDir = KaraokeApplication.getPrefs().getFileManagerLastPath();
        // The stack starts empty, so back on the first screen finishes the activity.
        m_stackedDirs = new ArrayList<>();
        browse();
    }

    private void goUp() {
        // getParent is null at the filesystem root, where going up does nothing.
        if( m_currentDir.getParent()!=null ) {
            m_currentDir = m_currentDir.getParentFile();
            browse();
        }
    }

    private void browse() {
        setTitle(m_currentDir.getAbsolutePath());
        m_currentDirText.setText(m_currentDir.toString());
        // The directory is saved before the scan, so even one that cannot be listed becomes the
        // next start point.
        KaraokeApplication.getPrefs().setFileManagerLastPath(m_currentDir);

        new BrowseTask(this).execute();
    }

    @Override
    public void onBackPressed() {
        // Index 0 is the top of the stack, so back returns to the directory the user last tapped
        // out of.
        if( m_stackedDirs.isEmpty() )
            finish();
        else {
            m_currentDir = m_stackedDirs.remove(0);
            browse();
        }
    }

    /**
     * The launching intent is reused as the result, with the chosen directory under "path".
     */
    private void returnResult(String path) {
        Intent intent = getIntent();
        intent.putExtra("path", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        returnResult(m_currentDirText.getText().toString());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false outside selector mode leaves the long press unhandled. The ".." entry
        // has no file and cannot be selected.
        if( !m_dirSelectorMode )
            return false;
        File f = m_dirEntries.get(position).file;
        if( f==null )
            return false;
        returnResult(f.getAbsolutePath());
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = m_dirEntries.get(position).file;
        // A null file marks the ".." entry. Example: tapping into /a/b from /a pushes /a, and
        // tapping ".." pops it while moving up to /a, so back does not revisit /a afterwards.
        if( f==null ) {
            if( !m_stackedDirs.isEmpty() )
                m_stackedDirs.remove(0);
            goUp();
        } else if( f.isDirectory() ){
            // The current directory is pushed before switching, so back can return to it.
            m_stackedDirs.add(0, m_currentDir);
            m_currentDir = f;
            browse();
        } else {
            // Any other entry is a listed file, and its absolute path goes to PlayerActivity as
            // the "file" extra.
            Intent intent = new Intent(this, PlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("file", f.getAbsolutePath());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * The task is static and holds only a WeakReference, so a running scan does not keep a closed
     * activity alive. Each phase returns early once the reference is cleared.
     */
    static class BrowseTask extends AsyncTask<Void, Void, List<FileItem>> {

        BrowseTask(FileBrowser master) {
            mMaster = new WeakReference<>(master);
        }

        private ProgressDialog progDialog;
        private WeakReference<FileBrowser> mMaster;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FileBrowser master = mMaster.get();
            if( master==null )
                return;
            // The screen stays on and a non-cancelable spinner blocks input until onPostExecute
            // dismisses it and clears the flag.
            master.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progDialog = new ProgressDialog(master);
            progDialog.setMessage("Loading...");
            progDialog.setIndeterminate(false);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setCancelable(false);
            progDialog.show();
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            final FileBrowser master = mMaster.get();
            if( master==null )
                return null;
            Resources res = master.getResources();
            // listFiles returns null when the directory cannot be read. In that case only the ".."
            // entry, if any, is shown.
            File[] files = master.m_currentDir.listFiles();

            List<FileItem> dirEntries = new ArrayList<>();
            // The parent entry is added except at the root. Its null file is how the click
            // handlers and compareTo recognise it.
            if( master.m_currentDir.getParent()!=null )
                dirEntries.add(new FileItem("..", res.getDrawable(R.drawable.icon_parentdir), null));
            if( files!=null ) {
                for( File file : files ) {

                    if( isCancelled() )
                        return null;

                    Drawable icon = null;
                    // Directories always get the folder icon. In selector mode, files are skipped
                    // before any lyrics lookup.
                    if( !file.isDirectory() ) {
                        if( master.m_dirSelectorMode )
                            continue;
                        String filematch = file.getName().toLowerCase();
                        // A file with a listed extension gets an icon only when
                        // Lyrics.findLyricsIcon returns a nonzero resource id. Zero leaves icon
                        // null.
                        for( String s : master.m_musicExtensions ) {
                            if( filematch.endsWith(s) ) {
                                int iconid = Lyrics.findLyricsIcon(file.getAbsolutePath());
                                if( iconid!=0 ) {
                                    icon = res.getDrawable(iconid);
                                    break;
                                }
                            }
                        }

                        // A file that CompoundKaraokeFile.getParser recognises gets its parser's
                        // lyrics icon, whatever its extension. This replaces any icon found above.
                        CompoundKaraokeFile kparser;
                        if( (kparser=CompoundKaraokeFile.getParser(file))!=null )
                            icon = res.getDrawable(kparser.getLyricsIcon());
                    } else
                        icon = res.getDrawable(R.drawable.fileicon_dir);

                    // Files left without an icon are not listed.
                    if( icon!=null )
                        dirEntries.add(new FileItem(file.getName(), icon, file));
                }
            }
            // Sorts by FileItem.compareTo: ".." first, then directories, then files.
            Collections.sort(dirEntries);
            return dirEntries;
        }

        @Override
        protected void onPostExecute(List<FileItem> fileItems) {
            super.onPostExecute(fileItems);
            FileBrowser master = mMaster.get();
            // A destroyed activity's window, and the dialog on it, are gone already.
            if( master==null || master.isDestroyed() )
                return;
            // The dialog is dismissed here only if the activity is still alive, because it belongs
            // to that activity's window.
            progDialog.dismiss();
            master.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            master.m_dirEntries = fileItems;
            FileItemListAdapter adapter = new FileItemListAdapter(master, R.layout.listitem_row_textview, master.m_dirEntries);
            master.m_listview.setAdapter(adapter);
            master.m_listview.invalidate();
        }
    }

    /**
     * Lets ArrayAdapter create or recycle each row's TextView, then sets the row's name and a
     * left-hand icon on it.
     */
    public static class FileItemListAdapter extends ArrayAdapter<FileItem> {

        private List<FileItem> m_items;

        FileItemListAdapter(Context context, int resid, List<FileItem> objects) {
            super(context, resid, objects);
            m_items = objects;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The cast requires the root of the row layout to be a TextView.
            TextView textview = (TextView)super.getView(position, convertView, parent);
            textview.setText(m_items.get(position).text);
            textview.setCompoundDrawablesWithIntrinsicBounds(m_items.get(position).icon ,null, null, null);
            return textview;
        }
    }

    private static class FileItem implements Comparable<FileItem> {
        public String text = null;
        public File file;
        public Drawable icon;

        FileItem(String text, Drawable icon, File file) {
            this.text = text;
            this.file = file;
            this.icon = icon;
        }

        // Parent entry first, then directories, then files, each group by name
        @Override
        public int compareTo(@NonNull FileItem other) {
            // Every FileItem created in this activity has a non-null text, so this throw is not
            // reached from the scan.
            if( this.text==null )
                throw new IllegalArgumentException();

            // A null file, the ".." entry, sorts before everything else.
            if( file == null )
                return other.file == null ? 0 : -1;
            if( other.file == null )
                return 1;

            // isDirectory asks the filesystem on every comparison.
            if( file.isDirectory() && !other.file.isDirectory() )
                return -1;
            else if( !file.isDirectory() && other.file.isDirectory() )
                return 1;

            // String.compareTo is case-sensitive, so "Zed" sorts before "abc".
            return text.compareTo(other.text);
        }
    }
}
