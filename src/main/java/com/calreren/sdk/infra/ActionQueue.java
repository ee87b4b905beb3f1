/*
 * Queue that runs actions coming from gestures, timers and other classes one batch at a time.
 * Ordinary actions go into pendingActions. runNext moves the whole batch into finishedActions,
 * never on the main thread, and runFinished passes each action to ActionHandler.processAction,
 * then calls runNext again until nothing is pending. AdjustUiAction items wait in uiTasks and run
 * together on the main looper through UiTaskRunnable once pending work is drained. The running
 * flag, shared with UiTaskRunnable, keeps a second drain from starting mid-batch. Type 1 or 5
 * actions flush all three lists.
 */
package com.calreren.sdk.infra;

import android.os.Handler;
import android.os.Looper;

import com.calreren.sdk.action.Action;
import com.calreren.sdk.action.AdjustUiAction;
import com.calreren.sdk.action.AnimateAction;
import com.calreren.sdk.action.ExpandoAction;
import com.calreren.sdk.action.InvokeAction;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.reporting.AnalyticsTracker;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.ActionNode;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.DelayAction;
import com.calreren.sdk.scene.PressableComponent;
import com.calreren.sdk.scene.SwipeComponent;
import com.calreren.sdk.ui.animation.ViewTransitioner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * This class is responsible for running actions in the action queue.
 * 
 */
public class ActionQueue implements Lifecycle {
	static {
		ActionQueue.class.getSimpleName();
	}

	private static ActionQueue instance = null;

	/**
	 * Actions submitted but not yet started; drainPending moves its whole contents out in one
	 * locked step.
	 */
	private final List<Action> pendingActions = Collections
			.synchronizedList(new ArrayList());

	/**
	 * The batch being handed to processAction, taken from the front one at a time by pollFinished.
	 */
	private final List<Action> finishedActions = Collections
			.synchronizedList(new ArrayList());

	/**
	 * UI adjustments kept apart from other actions and run in order on the main looper by
	 * UiTaskRunnable, which reads and clears this list directly.
	 */
	final List<AdjustUiAction> uiTasks = Collections
			.synchronizedList(new LinkedList());

	/**
	 * True while a batch or a UI pass is in progress; runNext starts nothing while it is set, and
	 * showUiTasks ignores it only during a view animation.
	 */
	boolean running = false;

	/**
	 * Time of the last accepted type 1 or 5 action, used to drop another such action arriving
	 * within 250 ms.
	 */
	private long lastActionTime = 0L;

	private ActionQueue()
	{ }

	/**
	 * Returns an instance of the ActionQueue class.
	 * 
	 * @return ActionQueue instance
	 */
	public static ActionQueue getInstance() {

		if (instance == null) {

			synchronized (ActionQueue.class) {
				instance = new ActionQueue();
			}
		}
		return instance;
	}

	/**
	 * This method is responsible for scheduling two actions.
	 */
	final void enqueueWithFollowUp(Action action1, Action action2) 
	{
		// The follow-up goes through the main looper 100 ms later, so it always lands after
		// action1 has been added to the queue.
		submit(action1);
		if (action2 != null) {
			new Handler(Looper.getMainLooper()).postDelayed(
					new ActionRunnable(this, action2), 100L);
		}
	}

	/**
	 * Asks for confirmation first when the component requires it,
	 * otherwise schedules the actions directly.
	 */
	private void dispatchOrRun(Action action1, Action action2, Component component)
	{
		// The dialog is used only when the component has a confirmation, requires it, and has
		// press actions. Both actions then wait for the positive button.
		if ((component != null) && (component.hasConfirmation())
				&& (component.isConfirmRequired())
				&& (component.getPressActions() != null)) {
			CalrerenCore
					.getInstance()
					.runOnUiThread(
							new ConfirmDialogTask(this, component, action1,
									action2));
		} else
			enqueueWithFollowUp(action1, action2);
	}

	/**
	 * Resets the given action, if any.
	 */
	public static void finishAction(Action action) {
		if (action != null)
			action.reset();
	}

	/**
	 * This method decides whether or not to run the next action.
	 */
	final void runNext() {
		// With nothing pending, invoke keys are cleared and the UI tasks get their turn. Otherwise
		// the batch is drained, handed to a new thread when called on the main thread.
		if (!running)
			if (pendingCount() == 0) {
				InvokeAction.clearPendingKeys();
				showUiTasks();
			} else if (CommonUtils.isMainThread()) {
				ProcessPendingRunnable processPending = new ProcessPendingRunnable(
						this);
				new Thread(processPending).start();
			} else {
				drainPending();
			}
	}

	final void drainPending() {
		if (pendingCount() != 0) {
			// running is set before the swap so that runNext calls made by submits during this
			// batch return early.
			running = true;

			List<Action> list;
			synchronized (pendingActions) {
				list = Collections
						.synchronizedList(new ArrayList(pendingActions));
				pendingActions.clear();
			}

			// Anything left in finishedActions is reset and dropped first, so only the new batch
			// is processed.
			clearFinished();

			synchronized (finishedActions) {
				finishedActions.addAll(list);
			}
			runFinished();
		}
	}

	private void clearPending() {
		synchronized (pendingActions) {
			while (pendingActions.size() > 0) {
				Action task = (Action) pendingActions.remove(0);
				if (task != null)
					task.reset();
			}
		}
	}

	private int pendingCount() {
		synchronized (pendingActions) {
			return pendingActions.size();
		}
	}

	/**
	 * UI tasks may start when nothing is pending, or when the first pending action is an
	 * AnimateAction or ExpandoAction while a view animates. For example, pending [AnimateAction]
	 * gives true with animating set and false without it.
	 */
	private boolean canRunNow() {
		boolean flag;
		if (pendingCount() == 0) {
			flag = true;
		} else {
			Action task;
			synchronized (pendingActions) {
				task = (Action) pendingActions.get(0);
			}
			flag = (task != null)
					&& (((task instanceof AnimateAction))
							|| ((task instanceof ExpandoAction))) && (ViewTransitioner.animating);
		}
		return flag;
	}

	private Action pollFinished() {
		synchronized (finishedActions) {
			Action task;
			if (finishedActions.size() > 0) {
				task = (Action) finishedActions.remove(0);
			} else
				task = null;

			return task;
		}
	}

	private void clearFinished() {
		synchronized (finishedActions) {
			while (finishedActions.size() > 0) {
				Action task = (Action) finishedActions.remove(0);
				if (task != null)
					task.reset();
			}
		}
	}

	private void runFinished() {
		Action task = pollFinished();
		// Actions submitted during the loop stay in pendingActions because running is set; the
		// runNext call after the loop picks them up.
		while (task != null) {
			ActionHandler.getInstance();
			ActionHandler.processAction(task);
			task = pollFinished();
		}
		running = false;
		runNext();
	}

	private boolean hasUiTasks() {
		synchronized (uiTasks) {
			return uiTasks.size() > 0;
		}
	}

	private void showUiTasks() {
		// A UI pass starts only if no batch runs or a view animates, UI tasks exist, and no pass
		// is already scheduled. The core's camera-pending flag marks a scheduled pass; when there
		// is no pass to run, the flag is cleared.
		if ((!running) || (ViewTransitioner.animating)) {
			if (hasUiTasks()) {
				if (!CalrerenCore.getInstance().isCameraPending()) {
					CalrerenCore.getInstance().setCameraPending(true);
					running = true;
					UiTaskRunnable uiTaskRunnable = new UiTaskRunnable(this);
					// The pass runs at once during an animation and after 50 ms otherwise.
					new Handler(Looper.getMainLooper()).postDelayed(
							uiTaskRunnable, ViewTransitioner.animating ? 0L
									: 50L);
				}
			}
			else
				CalrerenCore.getInstance().setCameraPending(false);
		}
		else
			CalrerenCore.getInstance().setCameraPending(false);
	}

	private void clearUiTasks() {
		synchronized (uiTasks) {
			for (AdjustUiAction task : uiTasks)
				task.reset();
			uiTasks.clear();
		}
	}

	public final synchronized void submit(Action task) {

		if (task != null) {

			// Types 1 and 5 are reset points. lastActionTime only moves when one is accepted: one
			// at t=1000 is accepted, one at 1200 (gap 200) is dropped, and one at 1300 (gap 300)
			// is accepted. An accepted one clears the core's pending work and all three lists
			// before being queued.
			if ((task.getType() == 5) || (task.getType() == 1)) {

				long time = System.currentTimeMillis() - lastActionTime;

				if (time < 250L) {
					return;
				}

				lastActionTime = System.currentTimeMillis();

				// running is cleared only when no UI pass is scheduled, so a pass already posted
				// keeps its flag until it finishes.
				if (!CalrerenCore.getInstance().isCameraPending()) {
					running = false;
					// getActivity may be null when no activity is attached.
					if (CalrerenCore.getInstance().getActivity() != null)
						CalrerenCore.getInstance().getActivity()
								.hideProgressIfIdle();
				}
				CalrerenCore.getInstance().clearPending();
				clearPending();
				clearFinished();
				clearUiTasks();
			}
			if ((task instanceof AdjustUiAction)) {
				boolean flag = true;
				// Only the last queued UI task is compared through isSameAs, so an adjacent
				// duplicate is skipped and a non-adjacent one is kept.
				if (hasUiTasks()) {
					synchronized (uiTasks) {
						int i = uiTasks.size() - 1;
						if (i >= 0) {
							AdjustUiAction task1 = (AdjustUiAction) uiTasks
									.get(i);
							if ((task1 != null) && (task.isSameAs(task1))) {
								flag = false;
							}
						}
					}
				}

				if (flag) {
					synchronized (uiTasks) {
						uiTasks.add((AdjustUiAction) task);
					}
				}
				if (canRunNow())
					showUiTasks();
			} else {
				synchronized (pendingActions) {
					pendingActions.add(task);
				}
				runNext();
			}

		}
	}

	/**
	 * Each gesture or timer entry point builds an action from the source's handlers, tags it with
	 * the source and a subtype, logs it, sends an analytics event and dispatches it. The subtypes
	 * are 13 for timer, 2 for press, 6 for pull, 11 for shake, and 9 and 10 for swipes. A null
	 * action does nothing.
	 */
	public final void onTimerFire(DelayAction delayAction) {
		Action task = Action.create(delayAction, delayAction.getDoneHandler());
		if (task != null) {
			task.setScene(delayAction);
			task.setSubtype(13);
			String s = "timer fire: " + task.describe();
			ReportManager.getInstance().logInfoSimple(
					LogCategory.TIMER_FIRE, s);
			AnalyticsTracker.getInstance().sendEvent("Application",
					LogCategory.TIMER_FIRE, s);
			dispatchOrRun(task, null, delayAction);
		}
	}

	public final void onButtonPress(Component component) {
		Action task1 = Action.create(component, component.getPressActions());
		if (task1 != null) {
			task1.setScene(component);
			task1.setSubtype(2);
			String s = "button press: " + task1.describe();
			ReportManager.getInstance().logInfoSimple(
					LogCategory.BUTTON_PRESS, s);
			AnalyticsTracker.getInstance().sendEvent("Application",
					LogCategory.BUTTON_PRESS, s);
			// Only button presses build a second action from follow-up actions; it is queued 100
			// ms after the first, including after a confirmation.
			Action task2 = Action.create(component,
					component.getFollowUpActions());
			dispatchOrRun(task1, task2, component);
		}
	}

	public final void onPull(ActionNode node) {
		Action task1 = Action.create(node, node.getActionHandler());
		if (task1 != null) {
			task1.setScene(node);
			task1.setSubtype(6);
			String s = "pull: " + task1.describe();
			ReportManager.getInstance().logInfoSimple(LogCategory.PULL,
					s);
			AnalyticsTracker.getInstance().sendEvent("Application",
					LogCategory.PULL, s);
			dispatchOrRun(task1, null, node);
		}
	}

	public final void onShake(PressableComponent component) {
		Action task = Action.create(component, component.getActionHandler());
		if (task != null) {
			task.setScene(component);
			task.setSubtype(11);
			String s = "shake: " + task.describe();

			ReportManager.getInstance().logInfoSimple(LogCategory.SHAKE, s);
			AnalyticsTracker.getInstance().sendEvent("Application",
					LogCategory.SHAKE, s);

			dispatchOrRun(task, null, component);
		}
	}

	public final void onSwipeLeft(SwipeComponent component) {
		Action task = Action.create(component, component.getSwipeLeftActionHandler());
		if (task != null) {
			task.setScene(component);
			task.setSubtype(9);
			String s = "swipe_left: " + task.describe();

			ReportManager.getInstance().logInfoSimple(LogCategory.SWIPE_LEFT,
					s);
			AnalyticsTracker.getInstance().sendEvent("Application",
					LogCategory.SWIPE_LEFT, s);

			dispatchOrRun(task, null, component);
		}
	}

	public final void onSwipeRight(SwipeComponent component) {
		Action task = Action.create(component, component.getSwipeRightActionHandler());
		if (task != null) {
			task.setScene(component);
			task.setSubtype(10);
			String s = "swipe_right: " + task.describe();

			ReportManager.getInstance().logInfoSimple(LogCategory.SWIPE_RIGHT,
					s);
			AnalyticsTracker.getInstance().sendEvent("Application",
					LogCategory.SWIPE_RIGHT, s);

			dispatchOrRun(task, null, component);
		}
	}

	final void submitAndRun(Action task) {
		// Pending actions are reset and discarded first. Finished and UI lists are left as they
		// are, and submit's 250 ms throttle still applies.
		clearPending();
		submit(task);
	}

	@Override
	public final void onReset() {
		onPause();
		// Beyond onPause, zeroing the throttle time lets the next type 1 or 5 action through at
		// once.
		lastActionTime = 0L;
	}

	@Override
	public final void onActivityCreated() {
	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void onResume() {
	}

	@Override
	public final void onAppCreated() {
	}

	@Override
	public final void onStop() {
	}

	@Override
	public final void onDestroy() {
	}

	@Override
	public final void onTrimMemory() {
	}

	@Override
	public final void onPause() {
		// All queued actions in the three lists are reset and running is cleared. Runnables
		// already posted to a Handler are not removed and may still run afterwards.
		clearPending();
		clearFinished();
		clearUiTasks();
		running = false;
	}

	public final void resetRunning() {
		running = false;
	}

	public final void resetActionTime() {
		lastActionTime = 0L;
	}
}
