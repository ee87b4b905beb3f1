/*
 * Checks JGOMainActivity's start paths. A plain launch shows the splash with a filling loading
 * bar, fetches startup once, shows the home scene and hides the splash. A deep link intent opens
 * the scene and content named in its query.
 */
package com.calreren.sdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.calreren.sdk.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.time.Duration;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheStartSceneFromTheServer() {
        // the splash and its loading bar, which fills while the device is slow to go on
        ActivityController<JGOMainActivity> controller = Robolectric.buildActivity(JGOMainActivity.class).create();
        JGOMainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.splashView.getVisibility());
        // Only create has run at this point. 300 ms of looper time lets the loading bar advance
        // before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Canvas canvas = new Canvas();
        activity.splashView.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // A right edge above zero means part of the bar was drawn. The legacy canvas shadow
        // records the last rectangle drawn.
        assertTrue(drawn.getLastDrawnRect().right > 0);

        // The remaining lifecycle steps run only now, after the splash has been checked.
        controller.start().resume().visible();
        assertTrue(waitFor(() -> activity.getVisibleScene().getVisibility() == View.VISIBLE
                && activity.getVisibleScene().getContentModel() != null));
        assertEquals("home", activity.getCurrentScene().getId());
        // Exactly one startup call over the whole launch.
        assertEquals(1, server.calls("startup").size());
        assertEquals(View.GONE, activity.splashView.getVisibility());
    }

    @Test
    public void aDeepLinkOpensTheSceneItNames() {
        // sceneId and contentId in the query select the scene nav_b and the content c2.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("example://open?sceneId=nav_b&contentId=c2"));
        JGOMainActivity activity = Robolectric.buildActivity(JGOMainActivity.class, link).setup().get();
        // The visible scene's content model takes its id from sceneId and its content key from
        // contentId.
        assertTrue(waitFor(() -> activity.getVisibleScene().getContentModel() != null
                && "nav_b".equals(activity.getVisibleScene().getContentModel().getId())));
        assertEquals("c2", activity.getVisibleScene().getContentModel().getContentKey());
    }
}
