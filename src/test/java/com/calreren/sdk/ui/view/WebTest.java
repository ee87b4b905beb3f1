/*
 * Opens a web scene whose pages come from the test backend, and drives its WebView client and
 * download listener by hand. It checks the URLs built from each view's property and that calreren:
 * report and navigation links are taken. It also checks that downloads go to another app through a
 * view intent, and that the page's back link returns to the opening scene.
 */
package com.calreren.sdk.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;

import java.net.URLEncoder;

public class WebTest extends ActionTestBase {

    private WebView open() throws Exception {
        pause(300);
        tap("open");
        // Waits until the view exists and has been asked to load a URL, which the shadow records
        // as its last loaded URL.
        assertTrue(waitFor(() -> view("page") != null && shadowOf((WebView) view("page")).getLastLoadedUrl() != null));
        return (WebView) view("page");
    }

    @Test
    public void pageLinksDownloadsAndBack() throws Exception {
        start("web_start");
        WebView page = open();
        // The view's property is sent as the property query parameter of the page URL on the test
        // backend.
        assertEquals("http://" + server.address() + "/page.html?property=p1", shadowOf(page).getLastLoadedUrl());
        // an encoded ampersand stays in its value
        JGOWebView other = (JGOWebView) view("other");
        assertEquals("http://" + server.address() + "/page.html?property=a%26b", shadowOf(other).getLastLoadedUrl());
        assertEquals("a&b", other.getProperty());
        // a report with an empty field is taken
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "calreren:?report=" + URLEncoder.encode("{\"a\":null}", "UTF-8")));

        // the page starts a download: another app gets it
        shadowOf(page).getDownloadListener().onDownloadStart("http://files.example/report.pdf", "agent", "attachment", "application/pdf", 10);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://files.example/report.pdf", download.getDataString());

        // the page's own back link goes back in the app (a user's links come more than 250 ms apart)
        pause(300);
        // A true result means the client handles the link itself and the WebView does not load it.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "http://back"));
        assertTrue(waitFor(() -> view("open") != null));

        // a calreren: link runs as a navigation
        page = open();
        pause(300);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(page, "calreren:?sceneId=nav_a&contentId=c3"));
        assertTrue(waitFor(() -> view("nav_a_root") != null));
        // The link's contentId becomes the content key of the scene it opens.
        assertEquals("c3", activity.getCurrentScene().getContentKey());
    }
}
