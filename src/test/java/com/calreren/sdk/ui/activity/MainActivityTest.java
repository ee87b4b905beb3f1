package com.calreren.sdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calreren.sdk.AppTestBase;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheStartSceneFromTheServer() {
        JGOMainActivity activity = launch().get();
        assertTrue(waitFor(() -> activity.getCurrentScene() != null));
        assertEquals("home", activity.getCurrentScene().getId());
        assertEquals(1, server.calls("startup").size());
    }
}
