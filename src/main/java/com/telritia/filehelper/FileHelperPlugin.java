/*
 * A Capacitor plugin that saves remote files and base64 payloads into user storage: a directory
 * picked through the system tree picker, the shared media collections, or a tree URI the caller
 * passes. Download methods resolve the call at once with a generated downloadId, then stream bytes
 * on a shared cached thread pool, sending downloadProgress events and a final downloadCompleted
 * event. Each download sits in activeDownloads from its creation until its worker's finally block
 * removes it. Below Android Q, gallery and directory writes check WRITE_EXTERNAL_STORAGE first,
 * and if it is missing they request the "storage" alias and resume in a permission callback that
 * reads the same call options.
 */
package com.telritia.filehelper;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Declares the "storage" alias, which groups read and write external storage;
 * requestStoragePermission asks for it by that name.
 */
@CapacitorPlugin(
    name = "FileHelper",
    permissions = {
        @Permission(strings = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, alias = "storage")
    }
)
public class FileHelperPlugin extends Plugin {

    // Holds one download's state. The worker thread updates the byte counters and emitProgress
    // reads them. The random id is the key in activeDownloads and appears in every event and
    // result for the download.
    private static class Download {
        final PluginCall call;
        final String fileName;
        final String id;
        /**
         * Set from getContentLength, which is -1 when the length is unknown or larger than
         * Integer.MAX_VALUE; emitProgress sends nothing while it is not positive.
         */
        long totalBytes;
        long bytesDownloaded;

        Download(PluginCall call, String fileName) {
            this.call = call;
            this.fileName = fileName;
            this.id = UUID.randomUUID().toString();
        }
    }

    private static final String TAG = "FileHelperPlugin";
    // A cached pool runs each job on an idle or new thread, so several downloads and writes can
    // run at the same time.
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    // Concurrent because pool threads remove entries while the main thread adds them; its size is
    // reported as activeDownloads in progress events.
    private final Map<String, Download> activeDownloads = new ConcurrentHashMap<>();
    // Assigned in pickDirectoryAndDownloadFile; the picker result itself arrives through the call
    // Capacitor passes to handleDirectoryPickerResult.
    private PluginCall savedPickerCall;

    @PluginMethod
    public void pickDirectoryAndDownloadFile(PluginCall call) {
        String url = call.getString("url");
        String fileName = call.getString("fileName");

        // Checked before the picker opens, so an incomplete call never shows any UI.
        if (url == null || fileName == null) {
            call.reject("Missing parameters");
            return;
        }

        savedPickerCall = call;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Capacitor keeps the call and passes it back to the method named here, which reads url
        // and fileName from it again.
        startActivityForResult(call, intent, "handleDirectoryPickerResult");
    }

    @ActivityCallback
    private void handleDirectoryPickerResult(PluginCall call, ActivityResult result) {
        // Null when Capacitor cannot restore the saved call, which leaves nothing to resolve or
        // reject.
        if (call == null) return;

        if (result.getResultCode() == Activity.RESULT_OK) {
            Uri treeUri = result.getData().getData();
            // Keeps read and write access to the picked tree after this session, so the same tree
            // URI can later be given to writeToDirectory.
            getContext().getContentResolver().takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );

            String url = call.getString("url");
            String fileName = call.getString("fileName");

            DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), treeUri);
            if (documentFile == null) {
                call.reject("Unable to access directory");
                return;
            }

            // Registered before the call resolves, so the id the caller receives is already
            // counted in activeDownloads.
            Download download = new Download(call, fileName);
            activeDownloads.put(download.id, download);

            // call.resolve runs here, before any bytes arrive, so the caller gets downloadId and
            // can match downloadProgress events to it. notifyDownloadComplete runs
            // download.call.resolve again at the end. This path is built from the picked tree and
            // fileName before the file exists. The final path comes from newFile.getUri().
            JSObject resultData = new JSObject();
            resultData.put("downloadId", download.id);
            resultData.put("path", documentFile.getUri().toString() + "/" + fileName);
            call.resolve(resultData);

            startDownload(url, documentFile, fileName, download);
        } else {
            // The picker was dismissed; this resolves with cancelled: true instead of rejecting.
            JSObject resultData = new JSObject();
            resultData.put("cancelled", true);
            call.resolve(resultData);
        }
    }

    // Streams url into a new entry under directory on a pool thread. Completion and failure both
    // reach download.call; failure goes through getBridge().executeOnMainThread.
    private void startDownload(String url, DocumentFile directory, String fileName, Download download) {
        executorService.execute(() -> {
            try {
                URL downloadUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.connect();

                // The status is checked before directory.createFile(...), so a non-200 response
                // creates no file. HttpURLConnection follows same-protocol redirects itself;
                // anything else that is not 200 fails here.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Server returned HTTP " + responseCode);
                }

                DocumentFile newFile = directory.createFile("application/octet-stream", fileName);
                if (newFile == null) {
                    throw new Exception("Failed to create file");
                }

                // Read after the status check and file creation; a missing length leaves
                // totalBytes at -1, so the file is still written but no progress events are sent.
                download.totalBytes = connection.getContentLength();

                try (InputStream input = connection.getInputStream();
                     OutputStream output = getContext().getContentResolver().openOutputStream(newFile.getUri())) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                        download.bytesDownloaded += bytesRead;
                        // One event per read, and a read returns at most 8192 bytes, so a 1 MB
                        // body sends at least 128 events.
                        emitProgress(download);
                    }
                }

                // Runs after the try-with-resources has closed both streams, so the file is
                // complete before anyone is told.
                notifyDownloadComplete(download, newFile.getUri().toString());
            } catch (Exception e) {
                Log.e(TAG, "Download failed", e);
                getBridge().executeOnMainThread(() -> 
                    download.call.reject("Download failed: " + e.getMessage())
                );
            } finally {
                // Runs on success and on failure, so activeDownloads counts only downloads whose
                // worker is still running.
                activeDownloads.remove(download.id);
            }
        });
    }

    @PluginMethod
    public void downloadToGallery(PluginCall call) {
        String url = call.getString("url");
        String fileName = call.getString("fileName");

        if (url == null || fileName == null) {
            call.reject("Missing parameters");
            return;
        }

        // From Q on, MediaStore inserts need no storage permission; below Q the download waits for
        // a grant and continues in galleryPermissionCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startGalleryDownload(call, url, fileName);
        } else {
            if (hasStoragePermission()) {
                startGalleryDownload(call, url, fileName);
            } else {
                requestStoragePermission(call, "galleryPermissionCallback");
            }
        }
    }

    @PermissionCallback
    private void galleryPermissionCallback(PluginCall call) {
        // A grant starts the same download from the call's stored options; a denial resolves with
        // cancelled rather than rejecting.
        if (hasStoragePermission()) {
            startGalleryDownload(call, call.getString("url"), call.getString("fileName"));
        } else {
            JSObject result = new JSObject();
            result.put("cancelled", true);
            call.resolve(result);
        }
    }

    // Writes the whole body to a file in the cache directory, then copies it into MediaStore
    // through saveToGallery. The early reply's path is that cache location; the content URI
    // arrives later through notifyDownloadComplete.
    private void startGalleryDownload(PluginCall call, String url, String fileName) {
        Download download = new Download(call, fileName);
        activeDownloads.put(download.id, download);

        JSObject result = new JSObject();
        result.put("downloadId", download.id);
        result.put("path", getContext().getCacheDir() + "/" + fileName);
        call.resolve(result);

        executorService.execute(() -> {
            try {
                URL downloadUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Server returned HTTP " + responseCode);
                }

                File cacheDir = getContext().getCacheDir();
                File tempFile = new File(cacheDir, fileName);
                // Blocks names that leave the cache directory. For example, "../files/a.mp4"
                // becomes the canonical path .../files/a.mp4, which lacks the ".../cache/" prefix,
                // so the download throws before any byte is written.
                if (!isInsideDirectory(cacheDir, tempFile)) {
                    throw new Exception("Invalid file name");
                }
                download.totalBytes = connection.getContentLength();

                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(tempFile)) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                        download.bytesDownloaded += bytesRead;
                        emitProgress(download);
                    }
                }

                // saveToGallery returns null on any failure; the throw sends that case to the
                // reject below.
                Uri savedUri = saveToGallery(tempFile, fileName);
                if (savedUri != null) {
                    notifyDownloadComplete(download, savedUri.toString());
                    // The cache copy is removed once the media entry holds the bytes.
                    tempFile.delete();
                } else {
                    throw new Exception("Failed to save to gallery");
                }
            } catch (Exception e) {
                Log.e(TAG, "Gallery download failed", e);
                getBridge().executeOnMainThread(() -> 
                    call.reject("Download failed: " + e.getMessage())
                );
            } finally {
                activeDownloads.remove(download.id);
            }
        });
    }

    // Canonical paths resolve ".." and symlinks before the comparison. The added separator stops a
    // sibling such as "cache2" from passing as a match for "cache". An IOException from
    // canonicalisation reaches the caller's catch as a failed download.
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    // Inserts a MediaStore row, copies sourceFile into it, then publishes it on Q and above.
    // Returns the new content URI, or null when the insert returns null or any step throws.
    private Uri saveToGallery(File sourceFile, String fileName) {
        try {
            // MediaStore refuses a wildcard such as "image/*", so the type comes from the suffix.
            String mimeType = getMimeType(fileName);
            String collection = getMediaCollection(mimeType);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

            // On Q and above the entry goes under DCIM, and IS_PENDING=1 keeps it hidden while
            // bytes are written. Below Q neither column is set and the provider picks the
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }

            Uri uri = getContext().getContentResolver().insert(Uri.parse(collection), values);

            if (uri != null) {
                try (InputStream input = new FileInputStream(sourceFile);
                     OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                }

                // Clearing IS_PENDING makes the finished entry visible to other apps; this must
                // come after the output stream is closed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContext().getContentResolver().update(uri, values, null, null);
                }

                return uri;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to save to gallery", e);
        }
        return null;
    }

    @PluginMethod
    public void saveMediaToGallery(PluginCall call) {
        String base64Data = call.getString("data");
        String fileName = call.getString("fileName");

        if (base64Data == null || fileName == null) {
            call.reject("Missing parameters");
            return;
        }

        // A data URL such as "data:image/png;base64,iVBOR..." keeps only the text after its first
        // comma; text without the "data:" prefix is decoded as it is.
        if (base64Data.startsWith("data:")) {
            int commaIndex = base64Data.indexOf(",");
            if (commaIndex == -1) {
                call.reject("Invalid data URL format");
                return;
            }
            base64Data = base64Data.substring(commaIndex + 1);
        }

        byte[] data;
        try {
            // Decoding happens on the caller's thread before any permission prompt, so bad input
            // is rejected at once instead of after a grant.
            data = Base64.decode(base64Data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("Invalid base64 data");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveMediaToGalleryInternal(call, data, fileName);
        } else {
            if (hasStoragePermission()) {
                saveMediaToGalleryInternal(call, data, fileName);
            } else {
                // A permission callback receives only the call, so below Q the decoded bytes are
                // parked in the private file "temp_"+fileName for mediaGalleryPermissionCallback.
                // The request sits inside the try, so a failed write rejects without showing a
                // prompt.
                getContext().getFileStreamPath("temp_" + fileName).deleteOnExit();
                try (FileOutputStream out = getContext().openFileOutput("temp_" + fileName, Context.MODE_PRIVATE)) {
                    out.write(data);
                    requestStoragePermission(call, "mediaGalleryPermissionCallback");
                } catch (Exception e) {
                    call.reject("Failed to store temporary data: " + e.getMessage());
                }
            }
        }
    }

    @PermissionCallback
    private void mediaGalleryPermissionCallback(PluginCall call) {
        // On a grant the parked bytes are read, their file deleted, and the save continues. On a
        // denial the file is deleted and the call resolves with cancelled.
        if (hasStoragePermission()) {
            String fileName = call.getString("fileName");
            try {
                File tempFile = getContext().getFileStreamPath("temp_" + fileName);
                byte[] data = Files.readAllBytes(tempFile.toPath());
                tempFile.delete();
                saveMediaToGalleryInternal(call, data, fileName);
            } catch (Exception e) {
                call.reject("Failed to process media after permission grant: " + e.getMessage());
            }
        } else {
            getContext().getFileStreamPath("temp_" + call.getString("fileName")).delete();
            JSObject result = new JSObject();
            result.put("cancelled", true);
            call.resolve(result);
        }
    }

    // Follows the same MediaStore sequence as saveToGallery, but writes the byte array directly.
    // It resolves with the content URI and success: true, and sends failures to the main thread as
    // a reject.
    private void saveMediaToGalleryInternal(PluginCall call, byte[] data, String fileName) {
        executorService.execute(() -> {
            try {
                String mimeType = getMimeType(fileName);
                String collection = getMediaCollection(mimeType);

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, 
                        Environment.DIRECTORY_DCIM);
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                }

                Uri uri = getContext().getContentResolver().insert(
                    Uri.parse(collection), 
                    values
                );

                // Without a row there is nothing to write into, so this is reported as a failure.
                if (uri == null) {
                    throw new Exception("Failed to create media entry");
                }

                try (OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
                    out.write(data);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContext().getContentResolver().update(uri, values, null, null);
                }

                JSObject result = new JSObject();
                result.put("path", uri.toString());
                result.put("success", true);
                call.resolve(result);

            } catch (Exception e) {
                Log.e(TAG, "Failed to save media to gallery", e);
                getBridge().executeOnMainThread(() -> 
                    call.reject("Failed to save to gallery: " + e.getMessage())
                );
            }
        });
    }

    // Matches suffixes without regard to case, so "Clip.MOV" gives "video/quicktime". An unknown
    // suffix gives application/octet-stream.
    private String getMimeType(String fileName) {
        String lowerCase = fileName.toLowerCase();
        if (lowerCase.endsWith(".mp4")) return "video/mp4";
        if (lowerCase.endsWith(".mov")) return "video/quicktime";
        if (lowerCase.endsWith(".avi")) return "video/x-msvideo";
        if (lowerCase.endsWith(".wmv")) return "video/x-ms-wmv";
        if (lowerCase.endsWith(".3gp")) return "video/3gpp";
        if (lowerCase.endsWith(".mkv")) return "video/x-matroska";
        if (lowerCase.endsWith(".webm")) return "video/webm";
        if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg")) return "image/jpeg";
        if (lowerCase.endsWith(".png")) return "image/png";
        if (lowerCase.endsWith(".gif")) return "image/gif";
        if (lowerCase.endsWith(".bmp")) return "image/bmp";
        if (lowerCase.endsWith(".webp")) return "image/webp";
        if (lowerCase.endsWith(".heic")) return "image/heic";
        return "application/octet-stream";
    }

    // Only video/ types go to the video collection; images and application/octet-stream go to the
    // images collection.
    private String getMediaCollection(String mimeType) {
        if (mimeType.startsWith("video/")) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
        }
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    }

    @PluginMethod
    public void writeToDirectory(PluginCall call) {
        // On Q and above this branch always runs. Below Q, a missing grant leads to a request, and
        // writeToDirectoryPermissionCallback calls this method again with the same call, so all
        // options are read again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || hasStoragePermission()) {
            String directoryUri = call.getString("directoryUri");
            String fileName = call.getString("fileName");
            String base64Data = call.getString("data");
            String mimeType = call.getString("mimeType");

            if (directoryUri == null || fileName == null || base64Data == null || mimeType == null) {
                call.reject("Missing parameters");
                return;
            }

            // Uses the same data-URL stripping and Base64 decoding as saveMediaToGallery, done
            // before the work moves to the pool.
            if (base64Data.startsWith("data:")) {
                int commaIndex = base64Data.indexOf(",");
                if (commaIndex == -1) {
                    call.reject("Invalid data URL format");
                    return;
                }
                base64Data = base64Data.substring(commaIndex + 1);
            }

            byte[] data;
            try {
                data = Base64.decode(base64Data, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                call.reject("Invalid base64 data");
                return;
            }

            executorService.execute(() -> {
                writeToDirectoryInternal(directoryUri, call, fileName, mimeType, data);
            });
        } else {
            requestStoragePermission(call, "writeToDirectoryPermissionCallback");
        }
    }

    // Runs on a pool thread and resolves or rejects the call from there.
    private void writeToDirectoryInternal(String directoryUri, PluginCall call, String fileName, String mimeType, byte[] data) {
        try {
            Uri uri = Uri.parse(directoryUri);
            try {
                // If the URI was not granted as persistable this throws; the failure is only
                // logged, and the write goes on with whatever access the app holds.
                getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.w(TAG, "Unable to take persistable permission: " + e.getMessage());
            }
            
            DocumentFile directoryFile = DocumentFile.fromTreeUri(getContext(), uri);
            // fromTreeUri gives null, or a non-directory, for a URI that does not name a tree;
            // this rejects before anything is deleted.
            if (directoryFile == null || !directoryFile.isDirectory()) {
                call.reject("Invalid directory URI");
                return;
            }

            // Any entry already named fileName is deleted before createFile creates the new one.
            DocumentFile existingFile = directoryFile.findFile(fileName);
            if (existingFile != null) {
                existingFile.delete();
            }

            DocumentFile newFile = directoryFile.createFile(mimeType, fileName);
            if (newFile == null) {
                call.reject("Failed to create file in directory");
                return;
            }

            try (OutputStream stream = getContext().getContentResolver().openOutputStream(newFile.getUri())) {
                // openOutputStream can return null. Rejecting here is safe inside
                // try-with-resources because a null resource is not closed.
                if (stream == null) {
                    call.reject("Unable to open output stream");
                    return;
                }
                stream.write(data);
                stream.flush();
            }

            JSObject result = new JSObject();
            result.put("path", newFile.getUri().toString());
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Write to directory failed", e);
            call.reject("Failed to write file: " + e.getMessage());
        }
    }

    @PermissionCallback
    private void writeToDirectoryPermissionCallback(PluginCall call) {
        // After a grant, writeToDirectory is called again and now passes its permission check.
        if (hasStoragePermission()) {
            writeToDirectory(call);
        } else {
            call.reject("Storage permission not granted");
        }
    }

    // Called on worker threads after every read.
    private void emitProgress(Download download) {
        if (download.totalBytes <= 0) return;

        // Integer percentage: 5,000 of 20,000 bytes gives (5,000*100)/20,000 = 25. The long
        // multiplication keeps large files from overflowing, and the totalBytes > 0 guard above
        // prevents a division by zero.
        int progress = (int) ((download.bytesDownloaded * 100) / download.totalBytes);

        JSObject data = new JSObject();
        data.put("downloadId", download.id);
        data.put("fileName", download.fileName);
        data.put("progress", progress);
        // progress and totalProgress always carry the same value.
        data.put("totalProgress", progress);
        data.put("activeDownloads", activeDownloads.size());

        notifyListeners("downloadProgress", data);
    }

    // Fires downloadCompleted for listeners, then runs download.call.resolve through
    // getBridge().executeOnMainThread with the final path and id.
    private void notifyDownloadComplete(Download download, String path) {
        JSObject data = new JSObject();
        data.put("downloadId", download.id);
        data.put("fileName", download.fileName);
        data.put("path", path);

        // Listeners receive the event before the call's resolve is queued on the main thread.
        notifyListeners("downloadCompleted", data);

        JSObject result = new JSObject();
        result.put("path", path);
        result.put("downloadId", download.id);
        getBridge().executeOnMainThread(() -> download.call.resolve(result));
    }

    private boolean hasStoragePermission() {
        // From Q on, no check is made; below Q only WRITE_EXTERNAL_STORAGE is tested, although the
        // alias also covers read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission(PluginCall call, String callback) {
        // Capacitor asks for the permissions grouped under the "storage" alias, then invokes the
        // method named by callback with this call.
        requestPermissionForAlias("storage", call, callback);
    }
}
