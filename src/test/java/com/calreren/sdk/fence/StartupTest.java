/*
 * Performs a cold start. It checks what the start-up answer becomes: the first scene request and
 * its content id, the persisted app settings, and the startSceneId environment value.
 */
package com.calreren.sdk.fence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.ui.activity.JGOMainActivity;

import org.junit.Test;

import java.util.Map;

public class StartupTest extends AppTestBase {

    @Test
    public void coldStartStoresTheAnswerAndShowsTheStartScene() throws Exception {
        serve("startup.json", "{\"app_id\": \"7\", \"start_template_id\": \"data_link\", \"start_content_id\": \"c9\","
                + " \"home_template_id\": \"data_start\", \"longpoll_delay\": 12, \"longpoll_threshold\": 120}");
        JGOMainActivity activity = launch().get();
        assertTrue(waitFor(() -> activity.getCurrentScene() != null));
        assertEquals("data_link", activity.getCurrentScene().getId());
        // The first recorded scene request is the start scene's, carrying the start content id.
        Map<String, String> sent = server.calls("scene").get(0).params;
        assertEquals("data_link", sent.get("id"));
        assertEquals("c9", sent.get("content_id"));
        AppSettings settings = AppSettings.getInstance();
        assertEquals("7", settings.getAppId());
        assertEquals("data_start", settings.getHomeTemplateId());
        // Delta 0 requires the stored float values to be exactly equal.
        assertEquals(12f, settings.getLongpollDelay(), 0f);
        assertEquals(120f, settings.getLongpollThreshold(), 0f);
        // The start scene id is exposed to expressions as an environment variable.
        assertEquals("data_link", CalrerenCore.getInstance().settings.getEnvValue("startSceneId"));
    }
}
