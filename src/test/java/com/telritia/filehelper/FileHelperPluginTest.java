/*
 * Tests FileHelperPlugin end to end through FileHelperExample. Each test sets the host's picker
 * and permission answers, calls one method with JSON options, and checks the returned lines, the
 * bytes stored and any files left behind. A local HttpServer on a free port serves a fixed
 * 20000-byte body, so downloads can be compared byte for byte and their progress events traced.
 * Gallery results are read back from their MediaStore URIs through the activity's content
 * resolver, and picked-folder results straight from the temporary folder.
 */
package com.telritia.filehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileHelperPluginTest {
    private static final byte[] BODY = new byte[20000];
    private static final String IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    private static final String VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();

    static {
        // The seed is fixed, so every run serves the same bytes.
        new Random(1).nextBytes(BODY);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final FileHelperExample host = new FileHelperExample();
    private HttpServer server;
    private String base;

    // Serves BODY with its length; under /chunked without one, and 404 under /missing.
    @Before
    public void setUp() throws Exception {
        host.setUp();
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // With this HttpServer, a length of 0 means chunked encoding with no
                // Content-Length, so /chunked downloads have no known total. BODY.length sends the
                // length.
                exchange.sendResponseHeaders(200, path.startsWith("/chunked") ? 0 : BODY.length);
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String options(String... keysAndValues) {
        JSObject options = new JSObject();
        // Arguments alternate key then value: options("url", "u", "fileName", "f") gives
        // {"url":"u","fileName":"f"}. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) options.put(keysAndValues[i], keysAndValues[i + 1]);
        return options.toString();
    }

    private static JSONObject json(String line) throws Exception {
        // Drops the leading word and its space, so "resolve {\"path\":\"p\"}" parses as
        // {"path":"p"}. Only resolve and event lines carry JSON.
        return new JSONObject(line.substring(line.indexOf(' ') + 1));
    }

    private static String last(List<String> lines) {
        // call returns once the call has settled, so in these tests the last line is the settling
        // reject or final resolve.
        return lines.get(lines.size() - 1);
    }

    private byte[] read(String uri) throws Exception {
        // Reads a content URI such as a MediaStore entry back through the activity's resolver.
        try (InputStream in = host.activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void pickDirectoryAndDownloadFileSavesIntoPickedFolderWithProgress() throws Exception {
        File dir = tmp.newFolder();
        host.pickedFolder = FileHelperExample.treeUri(dir);
        List<String> out = host.call("pickDirectoryAndDownloadFile", options("url", base + "data", "fileName", "a.bin"));

        // The first line is the immediate resolve that carries the downloadId.
        assertTrue(out.get(0).startsWith("resolve "));
        String id = json(out.get(0)).getString("downloadId");
        List<Integer> progress = new ArrayList<>();
        // Every line between that first resolve and the last two lines (downloadCompleted, then
        // the final resolve) must be a progress event for this same id. With six lines, for
        // example, indices 1 to 3 are checked.
        for (String line : out.subList(1, out.size() - 2)) {
            assertTrue(line.startsWith("downloadProgress ") && json(line).getString("downloadId").equals(id));
            progress.add(json(line).getInt("progress"));
        }
        // Comparing the list to a sorted copy of itself shows the progress values never go down.
        assertEquals(progress.stream().sorted().toList(), progress);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(out.get(out.size() - 2).startsWith("downloadCompleted "));
        assertEquals(id, json(last(out)).getString("downloadId"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "a.bin").toPath()));
    }

    @Test
    public void downloadToGalleryStoresIntoCollectionBySuffix() throws Exception {
        // The suffix picks the MediaStore collection: .png goes to images and .mp4 to videos.
        for (String[] nameAndCollection : new String[][] {{"a.png", IMAGES}, {"b.mp4", VIDEOS}}) {
            List<String> out = host.call("downloadToGallery", options("url", base + "data", "fileName", nameAndCollection[0]));
            String uri = json(last(out)).getString("path");
            assertTrue(uri, uri.startsWith(nameAndCollection[1] + "/"));
            assertArrayEquals(BODY, read(uri));
            // The download passes through a cache file of the same name, which must be gone once
            // the entry is stored.
            assertFalse(new File(host.activity.getCacheDir(), nameAndCollection[0]).exists());
        }
    }

    @Test
    public void saveMediaToGalleryDecodesDataUrlAndBareBase64() throws Exception {
        // The same payload is given once as a data URL and once as bare base64, and both must
        // store the same text.
        for (String data : new String[] {"data:image/png;base64,aGVsbG8=", "aGVsbG8="}) {
            JSONObject result = json(last(host.call("saveMediaToGallery", options("data", data, "fileName", "h.png"))));
            assertTrue(result.getBoolean("success"));
            assertEquals("hello", new String(read(result.getString("path"))));
        }
    }

    @Test
    public void writeToDirectoryReplacesFileOfSameName() throws Exception {
        File dir = tmp.newFolder();
        String directoryUri = FileHelperExample.treeUri(dir).toString();
        for (String data : new String[] {"aGVsbG8=", "d29ybGQ="}) {
            List<String> out = host.call("writeToDirectory",
                    options("directoryUri", directoryUri, "fileName", "h.txt", "data", data, "mimeType", "text/plain"));
            assertTrue(last(out).startsWith("resolve "));
        }
        // A single h.txt, with no " (1)" copy from the provider's renaming, shows the second write
        // replaced the first file.
        assertArrayEquals(new String[] {"h.txt"}, dir.list());
        assertEquals("world", Files.readString(new File(dir, "h.txt").toPath()));
    }

    @Test
    public void badParametersAndDataAreRejected() throws Exception {
        for (String method : new String[] {"pickDirectoryAndDownloadFile", "downloadToGallery", "saveMediaToGallery", "writeToDirectory"}) {
            // With empty options, each of the four methods must reject before doing any work.
            assertEquals("reject Missing parameters", last(host.call(method, "{}")));
        }
        String dir = FileHelperExample.treeUri(tmp.newFolder()).toString();
        for (String method : new String[] {"saveMediaToGallery", "writeToDirectory"}) {
            // A data: prefix with nothing after the type, and a one-character string, cover the
            // two decoding errors. A single character can never be valid base64, since its length
            // leaves a remainder of 1 when divided by 4.
            for (String[] dataAndError : new String[][] {{"data:AAAA", "Invalid data URL format"}, {"A", "Invalid base64 data"}}) {
                // directoryUri and mimeType are set as well, so that writeToDirectory gets past
                // its parameter check and reaches decoding.
                String options = options("fileName", "h.png", "mimeType", "image/png", "directoryUri", dir, "data", dataAndError[0]);
                assertEquals("reject " + dataAndError[1], last(host.call(method, options)));
            }
        }
    }

    @Test
    public void failedOrCancelledPickerDownloads() throws Exception {
        File dir = tmp.newFolder();
        host.pickedFolder = FileHelperExample.treeUri(dir);
        String options = options("url", base + "missing", "fileName", "a.bin");
        assertEquals("reject Download failed: Server returned HTTP 404", last(host.call("pickDirectoryAndDownloadFile", options)));
        // A failed download must leave the picked folder empty.
        assertEquals(0, dir.list().length);

        host.pickedFolder = null;
        // A null pickedFolder cancels the picker, which resolves with cancelled rather than
        // rejecting.
        assertTrue(json(last(host.call("pickDirectoryAndDownloadFile", options))).getBoolean("cancelled"));
    }

    @Test
    public void galleryDownloadRefusesNameOutsideCache() throws Exception {
        // The name climbs out of the cache directory. The check below looks in the cache's parent
        // folder, which is where it would have landed.
        List<String> out = host.call("downloadToGallery", options("url", base + "data", "fileName", "../x.png"));
        assertEquals("reject Download failed: Invalid file name", last(out));
        assertFalse(new File(host.activity.getCacheDir().getParentFile(), "x.png").exists());
    }

    @Test
    public void writeToMissingDirectoryIsRejected() throws Exception {
        // The folder "none" is never created, so the provider's query finds no row for it.
        String directoryUri = FileHelperExample.treeUri(new File(tmp.getRoot(), "none")).toString();
        List<String> out = host.call("writeToDirectory",
                options("directoryUri", directoryUri, "fileName", "h.txt", "data", "aGVsbG8=", "mimeType", "text/plain"));
        assertEquals("reject Invalid directory URI", last(out));
    }

    @Test
    public void downloadWithoutLengthSendsNoProgress() throws Exception {
        List<String> out = host.call("downloadToGallery", options("url", base + "chunked", "fileName", "c.png"));
        // With no Content-Length, the download still completes but sends no progress events.
        assertTrue(out.get(out.size() - 2).startsWith("downloadCompleted "));
        assertTrue(out.stream().noneMatch(line -> line.startsWith("downloadProgress ")));
    }

    @Test
    public void mimeTypeFollowsSuffix() throws Exception {
        // The suffix is matched case-insensitively here: .MOV still lands in videos with type
        // video/quicktime.
        String uri = json(last(host.call("saveMediaToGallery", options("data", "aGVsbG8=", "fileName", "clip.MOV")))).getString("path");
        assertTrue(uri.startsWith(VIDEOS + "/"));
        assertEquals("video/quicktime", host.activity.getContentResolver().getType(Uri.parse(uri)));
        // An unknown suffix gives application/octet-stream, which the images collection refuses.
        String out = last(host.call("saveMediaToGallery", options("data", "aGVsbG8=", "fileName", "a.xyz")));
        assertTrue(out, out.startsWith("reject Failed to save to gallery: ") && out.contains("application/octet-stream"));
    }

    @Test
    public void belowAndroid10StoragePermissionIsAskedFirst() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Android 9 forces the path that asks for storage permission. The finally block restores
        // the real value so later tests in the same process are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            String media = options("data", "aGVsbG8=", "fileName", "p.png");
            // allowPermissions is still false, so every prompt is denied. The two gallery methods
            // resolve with cancelled, and writeToDirectory rejects before it even checks its empty
            // options.
            assertTrue(json(last(host.call("downloadToGallery", options("url", base + "data", "fileName", "a.png")))).getBoolean("cancelled"));
            assertTrue(json(last(host.call("saveMediaToGallery", media))).getBoolean("cancelled"));
            assertEquals("reject Storage permission not granted", last(host.call("writeToDirectory", "{}")));

            host.allowPermissions = true;
            JSONObject result = json(last(host.call("saveMediaToGallery", media)));
            assertTrue(result.getBoolean("success"));
            assertEquals("hello", new String(read(result.getString("path"))));
            // After a granted save, the temp_ file the save writes in the app's files directory
            // must be gone.
            assertFalse(host.activity.getFileStreamPath("temp_p.png").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
