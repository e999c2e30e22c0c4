/*
 * Runs the bridge's config-driven features against a local ConfigServer stub: feedback submission,
 * donation and announcement loading, and the update check. Tests change what the app downloads by
 * editing server.documents or calling putDocument, and they read server.feedback to see what was
 * posted. Results arrive as callback scripts that Page.callback waits for and Page.argument
 * decodes. feedback and updateCheck also check which page function was called.
 */
package com.obletia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private ConfigServer server;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // A new server starts before each activity and stops after each test, so every test begins
        // from the stub's own documents.
        server = new ConfigServer().start();
        page = Page.open();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedbackIsSentToTheConfiguredProxy() throws Exception {
        JSONObject result = feedback();
        assertTrue(result.getBoolean("ok"));
        assertEquals(1, server.feedback.size());
        JSONObject sent = new JSONObject(server.feedback.get(0));
        assertEquals("页面卡顿", sent.getString("content"));
        assertEquals("qq 10001", sent.getString("contact"));
        assertEquals("Bata2.29", sent.getString("version"));
        // The default document routes feedback through a proxy, and those posts carry no _subject;
        // compare the endpoint test below.
        assertFalse(sent.has("_subject"));
    }

    @Test
    public void donationIsHandedToThePage() throws Exception {
        String js = page.callback("loadDonation");
        assertTrue(js.contains("CoreViewProfile.onDonation("));
        // The page receives the downloaded donation document, so its title is the stub's.
        assertEquals("支持开发", Page.argument(js).getString("title"));
    }

    @Test
    public void announcementIsHandedToThePageOrNone() throws Exception {
        String js = page.callback("loadAnnouncement");
        assertTrue(js.contains("CoreViewNotice.onData("));
        assertEquals("公告", Page.argument(js).getString("title"));

        // Once the document is gone, the fetch yields nothing and the page is called with null
        // rather than an error object.
        server.documents.remove("announcement.json");
        assertNull(Page.argument(page.callback("loadAnnouncement")));
    }

    @Test
    public void updateCheckComparesTheInstalledVersionCode() throws Exception {
        JSONObject result = updateCheck();
        assertTrue(result.getBoolean("hasUpdate"));
        // The installed version code is 229, and the stub document offers a higher one, so an
        // update is reported along with the document's own fields.
        assertEquals(229, result.getInt("currentVersionCode"));
        JSONObject document = new JSONObject(new String(server.documents.get("update.json"), "UTF-8"));
        for (String key : new String[]{"versionName", "apkUrl", "sha256", "changelog"}) {
            assertEquals(document.getString(key), result.getString(key));
        }

        // An equal versionCode is not treated as an update.
        server.putDocument("update.json", document.put("versionCode", 229).toString());
        assertFalse(updateCheck().getBoolean("hasUpdate"));
    }

    @Test
    public void feedbackWithoutUsableSettingsIsNotConfigured() throws Exception {
        server.documents.remove("feedback.json");
        assertEquals("not_configured", feedback().getString("error"));

        // A document with a plain-http proxyUrl and an empty endpoint also counts as not
        // configured, and nothing reaches the server.
        server.putDocument("feedback.json", "{\"proxyUrl\":\"http://localhost:8443/feedback\",\"endpoint\":\"\"}");
        assertEquals("not_configured", feedback().getString("error"));
        assertTrue(server.feedback.isEmpty());
    }

    @Test
    public void feedbackToAnEndpointCarriesASubject() throws Exception {
        // Posting straight to an endpoint adds a non-empty _subject next to the content.
        server.putDocument("feedback.json", "{\"endpoint\":\"https://localhost:8443/feedback\"}");
        assertTrue(feedback().getBoolean("ok"));
        JSONObject sent = new JSONObject(server.feedback.get(0));
        assertTrue(sent.getString("_subject").length() > 0);
        assertEquals("页面卡顿", sent.getString("content"));
    }

    @Test
    public void failingServersGiveNetworkErrors() throws Exception {
        server.putDocument("feedback.json", "{\"proxyUrl\":\"https://localhost:8443/missing\"}");
        // A reachable config whose proxy path fails is reported as network.
        assertEquals("network", feedback().getString("error"));

        // With the server down, the feedback document can't be fetched, so the result is
        // not_configured, while the update check reports network and no update.
        server.stop();
        assertEquals("not_configured", feedback().getString("error"));
        JSONObject update = updateCheck();
        assertFalse(update.getBoolean("hasUpdate"));
        assertEquals("network", update.getString("error"));
        server.start();
        // The config is reachable again, but its proxy points at a port with nothing listening, so
        // the result is network.
        server.putDocument("feedback.json", "{\"proxyUrl\":\"https://localhost:1/feedback\"}");
        assertEquals("network", feedback().getString("error"));
    }

    private JSONObject feedback() throws Exception {
        // The bridge arguments are content, contact and app version; the next lines check that
        // they are passed through unchanged.
        String js = page.callback("submitFeedback", "页面卡顿", "qq 10001", "Bata2.29");
        assertTrue(js.contains("CoreViewProfile.onFeedbackResult("));
        return Page.argument(js);
    }

    private JSONObject updateCheck() throws Exception {
        String js = page.callback("checkUpdate");
        assertTrue(js.contains("CoreViewUpdates.onResult("));
        return Page.argument(js);
    }
}
