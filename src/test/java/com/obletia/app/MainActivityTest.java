/*
 * Checks MainActivity's WebView wiring under Robolectric: the start page, the CoreView bridge, a
 * receiver for download completion, link handling in the WebViewClient, and the back button. Each
 * test opens its own Page and reads results back through Robolectric shadows. request builds the
 * minimal WebResourceRequest that shouldOverrideUrlLoading needs.
 */
package com.obletia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePageWithTheBridgeAndRegistersTheDownloadReceiver() {
        Page page = Page.open();
        assertEquals("file:///android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());
        assertNotNull(page.bridge);
        boolean registered = false;
        // Any registered receiver whose filter includes the download-complete action counts,
        // whichever receiver it is.
        for (ShadowApplication.Wrapper wrapper : shadowOf(page.activity.getApplication()).getRegisteredReceivers()) {
            registered |= wrapper.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        }
        assertTrue(registered);
    }

    @Test
    public void webLinksOpenInTheBrowserAndOtherSchemesStayBlocked() {
        Page page = Page.open();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();

        // Returning true stops the WebView from loading the http(s) link itself; the link is
        // handed to an ACTION_VIEW intent instead.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("https://example.org/donate")));
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/donate", browser.getDataString());

        // intent: and file: URLs also return true, which means blocked; the second check uses the
        // String overload, so both overloads are covered.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("intent://scan#Intent;end")));
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "file:///sdcard/x.html"));
        // Neither blocked URL started an activity, so only web links leave the app.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInThePageHistoryElseLeaves() {
        Page page = Page.open();
        shadowOf(page.webView).setCanGoBack(true);
        // With history available, back steps the page back once and the activity stays open.
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.activity.isFinishing());

        shadowOf(page.webView).setCanGoBack(false);
        page.activity.onBackPressed();
        // The goBack count stays at 1: without history, back finishes the activity instead.
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertTrue(page.activity.isFinishing());
    }

    /**
     * Gives fixed answers for a main-frame GET with a gesture and no headers; only the URL varies.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
