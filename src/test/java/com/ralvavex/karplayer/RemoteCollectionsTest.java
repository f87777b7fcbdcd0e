package com.ralvavex.karplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Jobs 15 and 16: collections on an HTTP server and an SMB share, both on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCollectionsTest {
    /**
     * Downloaded music is compared with these bytes.
     */
    private static final byte[] MP3 = "remote music".getBytes(StandardCharsets.US_ASCII);
    /**
     * One line at 1 s, loaded as entry 10.
     */
    private static final String LRC = "[00:01.00]Waterloo\n";

    /**
     * Both stay null unless the test starts that server, which tearDown checks.
     */
    private HttpServer m_http;
    private Process m_smbd;
    /** When set, the HTTP server sends the first byte of an MP3, then the rest once this opens. */
    private CountDownLatch m_slowMusic;

    @After
    public void tearDown() throws Exception {
        // A delay of 0 closes the server at once.
        if (m_http != null)
            m_http.stop(0);
        if (m_smbd != null) {
            m_smbd.destroy();
            // Waits at most ten seconds for smbd to exit after it is told to stop.
            m_smbd.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** Two artists' songs in a folder that the servers share. */
    private static File songs(File root) throws Exception {
        // Adele's KAR holds only "MThd"; it is scanned as a song but never played here.
        Karaoke.write(root, "Abba/Waterloo.mp3", MP3);
        Karaoke.write(root, "Abba/Waterloo.lrc", LRC);
        Karaoke.write(root, "Adele/Hello.kar", "MThd");
        return root;
    }

    /**
     * Serves a folder under /songs/: files as they are, folders as HTML listings with a parent
     * and a sorting link; repeated slashes count as one.
     */
    private String startHttp(File root) throws IOException {
        // Port 0 takes any free port, read back below to build the URL.
        m_http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_http.createContext("/songs/", exchange -> {
            // Runs of slashes collapse, and "/songs" is cut off before the rest is resolved under
            // root: "/songs//Abba/Waterloo.mp3" becomes root/Abba/Waterloo.mp3.
            File file = new File(root, exchange.getRequestURI().getPath().replaceAll("/+", "/").substring("/songs".length()));
            byte[] body;
            if (file.isDirectory()) {
                // Every listing starts with a parent link "../" and a query link "?C=N", neither
                // of which leads to a song.
                StringBuilder html = new StringBuilder("<html><body><a href=\"../\">Parent</a><a href=\"?C=N\">Sort</a>\n");
                // Only spaces are percent-encoded and folders end in "/", so a name with braces
                // gives a link that is no valid URI.
                for (File child : file.listFiles())
                    html.append("<a href=\"").append(child.getName().replace(" ", "%20")).append(child.isDirectory() ? "/" : "").append("\">x</a>\n");
                body = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The length is fixed up front, so a stalled MP3 keeps the connection open until its
            // last byte is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (m_slowMusic != null && file.getName().endsWith(".mp3")) {
                    out.write(body, 0, 1);
                    out.flush();
                    // Blocks this server thread until the test opens the latch.
                    m_slowMusic.await();
                    out.write(body, 1, body.length - 1);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        m_http.start();
        return "http://127.0.0.1:" + m_http.getAddress().getPort() + "/songs/";
    }

    private static int freePort() throws IOException {
        // Binds port 0 and closes the socket at once, returning a port that was free for smbd to
        // take.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts Samba's smbd on 127.0.0.1 with a guest share "songs" and a share "private" for the
     * user root with password "secret"; SMB1 is on for jcifs. It runs in a session of its own,
     * since smbd signals its whole process group when it stops.
     */
    private String startSmb(File songs, File privateSongs) throws Exception {
        File dir = Files.createTempDirectory("smbd").toFile();
        int port = freePort();
        String conf = "[global]\n"
                + "server role = standalone server\nserver min protocol = NT1\nntlm auth = yes\nmap to guest = Bad User\n"
                + "smb ports = " + port + "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\ndisable netbios = yes\n"
                + "load printers = no\nprintcap name = /dev/null\n"
                + "private dir = " + dir + "/private\nstate directory = " + dir + "/state\ncache directory = " + dir + "/cache\n"
                + "lock directory = " + dir + "/lock\npid directory = " + dir + "/pid\nncalrpc dir = " + dir + "/ncalrpc\n"
                + "log file = " + dir + "/log\npassdb backend = tdbsam:" + dir + "/private/passdb.tdb\n"
                + "[songs]\npath = " + songs + "\nguest ok = yes\nread only = yes\n"
                + "[private]\npath = " + privateSongs + "\nvalid users = root\nread only = yes\n";
        // Creates each folder that the config names.
        for (String sub : new String[]{"private", "state", "cache", "lock", "pid", "ncalrpc"})
            new File(dir, sub).mkdirs();
        File confFile = Karaoke.write(dir, "smb.conf", conf);

        // -s makes smbpasswd read the password twice from standard input, and -a adds root to the
        // password database named in the config.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", confFile.getPath(), "-s", "-a", "root").redirectErrorStream(true).start();
        passwd.getOutputStream().write("secret\nsecret\n".getBytes(StandardCharsets.US_ASCII));
        passwd.getOutputStream().close();
        // smbd starts only after the user has been added.
        assertEquals(0, passwd.waitFor());

        // --foreground keeps smbd as this process, so destroy in tearDown reaches it.
        m_smbd = new ProcessBuilder("setsid", "smbd", "-s", confFile.getPath(), "--foreground", "--no-process-group")
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        // Polls until the port accepts a connection: up to 300 tries 100 ms apart, about 30
        // seconds, and it fails at once if smbd has exited.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                assertTrue("smbd did not start", tries < 300 && m_smbd.isAlive());
                Thread.sleep(100);
            }
        }
        return "smb://127.0.0.1:" + port + "/";
    }

    /** Fills the collection dialog with a remote path, presses Verify and gives the toast. */
    private static String verify(int type, String path, String user, String password) {
        // Each call builds its own settings activity, so each check starts from an empty form.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        settings.findPreference("newCollection").performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.coll_addedit_types)).setSelection(type);
        // The type is 1 for HTTP and 2 for SMB in these tests; idling lets the form follow the new
        // type before the path is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.coll_addedit_path)).setText(path);
        if (user != null) {
            ((CheckBox) dialog.findViewById(R.id.coll_addedit_enable_auth)).performClick();
            ((EditText) dialog.findViewById(R.id.coll_addedit_username)).setText(user);
            ((EditText) dialog.findViewById(R.id.coll_addedit_password)).setText(password);
        }
        // Clears earlier toasts so that the wait below ends only on this check's toast.
        ShadowToast.reset();
        dialog.findViewById(R.id.coll_addedit_btn_browse).performClick();
        // Verification answers with a toast later, so the looper is idled until one appears.
        Karaoke.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Walks the collection as a scan does, and gives whether the walk reports success. */
    private static boolean walks(CollectionProvider provider) {
        // The enumerator ignores every file it is given and never asks to stop, so the result
        // shows only whether the walk as a whole succeeded.
        return provider.enumerate(true, new CollectionProvider.Enumerator() {
            public void cbkFoundFile(String file, long filesize) {
            }

            public boolean cbkIsStopped() {
                return false;
            }
        });
    }

    /** Scans the collection from CollectionActivity, then plays the first song of Abba. */
    private static PlayerActivity scanAndPlay(String type, String path) {
        // Adds the collection with parse option 0 and no user, then opens CollectionActivity; a
        // letter header followed by both artists shows that the scan reached both folders.
        CollectionActivityTest.collection(type, path, 0, null);
        CollectionActivity collection = CollectionActivityTest.open(3);
        assertEquals(Arrays.asList("- A -", "Abba", "Adele"), CollectionActivityTest.rows(CollectionActivityTest.artists(collection).getListAdapter()));

        Karaoke.mediaPlayerKnowsEveryFile();
        // The scan put the songs in the database, and Abba has one.
        int songid = KaraokeApplication.getDB().listSongs("Abba").get(0).id;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("songid", songid);
        PlayerActivity player = Karaoke.player(intent).get();
        // The player shows a progress dialog while downloading, and its closing marks the end of
        // the download, whether or not it succeeded.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Karaoke.idleUntil(() -> !progress.isShowing());
        return player;
    }

    private static void assertPlaysTheDownloadedSong(PlayerActivity player) throws Exception {
        // The song id names the downloaded music file, <songid>.mp3 in the files folder.
        int songid = player.getIntent().getIntExtra("songid", -1);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(progress).getMessage().toString();
        // The last progress message is about the lyrics, so the music download was already done.
        assertTrue(message, message.startsWith("Downloading lyrics: "));
        assertArrayEquals(MP3, Files.readAllBytes(new File(player.getFilesDir(), songid + ".mp3").toPath()));
        assertEquals(Arrays.asList("0:<<< Introduction >>>/", "10:Waterloo/"), PlayerFormatsTest.entries(Karaoke.lyrics(player)));
        assertFalse(player.isFinishing());
    }

    private static void assertFailedDownload(PlayerActivity player) {
        assertTrue(player.isFinishing());
        assertEquals("Failed to download the music file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpFromAnIndexFile() throws Exception {
        File root = songs(Karaoke.dir("http"));
        // The index lists every file as a path from the root that begins with "./".
        Karaoke.write(root, "files.idx", "./Abba/Waterloo.mp3\n./Abba/Waterloo.lrc\n./Adele/Hello.kar\n");
        String url = startHttp(root);
        assertEquals("Verification succeed", verify(1, url, null, null));
        // A folder the server lacks gives a toast that starts with "Failed: ".
        assertTrue(verify(1, url + "missing/", null, null).startsWith("Failed: "));

        assertPlaysTheDownloadedSong(scanAndPlay("HTTP", url));
        // With the music deleted, downloading the same song fails and ends the player.
        new File(root, "Abba/Waterloo.mp3").delete();
        assertFailedDownload(scanAndPlay("HTTP", url));
    }

    @Test
    public void httpFromDirectoryListings() throws Exception {
        File root = songs(Karaoke.dir("listed"));
        // a link that is no valid URI is passed over
        Karaoke.write(root, "Adele/Hits {Live}.kar", "MThd");
        String url = startHttp(root);
        assertPlaysTheDownloadedSong(scanAndPlay("HTTP", url));
        // The walk through the listings succeeds despite the parent, sort and invalid links.
        assertTrue(walks(new CollectionProvider_HTTP(url)));
    }

    @Test
    public void closingThePlayerStopsItsDownload() throws Exception {
        // The scan runs before m_slowMusic is set, so only the later MP3 download stalls.
        CollectionActivityTest.collection("HTTP", startHttp(songs(Karaoke.dir("slow"))), 0, null);
        CollectionActivityTest.open(3);
        int songid = KaraokeApplication.getDB().listSongs("Abba").get(0).id;
        // From here every MP3 the server sends stops after its first byte.
        m_slowMusic = new CountDownLatch(1);
        ActivityController<PlayerActivity> player = Karaoke.player(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("songid", songid));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits until the music download has begun.
        Karaoke.idleUntil(() -> shadowOf(progress).getMessage().toString().startsWith("Downloading song"));

        // the rest of the song arrives only after the player is closed
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            m_slowMusic.countDown();
        }).start();
        // The player closes while the server still holds the MP3. The 500 ms sleep lets the rest
        // arrive and idling runs any queued work; the missing .lrc shows that the closed player
        // never went on to fetch the lyrics.
        player.pause().stop().destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(player.get().getFilesDir(), songid + ".lrc").exists());
    }

    @Test
    public void smbShare() throws Exception {
        File shared = songs(Files.createTempDirectory("songs").toFile());
        // the guest may read the songs, but not a folder in each artist's
        try (Stream<Path> paths = Files.walk(shared.toPath())) {
            // The walk's stream is closed by the try block; every folder and file becomes readable
            // by others so the guest account can read them.
            for (Path path : (Iterable<Path>) paths::iterator)
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(Files.isDirectory(path) ? "rwxr-xr-x" : "rw-r--r--"));
        }
        // Each artist folder also gets a "Locked" folder with no rights at all, which the guest
        // cannot open.
        for (String artist : new String[]{"Abba", "Adele"})
            Files.createDirectory(new File(shared, artist + "/Locked").toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("---------")));
        File privateSongs = Files.createTempDirectory("private").toFile();
        String smb = startSmb(shared, privateSongs);
        assertEquals("Verification succeed", verify(2, smb + "songs/", null, null));
        // the Windows form of the same path
        assertEquals("Verification succeed", verify(2, smb.replace("smb://", "\\\\").replace('/', '\\') + "songs", null, null));
        // A share that the server does not have.
        assertEquals("Verification failed, cannot access", verify(2, smb + "nosuch/", null, null));
        assertEquals("Verification succeed", verify(2, smb + "private/", "root", "secret"));
        // The private share accepts only root with its own password.
        assertEquals("Verification failed, cannot access", verify(2, smb + "private/", "root", "wrong"));

        assertPlaysTheDownloadedSong(scanAndPlay("SMBFS", smb + "songs/"));
        // The walk still succeeds although the Locked folders cannot be opened.
        assertTrue(walks(new CollectionProvider_SMBFS(smb + "songs/")));
        new File(shared, "Abba/Waterloo.mp3").delete();
        assertFailedDownload(scanAndPlay("SMBFS", smb + "songs/"));
    }
}
