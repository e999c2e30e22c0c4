/*
 * Walks through the in-app update flow. startUpdate, called through the bridge, queues a
 * DownloadManager request and stores its id under download_id in the coreview_update preferences.
 * complete then stands in for the download manager. The activity's receiver checks the file's
 * SHA-256 and either installs through UpdateFileProvider or asks for install permission. The
 * fixture APK and update.json are read from the stubs directory relative to the working directory,
 * and each step is reported as a CoreViewUpdates.onDownloadEvent script.
 */
package com.obletia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private final byte[] apk;
    private final JSONObject update;
    private Page page;

    public UpdateTest() throws Exception {
        // JUnit builds a new instance for each test, so the fixtures are read again each time,
        // relative to the working directory.
        apk = Files.readAllBytes(new File("stubs/CoreView-update.apk").toPath());
        update = new JSONObject(new String(Files.readAllBytes(new File("stubs/update.json").toPath()), "UTF-8"));
    }

    @Before
    public void setUp() {
        page = Page.open();
    }

    @Test
    public void verifiedDownloadIsInstalledThroughTheProvider() throws Exception {
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        DownloadManager.Request request = startUpdate(update.getString("sha256"));
        assertEquals(Uri.parse(update.getString("apkUrl")), shadowOf(request).getUri());
        File file = new File(shadowOf(request).getDestination().getPath());
        // The target file name is expected to carry the version name passed to startUpdate.
        assertEquals("CoreView-Bata2.30.apk", file.getName());

        assertEquals("installing", complete(request, file, DownloadManager.STATUS_SUCCESSFUL));
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_MIME, install.getType());
        assertEquals("content", install.getData().getScheme());
        // Reading the content URI goes through UpdateFileProvider.openFile and must return exactly
        // the fixture bytes.
        try (InputStream in = page.activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // The stored download id is removed once installation has started.
        assertFalse(page.activity.getSharedPreferences("coreview_update", Context.MODE_PRIVATE).contains("download_id"));
    }

    @Test
    public void downloadWithAnotherDigestIsDeleted() throws Exception {
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Replacing the first two hex digits gives a digest that no longer matches the file.
        DownloadManager.Request request = startUpdate("00" + update.getString("sha256").substring(2));
        File file = new File(shadowOf(request).getDestination().getPath());
        assertEquals("failed", complete(request, file, DownloadManager.STATUS_SUCCESSFUL));
        // On a digest mismatch, the downloaded file is deleted and no installer is started.
        assertFalse(file.exists());
        assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void installWaitsForThePermissionAndResumes() throws Exception {
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        DownloadManager.Request request = startUpdate(update.getString("sha256"));
        File file = new File(shadowOf(request).getDestination().getPath());
        // Without install permission, the event is "permission" and the unknown-sources settings
        // page opens for this package.
        assertEquals("permission", complete(request, file, DownloadManager.STATUS_SUCCESSFUL));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.obletia.app", settings.getDataString());

        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        page.clearScript();
        // Pausing and resuming makes the activity retry the pending install; the script is cleared
        // first so awaitScript waits for the new event.
        page.controller.pause().resume();
        assertEquals("installing", event(page.awaitScript("onResume")));
        assertEquals(APK_MIME, shadowOf(page.activity).getNextStartedActivity().getType());
    }

    @Test
    public void badAddressesAndFailedDownloadsAreReported() throws Exception {
        // This address with an empty digest is reported as failed before anything is queued.
        assertEquals("failed", event(page.callback("startUpdate", "http://localhost:8443/a.apk", "Bata2.30", "")));
        assertEquals(0, downloads().getRequestCount());

        DownloadManager.Request request = startUpdate(update.getString("sha256"));
        File file = new File(shadowOf(request).getDestination().getPath());
        // A failed download status is reported as failed even though a file was written.
        assertEquals("failed", complete(request, file, DownloadManager.STATUS_FAILED));
    }

    private DownloadManager.Request startUpdate(String sha256) throws Exception {
        // A valid start must report "started" and queue exactly one request.
        assertEquals("started", event(page.callback("startUpdate", update.getString("apkUrl"),
                update.getString("versionName"), sha256)));
        assertEquals(1, downloads().getRequestCount());
        // The request is looked up by the id the app stored, so it is the one the app will match
        // on completion.
        return downloads().getRequest(page.activity.getSharedPreferences("coreview_update", Context.MODE_PRIVATE)
                .getLong("download_id", -1L));
    }

    // 代替 DownloadManager：写入目标文件、标记状态并广播下载完成
    private String complete(DownloadManager.Request request, File file, int status) throws Exception {
        // The shadow download manager fetches nothing, so the fixture bytes are written where the
        // request points.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        shadowOf(request).setStatus(status);
        // The broadcast carries the stored id, so the app's receiver recognises its own download.
        long id = page.activity.getSharedPreferences("coreview_update", Context.MODE_PRIVATE).getLong("download_id", -1L);
        page.clearScript();
        page.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return event(page.awaitScript("download complete"));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Every update callback must call onDownloadEvent; its argument's event field names the step.
     */
    private static String event(String js) throws Exception {
        assertTrue(js.contains("CoreViewUpdates.onDownloadEvent("));
        return Page.argument(js).getString("event");
    }
}
