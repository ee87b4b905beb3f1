/*
 * Tests actions that change data: scene and environment variables, server variables refreshed on
 * demand, another component's property, content read reports, and marking a template stale. Most
 * tests act through taps on act_vars and poll for bound texts or recorded server calls. Server
 * answers are staged with `serve` before the start or refresh that fetches them.
 */
package com.calreren.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calreren.sdk.infra.CalrerenCore;

import org.junit.Test;

public class VariableActionsTest extends ActionTestBase {

    /** set_variable sets a scene variable and an environment variable; the texts bound to them follow. */
    @Test
    public void setsVariables() throws Exception {
        start("act_vars");
        // The initial value is shown as soon as the scene starts, so no wait is needed.
        assertEquals("hi", textOf("greeting"));
        tap("set");
        assertTrue(waitFor(() -> "bye".equals(textOf("greeting"))));
        tap("set_env");
        assertTrue(waitFor(() -> "dark".equals(textOf("theme"))));
    }

    /** An environment variable the scene declares is set too; a text bound to one follows prompt_for_services. */
    @Test
    public void setsDeclaredEnvironmentVariables() throws Exception {
        start("act_vars");
        tap("palette");
        assertTrue(waitFor(() -> "north".equals(textOf("palette"))));
        // A declared environment variable is also stored in the core settings, not only shown.
        assertEquals("north", CalrerenCore.getInstance().settings.getEnvValue("palette"));
        // The push text shows the boolean as the string "false" before prompt_for_services and
        // "true" after.
        assertEquals("false", textOf("push"));
        tap("push");
        assertTrue(waitFor(() -> "true".equals(textOf("push"))));
    }

    /** refresh_variable fetches the server variable again at once. */
    @Test
    public void refreshesServerVariable() throws Exception {
        // The file must be served before start, because the first fetch happens during start-up.
        serve("variables.json", "{\"headline\": \"Old\"}");
        start("act_vars");
        assertTrue(waitFor(() -> "Old".equals(textOf("headline"))));
        // Changing the served file has no effect until the refresh tap asks again.
        serve("variables.json", "{\"headline\": \"New\"}");
        tap("refresh");
        assertTrue(waitFor(() -> "New".equals(textOf("headline"))));
    }

    /** refresh_variable refreshes a server variable as well when the start-up names a content id. */
    @Test
    public void refreshesServerVariableUnderAContentId() throws Exception {
        serve("variables.json", "{\"headline\": \"Old\"}");
        // Adds a start_content_id, which the plain `start` helper does not set.
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"act_vars\", \"start_content_id\": \"c1\"}");
        activity = launch().get();
        // Waits for the view itself first, because `textOf` on a missing view cannot be checked.
        assertTrue(waitFor(() -> view("headline") != null && "Old".equals(textOf("headline"))));
        serve("variables.json", "{\"headline\": \"New\"}");
        tap("refresh");
        assertTrue(waitFor(() -> "New".equals(textOf("headline"))));
    }

    /** set_layer_property sets the text of another component. */
    @Test
    public void setsLayerProperty() throws Exception {
        start("act_vars");
        tap("paint");
        assertTrue(waitFor(() -> "painted".equals(textOf("greeting"))));
    }

    /** mark_content_read reports the content as read to the server. */
    @Test
    public void marksContentRead() throws Exception {
        start("act_vars");
        tap("read");
        // The report only needs to mention story1 somewhere in its parameters.
        assertTrue(waitFor(() -> server.calls("report").stream().anyMatch(c -> c.params.toString().contains("story1"))));
    }

    /** refresh_scene marks the shown scene's template stale, so the poller fetches it again. */
    @Test
    public void refreshesScene() throws Exception {
        start("act_vars");
        // Counts the earlier scene calls, so the new fetch is found by index.
        int before = server.calls("scene").size();
        tap("stale");
        // Advances the clock past the poll interval so the poller runs after the template was
        // marked stale.
        idle(6000);
        assertTrue(waitFor(() -> server.calls("scene").size() == before + 1));
        // Index `before` is the first scene call made after the tap.
        assertEquals("act_vars", server.calls("scene").get(before).params.get("id"));
    }
}
