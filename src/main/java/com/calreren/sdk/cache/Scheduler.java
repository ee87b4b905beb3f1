/*
 * Coordinates scene reloads and repeating timers across the app, driven by lifecycle callbacks.
 * resume rebuilds the page list from the current and drawer scenes and starts PollLoopTask on the
 * UI thread, while suspend and pauseAll set paused and stop it. onPageVisible creates timers for
 * timed DelayActions; TickTask, removeNode and removeTimerFor drop them through removeTimer.
 * staleIds and pendingNames remember pages already picked, and onStop empties them so those pages
 * qualify again.
 */
package com.calreren.sdk.cache;

import android.os.Handler;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.DelayAction;
import com.calreren.sdk.scene.SceneState;

import java.util.ArrayList;
import java.util.List;

public class Scheduler implements Lifecycle
{
    private static Scheduler instance = null;
    /**
     * Scene nodes scanned by PollLoopTask; collect fills it children first and skips repeats.
     */
    List<SceneState> pages = new ArrayList<SceneState>();
    List<String> staleIds = new ArrayList<String>();
    List<String> pendingNames = new ArrayList<String>();
    Handler handler;
    /**
     * PollLoopTask checks this before reloading or reposting; suspend sets it and resume clears
     * it.
     */
    boolean paused = false;
    private List<RefreshTimer> timers = new ArrayList<RefreshTimer>();

    static
    {
        Scheduler.class.getSimpleName();
    }

    private Scheduler()
    {
    }

    public static Scheduler getInstance()
    {
        if(instance == null)
        {
            synchronized(Scheduler.class)
            {
                instance = new Scheduler();
            }
        }

        return instance;
    }

    /**
     * Depth-first walk that adds children before their parent, so a parent is scanned after its
     * descendants; null pages and repeats are skipped.
     */
    private void collect(SceneState page)
    {
        if(page == null)
        {
            return;
        }
        if(page.getChildren() != null)
        {
            for(SceneState child : page.getChildren())
            {
                collect(child);
            }
        }
        if(!pages.contains(page))
        {
            pages.add(page);
        }
    }

    private RefreshTimer findTimer(DelayAction action)
    {
        RefreshTimer timer = null;
        for(RefreshTimer t: timers)
        {
            // Matches by reference and returns the first timer for the action, or null.
            if(t.delayAction == action)
            {
                timer = t;
                break;
            }
        }

        return timer;
    }

    private void startPollingLater()
    {
        CalrerenCore.getInstance().runOnUiThread(new StartPollingTask(this));
    }

    private void stopPollingLater()
    {
        CalrerenCore.getInstance().runOnUiThread(new StopPollingTask(this));
    }

    /**
     * Only timed actions get a new timer. An existing timer is restarted, which resets its count,
     * and untimed actions without one are ignored.
     */
    public final void onPageVisible(DelayAction delay)
    {
        if(delay == null || delay.isDestroyed())
        {
            return;
        }
        if(delay.isTimed() && findTimer(delay) == null)
        {
            RefreshTimer timer = new RefreshTimer(delay);
            timers.add(timer);
        }
        RefreshTimer found = findTimer(delay);
        if(found != null)
        {
            found.start();
        }
    }

    public final void removeNode(SceneState state)
    {
        if(state != null)
        {
            // Matches are gathered first because removeTimer removes from timers, which would make
            // the for-each throw ConcurrentModificationException.
            List<RefreshTimer> timersToRemove = new ArrayList<RefreshTimer>();
            for(RefreshTimer timer : timers)
            {
                if(timer != null && timer.delayAction != null && timer.delayAction.getSceneState() == state)
                {
                    timersToRemove.add(timer);
                }
            }
            for(RefreshTimer timer : timersToRemove)
            {
                removeTimer(timer);
            }
            timersToRemove.clear();
            if(state.getChildren() != null)
            {
                for(SceneState pg : state.getChildren())
                {
                    // Children's timers are removed too, but the nodes themselves stay in pages.
                    removeNode(pg);
                }
            }
        }
    }

    final void removeTimer(RefreshTimer timer)
    {
        timer.stop();
        timers.remove(timer);
    }

    /**
     * Removes only the first page whose id or last box name matches, then restarts polling even
     * when name is null or nothing matched.
     */
    public final void removeNamed(String name, boolean withDescendants)
    {
        if(name != null)
        {
            SceneState toRemove = null;
            for(SceneState state : pages)
            {
                if(state != null && (Helpers.textEquals(state.getId(), name, true) || (state.getLastBox() != null && Helpers.textEquals(
                        state.getLastBox().getName(),
                        name,
                        true))))
                {
                    toRemove = state;
                    break;
                }
            }
            if(toRemove != null)
            {
                pages.remove(toRemove);
            }
        }
        startPollingLater();
    }

    @Override
    public final void onAppCreated()
    {
    }

    public final void removeTimerFor(DelayAction action)
    {
        for(RefreshTimer timer : timers)
        {
            if(action == timer.delayAction)
            {
                removeTimer(timer);
                // Leaving right after the removal keeps the iterator from seeing the changed list.
                break;
            }

        }
    }

    @Override
    public final void onStart()
    {
    }

    @Override
    public final void onActivityCreated()
    {
    }

    @Override
    public final void onReset()
    {
    }

    /**
     * Besides pausing, forgets recorded ids so every page can be picked again after the next
     * resume.
     */
    @Override
    public final void onStop()
    {
        pauseAll();
        clearCaches();
    }

    @Override
    public final void onResume()
    {
        // start restarts each timer from count zero with the action's full repeat count.
        for(RefreshTimer timer : timers)
        {
            if(timer != null)
            {
                timer.start();
            }
        }
        resume();
    }

    @Override
    public final void onPause()
    {
        pauseAll();
    }

    @Override
    public final void onDestroy()
    {
    }

    @Override
    public final void onTrimMemory()
    {
    }

    public final void pauseAll()
    {
        for(RefreshTimer timer : timers)
        {
            if(timer != null)
            {
                timer.stop();
            }
        }
        suspend();
    }

    public final void clearCaches()
    {
        staleIds.clear();
        pendingNames.clear();
    }

    /**
     * The stop is posted before the page list is rebuilt. Polling starts again only when an
     * activity has a current scene; otherwise pages stays empty.
     */
    public final void resume()
    {
        stopPollingLater();
        paused = false;
        pages.clear();
        if(CalrerenCore.getInstance().getActivity() != null)
        {
            SceneState current = CalrerenCore.getInstance().getActivity().getCurrentScene();
            if(current != null)
            {
                collect(current);
                collect(CalrerenCore.getInstance().getActivity().getDrawerScene());
                startPollingLater();
            }
        }
    }

    public final void suspend()
    {
        if(CalrerenCore.getInstance().getActivity() != null)
        {
            CalrerenCore.getInstance().getActivity().cancelNavigationTask();
        }
        paused = true;
        stopPollingLater();
    }
}
