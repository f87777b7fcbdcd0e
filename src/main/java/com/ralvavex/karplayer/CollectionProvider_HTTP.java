package com.ralvavex.karplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/**
 * Implements the HTTP collection provider. The files are listed either from the files.idx index
 * in the collection root, or by following the links in the HTML directory listings.
 */
public class CollectionProvider_HTTP extends CollectionProvider {

    // If set, the SSL certificate issues are ignored
    private boolean m_ignoreSSLcertIssues = false;

    // Progress callback for the retrieval
    private Retriever m_retriever = null;

    public CollectionProvider_HTTP(String rootdir) {
        super(rootdir);
    }

    @Override
    public String getName() { return "HTTP"; }

    @Override
    public int getDescrStringId() {
        return R.string.collection_provider_descr_http;
    }

    @Override
    public String getEditPathHint() {
        return "http://server/path";
    }

    @Override
    public boolean isLocal() { return false; }

    @Override
    public boolean isAccessible() { return downloadAsString(m_rootpath) != null; }

    // Sets the flag whether it is necessary to ignore the SSL certificate issues
    public void setIgnoreSSLissuer(boolean ignore) {
        m_ignoreSSLcertIssues = ignore;
    }

    // Decodes the URL-encoded path, if possible
    @Override
    public String normalizePath(String path) {
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return path;
    }

    // Enumerates all the files in collection
    @Override
    public boolean enumerate(boolean recursive, CollectionProvider.Enumerator enumerator) {
        int added = 0;

        // If the path is not ending with ".../", add the last slash
        if (m_rootpath.endsWith("/") == false)
            m_rootpath = m_rootpath + "/";

        // Try to load the list of files from files.idx
        String indexcontent = downloadAsString(m_rootpath + "files.idx");
        if (indexcontent != null) {
            try {
                // One file per line; URL-encode every path component
                for (String line: indexcontent.split("[\r\n]+")) {
                    // The root ends with a slash, and each part below adds its own
                    String url = m_rootpath.substring(0, m_rootpath.length() - 1);
                    if (line.startsWith("./"))
                        line = line.substring(2);
                    for (String part : line.split("/+")) {
                        String enc = URLEncoder.encode(part, "UTF-8");
                        url += "/" + enc.replace("+", "%20");
                    }
                    enumerator.cbkFoundFile(url, 0);
                    if (++added > 100) {
                        added = 0;
                        if (enumerator.cbkIsStopped())
                            return false;
                    }
                }
                return true;

            } catch (UnsupportedEncodingException e) {
            }
        }

        // Enumerate manually. Put the root path into the dir queue
        LinkedList<String> dirqueue = new LinkedList<>();
        dirqueue.add(m_rootpath);

        // Go through the dir queue and retrieve all the subdirectories
        while (dirqueue.isEmpty() == false) {
            // Get the next dir name, remove it from the queue
            String baseurl = dirqueue.getLast();
            dirqueue.removeLast();

            if (enumerator.cbkIsStopped())
                return false;

            // Load the contents
            if (!baseurl.endsWith("/"))
                baseurl += "/";
            try {
                String content = downloadAsString(baseurl);

                if (content != null) {
                    URI baseUri = new URI(baseurl);

                    // Extract the hyperlinks
                    Pattern p = Pattern.compile("<a href=\"([^\"]+)");
                    Matcher m = p.matcher(content);
                    while (m.find()) {
                        String match = m.group(1);

                        // Resolve the link against the base URL; skip queries, links that are no valid
                        // URI and links outside the base path
                        URI uri;
                        try {
                            uri = baseUri.resolve(match);
                        } catch (IllegalArgumentException e) {
                            continue;
                        }
                        if (uri.getQuery() != null || uri.getPath().startsWith(baseUri.getPath()) == false)
                            continue;

                        // Check the URL destination
                        String path = uri.toString();
                        if (path.endsWith("/")) {
                            // Directory - add to queue, when the scan is recursive
                            if (recursive)
                                dirqueue.add(path);
                        } else {
                            // File - report it
                            enumerator.cbkFoundFile(path, 0);
                        }
                    }
                }
            }
            catch (URISyntaxException e) {
                m_errorMsg = "Invalid collection URL";
                return false;
            }
        }

        return true;
    }

    // Downloads the file and stores the binary data
    @Override
    public boolean retrieve(String source, OutputStream output, Retriever callback) {
        m_retriever = callback;
        return download(source, output);
    }

    private int auth_attempts = 0;  // auth attempt counter

    // Downloads the file from source and returns it as string
    private String downloadAsString(String source) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (download(source, output) == false) {
            Util.ErrorLog("Cannot download from " + source + ": " + m_errorMsg);
            return null;
        }
        return output.toString();
    }

    // Downloads the URL contents into the output stream
    private boolean download(String source, OutputStream output) {
        HttpURLConnection conn;
        InputStream in;

        Util.DebugLog("Requesting the remote URL " + source);

        // Set forced authentication - if needed
        auth_attempts = 0;
        if (m_username != null) {
            Authenticator auth = new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    if (++auth_attempts > 5)
                        return null;
                    return new PasswordAuthentication(m_username, m_password.toCharArray());
                }
            };

            Authenticator.setDefault(auth);

        }

        // Open the connection
        try {
            URL url = new URL(source);

            if (url.getProtocol().equalsIgnoreCase("https")
                && m_ignoreSSLcertIssues) {

                // Create an SSL context that ignores all the X509-specific errors like missing certificates etc
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new X509TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, new SecureRandom());

                // ...and the host name verifier that will ignore also the hostnames regardless
                // of the certificate
                HttpsURLConnection conns = (HttpsURLConnection)url.openConnection();
                conns.setSSLSocketFactory(context.getSocketFactory());
                conns.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
                conn = conns;
            }
            else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setRequestMethod("GET");
        } catch (MalformedURLException e) {
            m_errorMsg = "Invalid collection URL";
            return false;
        } catch (IOException e) {
            m_errorMsg = "HTTP I/O error when opening the connection: " + e.getMessage();
            return false;
        }
        catch (KeyManagementException | NoSuchAlgorithmException e) {
            m_errorMsg = "Internal SSL error";
            return false;
        }

        // Connect actually
        try {
            conn.connect();
        } catch (IOException e) {
            m_errorMsg = "Could not connect to the HTTP server: " + e.getMessage();
            return false;
        }

        // Get the input stream and transfer the data to the output stream
        try {
            in = conn.getInputStream();

            byte[] buffer = new byte[16384];

            int total = 0;
            for (; ; ) {
                int len = in.read(buffer);
                if (len <= 0)
                    break;

                // If the callback reports it is stopped, stop it on the spot
                if (m_retriever != null) {
                    if (m_retriever.cbkIsStopped())
                        return false;

                    // Report progress
                    total += len;
                    m_retriever.cbkUpdateProgress(total, conn.getContentLength());
                }

                // Write to output stream
                output.write(buffer, 0, len);
            }

        } catch (IOException e) {
            e.printStackTrace();
            m_errorMsg = "HTTP error: " + e.getMessage();
            return false;
        } finally {
            // Closes the input stream and frees the connection
            conn.disconnect();
        }

        return true;
    }

}
