/*
 * Drives FileHelperPlugin through the Bridge the way the Capacitor app would. setUp registers a
 * FolderDocumentsProvider and the plug-in on a Robolectric activity. call hands one method its
 * options, then idles the main looper and answers folder pickers and permission prompts from
 * pickedFolder and allowPermissions until the call settles, returning every resolve, reject and
 * event line printed on the way. run takes method, options and dir from system properties, while
 * FileHelperPluginTest calls setUp and call directly on its own instance.
 */
package com.telritia.filehelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.telritia.filehelper.stubs.FolderDocumentsProvider;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// Plays the Capacitor app: runs one FileHelper method under Robolectric and prints each answer and
// event. mvn -q test -Dtest=FileHelperExample -Dmethod=NAME -Doptions='JSON' [-Ddir=FOLDER]
@RunWith(RobolectricTestRunner.class)
public class FileHelperExample {
    /**
     * setUp creates the provider under this authority, and treeUri builds URIs that point at it.
     */
    static final String AUTHORITY = "com.telritia.filehelper.documents";

    /**
     * This list is thread-safe and the flags below are volatile, so the waiting loop in call sees
     * lines and flags set from whatever thread resolves, rejects or notifies.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    Activity activity;
    Bridge bridge;
    // What the folder picker answers (null cancels it), and whether the user allows a permission.
    Uri pickedFolder;
    boolean allowPermissions;
    /**
     * completed is set by the downloadCompleted listener, and settled by resolve or reject;
     * settled ends the wait in call.
     */
    private volatile boolean completed;
    private volatile boolean settled;
    /**
     * Request codes from Bridge.saveRequest only grow, so a code above this one marks a prompt not
     * yet answered.
     */
    private int answeredPermission;

    static Uri treeUri(File folder) {
        // The document id is the absolute path, which is how FolderDocumentsProvider turns ids
        // back into files.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Before
    public void setUp() throws Exception {
        // The provider must exist before any call, so that DocumentFile and the content resolver
        // can reach folders under AUTHORITY.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new Bridge(activity);
        Plugin plugin = bridge.registerPlugin(FileHelperPlugin.class);
        plugin.addListener("downloadProgress", data -> print("downloadProgress", data));
        plugin.addListener("downloadCompleted", data -> {
            print("downloadCompleted", data);
            completed = true;
        });
    }

    @Test
    public void run() throws Exception {
        String dir = System.getProperty("dir");
        // Without -Ddir, pickedFolder stays null and the picker is cancelled.
        pickedFolder = dir == null ? null : treeUri(new File(dir));
        call(System.getProperty("method"), System.getProperty("options", "{}"));
    }

    // Runs the method and the main looper until the call has settled: a reject, or its last resolve
    // (a download resolves first with its downloadId, then after downloadCompleted).
    List<String> call(String method, String options) throws Exception {
        lines.clear();
        // Both flags are reset, or a previous call's settled value would end this wait at once.
        completed = settled = false;
        PluginCall call = new PluginCall(new JSObject(options), result -> {
            print("resolve", result);
            // A resolve with no downloadId settles at once. A download's first resolve
            // {downloadId} arrives before downloadCompleted, so it leaves settled false; its last
            // resolve comes after the listener has set completed, so that one settles.
            settled = !result.has("downloadId") || completed;
        }, message -> {
            print("reject", message);
            settled = true;
        });
        bridge.callPluginMethod("FileHelper", method, call);
        // The deadline is wall-clock time: 30 seconds of real time, not looper time.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!settled) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timeout: " + method + " did not settle");
            // Runs work posted to the main looper, such as Bridge.executeOnMainThread runnables,
            // so that callbacks queued there can resolve the call.
            shadowOf(Looper.getMainLooper()).idle();
            answerPrompts();
            Thread.sleep(5);
        }
        // One more idle drains main-thread work posted after the settling answer, before the lines
        // are handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return lines;
    }

    private void answerPrompts() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Robolectric removes the intent it returns here, so each picker is answered once.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        if (picker != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction())) {
            // A null pickedFolder answers RESULT_CANCELED with an Intent whose data is null.
            bridge.onActivityResult(picker.requestCode,
                    pickedFolder == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(pickedFolder));
        }
        // Unlike the picker queue, the last permission request is not consumed, so
        // answeredPermission keeps the same request from being answered twice.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request.requestCode > answeredPermission) {
            answeredPermission = request.requestCode;
            // Permissions are granted before the bridge forwards the answer, so the plug-in's
            // callback sees them as granted.
            if (allowPermissions) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            bridge.onRequestPermissionsResult(request.requestCode);
        }
    }

    private void print(String word, Object data) {
        String line = word + " " + data;
        System.out.println(line);
        lines.add(line);
    }
}
