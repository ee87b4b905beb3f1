/*
 * Runs the loading steps a scene needs one at a time: startup, fences, and loading of scenes not
 * yet present. sync cancels whatever is running, walks the scene tree to queue missing scenes,
 * puts fences and then startup in front unless they are done, and starts the head entry. The head
 * stays queued while its work runs; advance, completeFences and skipAction remove it and start the
 * next one. After a cancel, busy blocks new starts until the next sync.
 */
package com.calreren.sdk.fence;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SyncSequencer implements Lifecycle {
    private static final String STARTUP = "startup";
    private static final String FENCES = "fences";
    private static final String TAG = SyncSequencer.class.getSimpleName();
    private static SyncSequencer instance = null;

    /**
     * Ordered queue; the entry at index 0 is the step that is running or about to run.
     */
    private List<String> pendingActions = new ArrayList<>();
    /**
     * Names already expanded in the current sync, which prevents repeats and cycles between
     * scenes.
     */
    private List<String> visitedActions = new ArrayList<>();
    private boolean startupDone = false;
    private boolean fencesDone = false;
    private boolean busy = false;
    private SceneLoader pendingRequest;

    private SyncSequencer() {
    }

    public static SyncSequencer getInstance() {
        if (instance == null) {
            synchronized (SyncSequencer.class) {
                instance = new SyncSequencer();
            }
        }
        return instance;
    }

    private void visitNode(SceneState scene, int level) {
        // Only levels 0 to 3 of child scenes are visited.
        if (scene == null || scene.getId() == null || level > 3) return;
        String id = scene.getId();
        if (visitedActions.contains(id)) return;

        expandAction(id, 0);

        if (scene.getRootBox() != null && scene.getRootBox().getAction() != null) {
            expandAction(scene.getRootBox().getAction().getName(), 0);
        }

        for (SceneState child : scene.getChildren()) {
            visitNode(child, level + 1);
        }
    }

    private void moveToFront(String name) {
        // Removing the name first keeps it in the queue only once when an earlier sync already
        // queued it.
        if (StringUtils.isNotMinusOne(name)) {
            pendingActions.remove(name);
            pendingActions.add(0, name);
        }
    }

    /**
     * A name that already has a scene template is not queued; its action names are expanded
     * instead, up to level 3. A name without a template is moved to the front, so scenes found
     * later end up ahead of those found earlier.
     */
    private void expandAction(String name, int level) {
        if (level > 3 || name == null) return;
        if (visitedActions.contains(name)) return;

        visitedActions.add(name);

        SceneTemplate target = CalrerenCore.getInstance().settings.getScene(name);
        if (target == null) {
            moveToFront(name);
        } else {
            // expand the scene's own actions
            for (String action : target.getActionsList()) {
                expandAction(action, level + 1);
            }
        }
    }

    private void cancel() {
        // Leaves busy true, so processNext starts nothing until sync clears it; after onPause or
        // clearAll the queue stays idle.
        busy = true;
        StartupManager.getInstance().pause();
        FenceRequester.getInstance().stop();
        if (pendingRequest != null) pendingRequest.cancel();
    }

    private void processNext() {
        // The head entry is only read here; the completion callbacks remove it.
        if (pendingActions.size() == 0 || busy) return;

        // check sequencing
        String next = pendingActions.get(0);
        if (Helpers.textEquals(next, STARTUP, false)) {
            StartupManager.getInstance().start(2);
        } else if (Helpers.textEquals(next, FENCES, false)) {
            FenceRequester.getInstance().requestFences();
        } else {
            if (pendingRequest != null) pendingRequest.cancel();
            pendingRequest = new SceneLoader();
            // A scene load replaces any previous loader, which is cancelled first.
            pendingRequest.startLoad(null, next, 2);
        }
    }

    public final synchronized void sync(SceneState scene) {
        cancel();
        // cancel set busy, so it is cleared here to let this sync start the head entry.
        busy = false;

        // recalc queue
        visitedActions.clear();
        visitNode(scene, 0);

        // these always move to the front
        if (!fencesDone) moveToFront(FENCES);
        // Startup is moved last so that it runs first: [a, b] becomes [fences, a, b] and then
        // [startup, fences, a, b].
        if (!startupDone) moveToFront(STARTUP);

        processNext();
    }

    public final synchronized void advance(boolean reportChange) {
        if (pendingActions.size() > 0)
            pendingActions.remove(0);

        // With reportChange the head is dropped but nothing new is started here.
        if (reportChange) return;

        if (!busy) {
            ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_STARTUP, "nothing has changed, move on...");
            processNext();
        }
    }

    @Override
    public final void onAppCreated() {
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void onReset() {
        clearAll();
        startupDone = fencesDone = false;
        visitedActions.clear();
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onPause() {
        cancel();
        // Pausing forgets that startup and fences ran, so the next sync queues both again.
        startupDone = fencesDone = false;
    }

    @Override
    public final void onActivityCreated() {
    }

    @Override
    public final void onTrimMemory() {
    }

    public final void markStartupDone() {
        startupDone = true;
    }

    public final void markFencesDone() {
        fencesDone = false;
    }

    public final synchronized void clearAll() {
        cancel();
        pendingActions.clear();
    }

    public final synchronized void completeFences() {
        fencesDone = true;
        // Removes the head entry, whatever it is, then starts the next one.
        if (pendingActions.size() > 0) pendingActions.remove(0);
        processNext();
    }

    public final synchronized void skipAction() {
        if (pendingActions.size() > 0) pendingActions.remove(0);
        // Starts nothing while busy after a cancel.
        if (!busy) processNext();
    }
}
