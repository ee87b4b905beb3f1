/*
 * Scans the scheduler's collected pages for one whose definition is stale, or that has an id but
 * no definition yet, and hands it to the activity: frozen pages go through replaceReplicator and
 * others through reloadScene. Ids already picked are recorded in staleIds or pendingNames so they
 * are skipped on later passes. When no page qualifies, the task reposts itself every five seconds;
 * once a page is found, it is not reposted.
 */
package com.calreren.sdk.cache;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.ui.activity.JGOMainActivity;

final class PollLoopTask implements Runnable
{
    private StartPollingTask task;

    PollLoopTask(StartPollingTask startTask)
    {
        task = startTask;
    }

    @Override
    public final void run()
    {
        // Pick the first page with a stale definition or a not yet requested id.
        SceneState page = null;
        for(SceneState state : task.scheduler.pages)
        {
            page = state;
            SceneTemplate definition = state.getDefinition();
            String id = state.getId();
            if(definition != null)
            {
                if(definition.isStale() && !task.scheduler.staleIds.contains(definition.getId()))
                {
                    // A zero ttl records the id; any other ttl leaves it unrecorded, so the same
                    // page can be picked again on a later pass.
                    if(state.getDefinition().getTtl() == 0L)
                    {
                        task.scheduler.staleIds.add(state.getDefinition().getId());
                    }
                    break;
                }
            }
            else
            {
                if(StringUtils.isNotEmpty(id) && !task.scheduler.pendingNames.contains(id))
                {
                    task.scheduler.pendingNames.add(id);
                    break;
                }
            }
            // Reset at the end of each pass so page is null after the loop unless a break kept it.
            page = null;
        }
        // Ids added above stay recorded even when paused.
        if(!task.scheduler.paused)
        {
            if(page != null)
            {
                if(CalrerenCore.getInstance().getActivity() != null)
                {
                    if(page.isFrozen())
                    {
                        CalrerenCore.getInstance().getActivity();
                        JGOMainActivity.replaceReplicator(page);
                    }
                    else
                    {
                        CalrerenCore.getInstance().getActivity().reloadScene(page);
                    }
                }
            }
            else
            {
                task.scheduler.handler.postDelayed(PollLoopTask.this, 5000L);
            }
        }
    }
}
