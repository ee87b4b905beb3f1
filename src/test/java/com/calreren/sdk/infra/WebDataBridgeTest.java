/*
 * Checks the channel through which web content in a scene's WebView reads app data. The page
 * navigates to a "calreren:getCalrerenData:<type>" URL, the app's WebViewClient takes that URL,
 * and it answers by loading a javascript: URL whose quoted argument is a JSON object naming the
 * requested type.
 */
package com.calreren.sdk.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.calreren.sdk.action.ActionTestBase;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class WebDataBridgeTest extends ActionTestBase {

    /** The page asks for a data type the way web content does; returns what the app answers it. */
    private JSONObject ask(WebView web, String type) throws Exception {
        // A true result means the client handled the URL itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "calreren:getCalrerenData:" + type));
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:") && script.endsWith("')"));
        // The JSON runs from just after the first "('" to just before the closing "')", so
        // "javascript:f('{…}')" leaves "{…}".
        JSONObject answer = (JSONObject) new JSONParser().parse(script.substring(script.indexOf("('") + 2, script.length() - 2));
        assertEquals(type, answer.get("requested_data_type"));
        return answer;
    }

    @Test
    public void answersEachDataTypeWithAnErrorWhereAValueIsMissing() throws Exception {
        start("core");
        WebView web = (WebView) view("web");
        // The web element's client may be attached after the scene starts, so the test waits for
        // it before asking.
        assertTrue(waitFor(() -> shadowOf(web).getWebViewClient() != null));
        assertEquals("example-api-key", ask(web, "api_key").get("api_key"));
        JSONObject token = ask(web, "device_token");
        // The device token is expected with no setup; location, player and session data do not
        // exist in a fresh run, so each of those answers with an error text instead of a value.
        assertTrue(!token.containsKey("error") && !((String) token.get("device_token")).isEmpty());
        assertEquals("no location data available", ask(web, "location").get("error"));
        assertEquals("no playerid available", ask(web, "player_info").get("error"));
        assertEquals("no session key available", ask(web, "session_key").get("error"));
    }
}
