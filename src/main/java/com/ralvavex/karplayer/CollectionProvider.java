package com.ralvavex.karplayer;

import java.io.OutputStream;

/**
 * Base interface to a song collection. Allows getting the list of the KAR files, getting the
 * KAR file somewhere to the local file etc.
 */

abstract public class CollectionProvider {

    // Normalizes the path after the retrieval
    public String normalizePath(String path) { return path; }

    // Callback interface called from the KAR file enumerator; cbkIsStopped returns true when
    // the processing must be stopped
    public interface Enumerator {
        void cbkFoundFile(String file, long filesize);
        boolean cbkIsStopped();
    }

    // Callback interface to be called during retrieval
    public interface Retriever {
        boolean cbkIsStopped();
        void cbkUpdateProgress(int done, int total);
    }

    // Path to the collection
    public String m_rootpath;

    // Optional username and password
    public String m_username = null, m_password = null;

    // Returns the path to the collection (URL or dir name)
    public String getRootPath() { return m_rootpath; }

    // Returns the last error message
    public String getErrorMsg() { return m_errorMsg; }

    // Sets the path to the collection
    protected CollectionProvider(String path) {
        m_rootpath = path;
    }

    // Sets the username/password to access the collection
    public void setCredentials(String username, String password) {
        m_username = username;
        m_password = password;
    }

    // Checks if it possible to access to the collection (check path etc.)
    abstract public boolean isAccessible();

    // Checks if the collection is local (files located on the same device)
    abstract public boolean isLocal();

    // Gets the provider name
    abstract public String getName();

    // Gets the list of all supported provider names
    public static String[] types() {
        return new String[] { "LOCALFS", "HTTP", "SMBFS" };
    }

    // Creates a new provider of a specific type; used when adding a new collection
    public static CollectionProvider createEmpty(String type) {
        CollectionProvider result = null;

        switch (type) {
            case "LOCALFS":
                result = new CollectionProvider_FileSystem(null);
                break;

            case "HTTP":
                result = new CollectionProvider_HTTP(null);
                break;

            case "SMBFS":
                result = new CollectionProvider_SMBFS(null);
                break;

            default:
                result = null;
                break;
        }

        return result;
    }

    // Creates a new CollectionProvider corresponding to the entry
    public static CollectionProvider create(Database.CollectionEntry coll) {
        CollectionProvider provider = null;

        // Allocate the provider
        if (coll.type.equals("LOCALFS"))
            provider = new CollectionProvider_FileSystem(coll.path);
        else if (coll.type.equals("HTTP"))
            provider = new CollectionProvider_HTTP(coll.path);
        else if (coll.type.equals("SMBFS"))
            provider = new CollectionProvider_SMBFS(coll.path);

        // Check the result
        if (provider == null)
            return null;

        // Set the credentials
        if (coll.username != null && coll.username.length() > 0)
            provider.setCredentials(coll.username, coll.password);

        return provider;
    }

    // Gets the string resource id of the provider description
    abstract public int getDescrStringId();

    // Last error string
    public String m_errorMsg;

    // Gets the hint for the edit box in the Add Collection dialog
    abstract public String getEditPathHint();

    // Enumerates all KAR files in the collection
    abstract public boolean enumerate(boolean recursive, Enumerator enumerator);

    // Retrieves a specific file to the outputstream; fills the member variable with the error
    // message upon failure
    abstract public boolean retrieve(String path, OutputStream stream, Retriever callback);
}
