package com.ralvavex.karplayer;

import java.io.File;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Operates on the local file system. Provides file enumeration
 */

public class CollectionProvider_FileSystem extends CollectionProvider {
    private File m_rootDir = null;

    // Constructor. The m_rootDir may be passed as NULL, meaning that the root path has not
    // been set yet from the UI
    public CollectionProvider_FileSystem(String rootdir) {
        super(rootdir);
        // The path might not be set yet
        if (rootdir != null)
            m_rootDir = new File(rootdir);
    }

    @Override
    public boolean isAccessible() {
        return m_rootDir != null && m_rootDir.exists();
    }

    @Override
    public String getName() { return "LOCALFS"; }

    @Override
    public int getDescrStringId() {
        return R.string.collection_provider_descr_localfs;
    }

    @Override
    public String getEditPathHint() {
        return "Please specify the path";
    }

    @Override
    public boolean isLocal() { return true; }

    // Enumerates Karaoke files in the path
    @Override
    public boolean enumerate(boolean recursive, Enumerator enumerator) {
        if (m_rootDir == null)
            return false;
        LinkedList<File> dirqueue = new LinkedList<>();
        dirqueue.add(m_rootDir);

        // Go through the dir queue
        while (dirqueue.isEmpty() == false) {
            // Get the last dir, delete it from the queue
            File curdir = dirqueue.getLast();
            dirqueue.removeLast();

            if (enumerator.cbkIsStopped())
                return false;

            // Put all the subdirs to the queue and report all the files found
            File children[] = curdir.listFiles();
            if (children == null)
                continue;
            for (File f : children) {
                if (f.isDirectory()) {
                    if (recursive)
                        dirqueue.add(f.getAbsoluteFile());
                }
                else if (f.isFile())
                    enumerator.cbkFoundFile(f.getAbsolutePath(), f.length());
            }
        }

        return true;
    }

    // Local files are accessed directly, so no retrieval is performed
    @Override
    public boolean retrieve(String path, OutputStream stream, Retriever callback) {
        return false;
    }
}
