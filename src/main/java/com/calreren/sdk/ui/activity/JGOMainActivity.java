/*
 * Hosts a scene-driven UI inside a DrawerLayout whose content frame stacks a splash image, a
 * loading bar, two full-screen scene layers, a progress spinner and a status text, with one drawer
 * container beside it. Navigation, tray, animation and replicator actions arrive as static or
 * instance calls, start background tasks or a SceneLoader, and end in switchScene or
 * transitionScene, which swap the visible layer, update the navigation stack and finish the
 * action. addComponent and createContainerView walk a component tree, create one view per
 * supported component type and record each scene's container in sceneViews, so that later lookups
 * and releases can find it. After a transition the activity checks deep-link parameters and then
 * the stored push target, and may queue one more navigation. Lifecycle callbacks forward start,
 * pause, resume and stop to the core and report singletons.
 */
package com.calreren.sdk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbAccessory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gcm.GCMRegistrar;
import com.calreren.sdk.DrawableIds;
import com.calreren.sdk.MipmapIds;
import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.action.AnimateAction;
import com.calreren.sdk.action.ChangeTrayAction;
import com.calreren.sdk.action.EventNames;
import com.calreren.sdk.action.ExpandoAction;
import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.action.ReplaceReplicatorAction;
import com.calreren.sdk.action.TrayPanelAction;
import com.calreren.sdk.cache.Scheduler;
import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.expression.ExpressionResolver;
import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.fence.SceneLoader;
import com.calreren.sdk.fence.StartupManager;
import com.calreren.sdk.fence.SyncSequencer;
import com.calreren.sdk.infra.ActionHandler;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.NavigationStack;
import com.calreren.sdk.infra.PermissionManager;
import com.calreren.sdk.infra.ScreenUtils;
import com.calreren.sdk.infra.usb.AppState;
import com.calreren.sdk.location.LocationTracker;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.LocaleInfo;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.reporting.AnalyticsTracker;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.ArcShape;
import com.calreren.sdk.scene.BackgroundImage;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.scene.DelayAction;
import com.calreren.sdk.scene.Element;
import com.calreren.sdk.scene.FormComponent;
import com.calreren.sdk.scene.Gradient;
import com.calreren.sdk.scene.PressableComponent;
import com.calreren.sdk.scene.ReplicationBox;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.scene.SceneTemplate;
import com.calreren.sdk.scene.SwipeComponent;
import com.calreren.sdk.scene.TextComponent;
import com.calreren.sdk.scene.VariableStore;
import com.calreren.sdk.style.CompositeKey;
import com.calreren.sdk.style.FontSizeParser;
import com.calreren.sdk.session.SessionManager;
import com.calreren.sdk.share.TwitterManager;
import com.calreren.sdk.ui.animation.ViewTransitioner;
import com.calreren.sdk.ui.view.ArcProgressView;
import com.calreren.sdk.ui.view.ContainerView;
import com.calreren.sdk.ui.view.ContentSource;
import com.calreren.sdk.ui.view.HostView;
import com.calreren.sdk.ui.view.LoadingBarView;
import com.calreren.sdk.ui.view.PullToRefreshLayout;
import com.calreren.sdk.ui.view.ScrollContainer;
import com.calreren.sdk.ui.view.StyledTextView;
import com.calreren.sdk.ui.view.SwipeableScrollView;
import com.calreren.sdk.ui.view.ValidatedEditText;
import com.calreren.sdk.ui.view.VisibilityLayout;
import com.calreren.sdk.ui.view.ZoomableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * As the drawer listener, the activity reports the drawer's scene as the viewed scene when the
 * drawer opens and ends that report when it closes.
 */
public class JGOMainActivity extends Activity implements DrawerLayout.DrawerListener {
	DrawerLayout drawerLayout;
	LoadingBarView splashView;
	ContainerView drawerView;
	ProgressBar progressBar;
	TextView statusText;
	/**
	 * Set in onCreate and cleared by the first transitionScene, which hides the splash views;
	 * showProgressIfNeeded acts only while it is true.
	 */
	boolean showingSplash;
	/**
	 * Null until a scene is shown; transitionScene, onPause, onResume and the push and deep-link
	 * checks treat null as "nothing shown yet".
	 */
	SceneState currentScene;
	private FrameLayout contentLayer;
	/**
	 * Set by resetState and restored from saved state under "extras_cleared_out"; while true,
	 * onCreate and onNewIntent skip parsing intents into intentParams.
	 */
	private boolean extrasCleared = false;
	/**
	 * Deep-link key/value pairs: "sceneId" and "contentId" drive checkContentIdNavigation, and
	 * "has_navto_sceneid" marks that the check has already run for this set.
	 */
	private Map<String, String> intentParams = new HashMap<>();
	/**
	 * Time of the last accepted back press, used by onBackPressed to drop presses that come less
	 * than 500 ms later.
	 */
	private long lastBackPressTime = 0L;
	private ImageView splashImage;
	/**
	 * Set by navigateToUrl and cleared by clearPendingNavigate and onPause; while true,
	 * hideProgressIfIdle does not hide the loader.
	 */
	private boolean pendingNavigation;
	/**
	 * When this or suppressStop is set, onPause only notifies the report manager instead of
	 * pausing the core, and onStart takes the matching short path and clears both flags.
	 */
	private boolean resumingFromPause = false;
	/**
	 * Makes showServicesPrompt run once; resetState clears it so the prompt can show again.
	 */
	boolean permissionsRequested = false;
	private boolean suppressStop = false;
	/**
	 * The two top-level scene layers; getVisibleScene and getHiddenScene choose between them by
	 * sceneLayerOne's visibility alone, so one of them counts as visible even when both are gone.
	 */
	private ContainerView sceneLayerOne, sceneLayerTwo;
	/**
	 * Maps a scene model to the container that shows it; filled by createContainerView and by form
	 * layouts in addComponent, emptied by navigateTo and resetState, and trimmed by
	 * releaseSceneView and transitionScene.
	 */
	private Map<SceneState, ContainerView> sceneViews = new HashMap<>();

	private List<SwipeComponent> pendingDialogs = new ArrayList<>();
	/**
	 * Set by setPendingOverlay with non-null values; clearPendingOverlay nulls it only for the
	 * same instance, and checkCachedScene presses it instead of showing the services prompt.
	 */
	private PressableComponent pendingOverlay = null;
	/**
	 * The latest SceneLoader started by reloadScene; it is cancelled before a replacement is
	 * started and by resetState.
	 */
	private SceneLoader navigationTask;
	/**
	 * Created in onCreate; onActivityResult passes every result to it before handling its own
	 * request codes.
	 */
	private CallbackManager callbackManager;

	static {
		JGOMainActivity.class.getSimpleName();
	}

	/**
	 * Unwraps pull-to-refresh, scroll and swipeable wrappers to their inner content view so sizes
	 * come from the real content; any other source answers with its own content's layout params.
	 */
	private static FrameLayout.LayoutParams layoutParamsOf(ContentSource view) {
		return view instanceof PullToRefreshLayout ? ((PullToRefreshLayout)view).findContentView().getContent().getLayoutParams()
				: view instanceof ScrollContainer ? ((ScrollContainer)view).findContentView().getContent().getLayoutParams()
				: view instanceof SwipeableScrollView ? ((SwipeableScrollView)view).findContentLayout().getContent().getLayoutParams()
				: view.getContent().getLayoutParams();
	}

	/**
	 * Creates a scene entry for the template (with a null id when the template is null), loads the
	 * root box and then binds the box tree; binding reads getRootBox, so the load has to come
	 * first.
	 */
	static SceneState buildScene(SceneTemplate templateHead, String navigationContext) {
		SceneState state = VariableStore.makeEntry(null, templateHead, templateHead != null ? templateHead.getId() : null, navigationContext);
		final long t0 = System.currentTimeMillis();
		state.loadRootBox(null, true);
		final long t1 = System.currentTimeMillis();
		state.bindBoxTree(state.getRootBox());
		return state;
	}

	/**
	 * Attaches the new container to its parent first, so it has its place, visibility and
	 * position, then fills it from an included scene or from the component's inline children;
	 * visibility 0 and 8 are View.VISIBLE and View.GONE.
	 */
	private ContainerView createContainerView(ViewGroup parentView, Component parentComp, ViewGroup.LayoutParams lp, int visibility, int insertPos, int scrollBy) {
		ContainerView containerView = new ContainerView(this);
		containerView.attach(this, parentView, parentComp, lp, visibility, insertPos, scrollBy);
		if (parentComp.hasTemplateRef()) {
			// has a template reference (data source), so we must load and bind a new page
			SceneState state = parentComp.getIncludedScene();
			// The model is set even when it is null; only a non-null scene has its root box added
			// as content.
			containerView.setContentModel(state);
			if (state != null) {
				addComponent(containerView, state.getRootBox(), scrollBy);
			}
		} else {
			// does not have a template reference, so it must be an "inline" replicator with no data source;
			// it keeps the mode (0 scene, 1 drawer) that attach gave it
			containerView.markReady(scrollBy);
			List<Component> children = parentComp.getChildren();
			// Only children flagged as included get a view; the rest of the inline children are
			// skipped.
			if (children.size() > 0) {
				for (Component child : children) {
					if (child.isIncluded()) {
						addComponent(containerView, child, scrollBy);
					}
				}
			}
		}

		// The container is registered under whatever model it holds after filling, so for an
		// inline replicator the key is the model that attach left on it.
		sceneViews.put(containerView.getContentModel(), containerView);
		return containerView;
	}

	/**
	 * Climbs the parent chain and stops at the first ContainerView; it returns null when the chain
	 * ends without one.
	 */
	private ContainerView findSceneAncestor(ViewParent parent) {
		ContainerView containerView = null;
		while (parent != null) {
			if (parent instanceof ContainerView) {
				containerView = (ContainerView)parent;
				break;
			}
			parent = parent.getParent();
		}
		return containerView;
	}

	public static void doNothing() {

	}

	/**
	 * The map is cleared first so parameters from an earlier intent cannot survive; only URIs
	 * whose scheme matches the app id are parsed. For example, a query "sceneId=home&contentId=42"
	 * yields two pairs, and when the query is empty the host text is parsed the same way instead.
	 */
	private void parseIntentParams(Intent intent) {
		// If the deep link is used to open the app, the Uri contains the deep link.
		intentParams.clear();
		if (intent != null) {
			Uri data = intent.getData();
			if (data != null) {
				if (Helpers.textEquals(data.getScheme(), AccountManager.getInstance().getConfig().getAppId(), false)) {
					String text = data.getQuery();
					boolean useScheme = !StringUtils.isNotEmpty(text);
					if (useScheme)
						text = data.getHost();
					// The parsed map replaces the cleared one rather than being merged into it.
					intentParams = StringUtils.parseKeyValuePairs(text, "&", "=", true);
				}
			}
		}
	}

	/**
	 * Removes the view when it is a direct child; otherwise it searches every nested ViewGroup, so
	 * a view buried several levels deep under the container is still found.
	 */
	private void removeViewTree(ViewGroup container, ViewGroup view) {
		int index = container.indexOfChild(view);
		if (index != -1) {
			container.removeViewAt(index);
		} else {
			int sz = container.getChildCount();
			for (int k = 0; k != sz; ++k) {
				View kid = container.getChildAt(k);
				if (kid instanceof ViewGroup) {
					removeViewTree((ViewGroup)kid, view);
				}
			}
		}
	}

	/**
	 * An action whose replicator or content source is missing is finished at once, so the queue
	 * does not wait on it; otherwise the push flag is set and the scheduler and variable cache are
	 * suspended before SceneRestoreTask runs on the thread pool.
	 */
	public static void startSceneTask(ReplaceReplicatorAction action) {
		if (action.getReplicator() == null || action.getReplicator().getContentSource() == null) {
			ActionQueue.getInstance();
			ActionQueue.finishAction(action);
			return;
		}

		CalrerenCore.getInstance().setPushPending(true);
		Scheduler.getInstance().suspend();
		VarCache.getInstance().suspend();

		new SceneRestoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action);
	}

	private void openDrawerLater(final TrayPanelAction action, final int gravity) {
		runOnUiThread(new DrawerGravityRunnable(this, gravity, action));
	}

	/**
	 * An animation with a NaN start or end value, or whose target expression does not resolve to a
	 * Component, is finished at once without animating; a valid target is prepared with the end
	 * value passed before the start value, then animated.
	 */
	public static void routeAction(final AnimateAction action) {
		if (Double.isNaN(action.getFrom()) || Double.isNaN(action.getTo())) {
			ActionQueue.getInstance();
			ActionQueue.finishAction(action);
			return;
		}

		Object targetObject = ExpressionResolver.evaluate(action.getScene(), action.getTarget().getExpression(), action.getScene(), 0);
		if (targetObject != null && targetObject instanceof Component) {
			Component targetComp = (Component)targetObject;
			targetComp.prepareAnimation(action.getProperty(), action.getTo(), action.getFrom(), action.isAutoReverse());
			ViewTransitioner vt = new ViewTransitioner();
			vt.animateValue(targetComp, action);
		} else {
			ActionQueue.getInstance();
			ActionQueue.finishAction(action);
		}
	}

	/**
	 * When the tray scene's definition is already in the local settings it is built by
	 * TrayLoadTask; otherwise pending API calls are cancelled and a SceneLoader fetches it with
	 * mode 0, while reloadScene uses mode 1.
	 */
	public static void dispatchNavigation(final ChangeTrayAction action) {
		String sceneId = action.getTId();
		if (CalrerenCore.getInstance().settings.getScene(sceneId) != null) {
			CalrerenCore.getInstance().setPushPending(true);
			new TrayLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action);
		} else {
			ApiClient.getInstance().cancelPending();
			new SceneLoader().startFromCommand(action, 0);
		}
	}

	/**
	 * Same resolve-or-finish pattern as routeAction, but prepares and runs an expand/collapse
	 * toggle on the target component.
	 */
	public static void handleScenePush(final ExpandoAction action) {
		Object targetObject = ExpressionResolver.evaluate(action.getScene(), action.getTarget().getExpression(), action.getScene(), 0);
		if (targetObject != null && targetObject instanceof Component) {
			Component targetComp = (Component)targetObject;
			targetComp.prepareExpando(action);
			ViewTransitioner vt = new ViewTransitioner();
			vt.animateToggle(targetComp, action);
		} else {
			ActionQueue.getInstance();
			ActionQueue.finishAction(action);
		}
	}

	/**
	 * For each scrollable child backed by a container, the inner scroll view takes the parent's
	 * extent on the scroll axis and the container wraps its content along that axis. Example:
	 * vertical scrolling, child root 300x2000 at margins (0,40), parent height 800: the scroll
	 * view gets 300x800 at (0,40), and the container becomes MATCH_PARENT by WRAP_CONTENT.
	 */
	private void applyLayoutParamsRecursive(Component root) {
		final List<Component> kids = root.getChildren();
		if (kids.size() > 0) {
			for (Component kid : kids) {
				if (kid.isScrollable()) {
					ContentSource childView = kid.getContentSource();
					if (childView != null) {
						// Vertical is tested first, so a child with both axes enabled is handled
						// as vertical only.
						if (kid.getScrollSettings().getVertical().isEnabled()) {
							if (childView instanceof ContainerView) {
								ContainerView container = (ContainerView)childView;
								ContentSource childRoot = container.getTouchTarget();
								if (childRoot != null) {
									FrameLayout.LayoutParams rootLp = root.getContentSource().getContent().getLayoutParams();
									FrameLayout.LayoutParams childLp = layoutParamsOf(childRoot);
									// Only the width, height, left margin and top margin carry
									// over from the child's params; other margins and gravity
									// start from the defaults.
									FrameLayout.LayoutParams groupLp = new FrameLayout.LayoutParams(childLp.width, childLp.height);
									groupLp.leftMargin = childLp.leftMargin;
									groupLp.topMargin = childLp.topMargin;
									if (childRoot instanceof ScrollContainer) {
										groupLp.height = rootLp.height;
										((ScrollContainer)childRoot).setLayoutParams(groupLp);
										((ScrollContainer)childRoot).disableScroll(false);
									}

									// MATCH_PARENT width and WRAP_CONTENT height, so the container
									// grows vertically with its scroll content.
									container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								}
							}
						} else if (kid.getScrollSettings().getHorizontal().isEnabled()) {
							// Mirror of the vertical case: a SwipeableScrollView root takes the
							// parent's width, and the container wraps its width while matching its
							// parent's height.
							if ((childView instanceof ContainerView)) {
								ContainerView container = (ContainerView)childView;
								ContentSource childRoot = container.getTouchTarget();
								if (childRoot != null) {
									FrameLayout.LayoutParams rootLp = root.getContentSource().getContent().getLayoutParams();
									FrameLayout.LayoutParams childLp = layoutParamsOf(childRoot);
									FrameLayout.LayoutParams groupLp = new FrameLayout.LayoutParams(childLp.width, childLp.height);
									groupLp.leftMargin = childLp.leftMargin;
									groupLp.topMargin = childLp.topMargin;
									if (childRoot instanceof SwipeableScrollView) {
										groupLp.width = rootLp.width;
										((SwipeableScrollView)childRoot).setLayoutParams(groupLp);
										((SwipeableScrollView)childRoot).disableScroll(false);
									}

									container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
								}
							}
						}
					}
				}

				// Recursion runs for every child, scrollable or not, so nested scroll areas
				// further down are adjusted too.
				applyLayoutParamsRecursive(kid);
			}
		} else {
			// Only a childless component descends into its included scene, so a component with
			// both children and an include is walked through its children alone.
			SceneState kidModel = root.getIncludedScene();
			if (kidModel != null) {
				applyLayoutParamsRecursive(kidModel.getRootBox());
			}
		}
	}

	// Opens the drawer at the given gravity; used by the drawer runnable.
	static void openDrawer(JGOMainActivity activity, TrayPanelAction action, int gravity) {
		activity.drawerLayout.openDrawer(gravity);
	}

	// Stores changed service settings and restarts the dependent services.
	static void applyServiceSettings(JGOMainActivity activity, String primaryValue, String secondaryValue, boolean optionEnabled, boolean force, boolean extraOptionEnabled) {
		AppSettings settings = AppSettings.getInstance();
		// The primary value is compared, and later stored, only in debug mode; outside debug mode
		// a different primary value on its own does not trigger a restart, although it is still
		// passed to AccountManager when another value changes or force is set.
		boolean primaryChanged = CommonUtils.isDebugEnabled() && !Helpers.textEquals(settings.getJpSite(), primaryValue, false);
		boolean secondaryChanged = !Helpers.textEquals(settings.getJpServer(), secondaryValue, false);
		boolean optionChanged = settings.isJpSecureConnection() != optionEnabled;
		if (CommonUtils.isDebugEnabled()) {
			settings.setJpDebug(extraOptionEnabled);
		}

		// Example: the server value differs, so the server and secure flag are saved, the site is
		// passed to AccountManager, and the core is reset before it is restarted.
		if (primaryChanged || secondaryChanged || optionChanged || force) {
			if (CommonUtils.isDebugEnabled()) {
				settings.setJpSite(primaryValue);
			}

			settings.setJpServer(secondaryValue);
			settings.setJpSecureConnection(optionEnabled);
			settings.saveSettings();
			AccountManager.getInstance().setSite(primaryValue);
			CalrerenCore.getInstance().reset();
			CalrerenCore.getInstance().restart();
		}
	}

	/**
	 * Acts only when the destination scene's definition is in the local settings; it sets the
	 * location-pending flag (cleared by transitionScene), suspends the variable cache, logs the
	 * change and runs LocalSceneLoadTask.
	 */
	public static void startLocalNavigation(final NavigateAction action) {
		CompositeKey src = action.getSource();
		CompositeKey dst = action.getDestination();
		String sceneId = dst.getFirst();
		if (CalrerenCore.getInstance().settings.getScene(sceneId) != null) {
			CalrerenCore.getInstance().setLocationPending(true);
			VarCache.getInstance().suspend();

			final String s = "from (" + src + ") to (" + dst + ") (local_nav)";
			ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_LOCAL_SCENE_CHANGE, s);
			AnalyticsTracker.getInstance().sendEvent("Application", LogCategory.DEBUG_LOCAL_SCENE_CHANGE, s);

			new LocalSceneLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action);
		}
	}

	/**
	 * Hands each of the component's delay actions to the scheduler as visible, tolerating a null
	 * list, then applies the scroll layout rules from the root component down.
	 */
	private void registerComponentActions(Component root) {
		List<DelayAction> delays = root.getDelayActions();
		if (delays != null) {
			for (DelayAction da : delays) {
				Scheduler.getInstance().onPageVisible(da);
			}
		}

		applyLayoutParamsRecursive(root.getRootComponent());
	}

	/**
	 * Climbs from the scene's root box two parent levels; only when that component is a
	 * ReplicationBox and the scene has a non-empty id is a replace action submitted, otherwise
	 * nothing happens.
	 */
	public static void replaceReplicator(SceneState state) {
		if (state != null && StringUtils.isNotEmpty(state.getId()) && state.getRootBox() != null && state.getRootBox().getParentComponent() != null) {
			Component parentComp = state.getRootBox().getParentComponent().getParentComponent();
			if (parentComp != null && parentComp instanceof ReplicationBox) {
				ReplaceReplicatorAction action = ReplaceReplicatorAction.create((ReplicationBox)parentComp, state.getId());
				ActionQueue.getInstance().submit(action);
			}
		}
	}

	public static void noOp() {

	}

	/**
	 * The drawer's current gravity is read here so the posted close targets the edge the drawer is
	 * laid out on.
	 */
	final void closeDrawerOnUi() {
		int gravity = ((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity;
		runOnUiThread(new CloseDrawerRunnable(this, gravity));
	}

	/**
	 * Returns the view itself when it is a container, otherwise its nearest container ancestor,
	 * and null for a null view.
	 */
	public final ContainerView sceneOf(View view) {
		return view != null
				? (view instanceof ContainerView ? (ContainerView)view : findSceneAncestor(view.getParent()))
				: null;
	}

	/**
	 * Turns the boolean into View.VISIBLE or View.GONE, builds the container, then registers the
	 * parent component's delay actions and scroll layout.
	 */
	final ContainerView createSceneView(ViewGroup parentView, Component parentComp, ViewGroup.LayoutParams lp, boolean visible, int insertPos, int scrollBy) {
		ContainerView output = createContainerView(parentView, parentComp, lp, visible ? 0 : 8, insertPos, scrollBy);
		this.registerComponentActions(parentComp);
		return output;
	}

	/**
	 * Returns null for a scene that was never registered or has already been released or cleared.
	 */
	public final ContainerView sceneViewFor(SceneState kidState) {
		return sceneViews.get(kidState);
	}

	/**
	 * Mode 0 swaps scenes directly through transitionScene; other modes animate through
	 * ViewTransitioner, told whether the old entry is one of the two top layers.
	 */
	final void switchScene(View oldEntry, View newEntry, NavigateAction action, boolean initial) {
		final int mode = action.getMode();
		if (mode == 0) {
			this.transitionScene(oldEntry, newEntry, action, initial);
		} else {
			boolean bareMetal = (oldEntry == sceneLayerOne || oldEntry == sceneLayerTwo);
			ViewTransitioner vt = new ViewTransitioner();
			vt.transition(action, oldEntry, newEntry, bareMetal, initial, mode);
		}
	}

	/**
	 * Components without a definition or dimensions are skipped, and component types not listed in
	 * the switch produce no view.
	 */
	final void addComponent(final ViewGroup view, final Component comp, final int scrollBy) {
		if (comp != null && comp.getDefinition() != null && comp.getDimensions() != null) {

			final FrameLayout.LayoutParams lp = comp.getLayoutParams();
			// True when the component is a container, has a template reference, or is a
			// replicator; only then does type 0 or 7 get a full container instead of a simple host
			// view.
			boolean valid = (!comp.isContainer() && !comp.hasTemplateRef() && !comp.isReplicator()) ? false : true;

			int kind = comp.getComponentType();
			switch (kind) {
				case 0:
				case 7:
					if (valid) {
						// Insert position -1 appends the container after the parent's existing
						// children.
						this.createContainerView(view, comp, lp, (comp.isVisible() ? 0 : 8), -1, scrollBy);
					} else {
						final HostView hv = new HostView(this);
						hv.bind(this, comp, view, lp);
					}

					// Delay actions and scroll layout are registered for both the container and
					// the host-view branch.
					this.registerComponentActions(comp);
					break;
				case 1:
					new ArcProgressView(this).attach(this, (ArcShape)comp, view, lp);
					break;
				case 3:
					new com.calreren.sdk.ui.view.RoundedGradientView(this).attach(this, (Gradient)comp, view, lp);
					break;
				case 5:
					new ZoomableImageView(this).attach(this, (BackgroundImage)comp, view, lp);
					break;
				case 9: {
					FormComponent formComp = (FormComponent) comp;
					boolean formVis = formComp.isVisible();
					final VisibilityLayout vl = new VisibilityLayout(this);
					vl.bind(this, view, formComp, lp, formVis ? View.VISIBLE : View.GONE, -1, scrollBy);

					List<Component> kids = formComp.getChildren();
					if (kids != null && kids.size() > 0) {
						// Looping over a copy keeps the iteration independent of changes to the
						// form's own child list while children are added; the copy is cleared
						// afterwards.
						kids = new ArrayList<>(kids);
						for (Component c : kids) {
							this.addComponent(vl, c, scrollBy);
						}

						kids.clear();
					}
					sceneViews.put(vl.getContentModel(), vl);
					break;
				}
				case 11:
					new StyledTextView(this).bind(this, (TextComponent) comp, view, lp);
					break;
				case 12:
				case 13:
					// A textarea (13) is a PlainComponent, which the edit text makes multi-line.
					new ValidatedEditText(this).attach(this, (Element) comp, view, lp);
					break;
				case 15:
					// Type 15 is not built inline but posted to the UI thread, so its view appears
					// after this call returns.
					runOnUiThread(new ViewRenderRunnable(this, comp, view, lp));
					break;
			}
		}
	}

	/**
	 * Marks a push as pending, pauses scheduled work and the variable cache, and drops all scene
	 * view registrations before the new scene is built by SceneLoadTask on the thread pool.
	 */
	public final void navigateTo(final NavigateAction action) {
		CalrerenCore.getInstance().setPushPending(true);
		Scheduler.getInstance().pauseAll();
		VarCache.getInstance().suspend();
		sceneViews.clear();
		closeDrawerOnUi();
		CompositeKey oldKey = NavigationStack.getInstance().peek();
		CompositeKey newKey = action.getDestination();
		// Logged properties: "button" when the action has a name, "how" from the action subtype,
		// "from" when the stack is not empty, and "to"; with an empty stack the message reads
		// "from (null) to (...)".
		HashMap<String, String> props = new HashMap();
		if (StringUtils.isNotEmpty(action.getName())) {
			props.put("button", action.getName());
		}

		props.put("how", EventNames.nameOf(action.getSubtype()));
		if (oldKey != null) {
			props.put("from", oldKey.toString());
		}

		props.put("to", newKey.toString());
		String message = "from (" + oldKey + ") to (" + newKey + ")";
		ReportManager.getInstance().logInfoWithParams(LogCategory.SCENE_CHANGE, message, props);
		AnalyticsTracker.getInstance().sendEvent("Application", LogCategory.SCENE_CHANGE, message);
		new SceneLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action);
	}

	/**
	 * With a locally known tray scene, the tray is rebuilt only when the drawer is empty or shows
	 * a different scene id or content key; a matching drawer is just opened, and an unknown scene
	 * is fetched.
	 */
	public final void showTrayPanel(TrayPanelAction action) {
		final String sceneId = action.getTId();
		final String contentKey = action.getCId();
		if (CalrerenCore.getInstance().settings.getScene(sceneId) != null) {
			SceneState state = drawerView.getContentModel();
			if (state == null || !Helpers.textEquals(sceneId, state.getId(), true) || !Helpers.textEquals(contentKey, state.getContentKey(), true)) {
				CalrerenCore.getInstance().setPushPending(true);
				new TrayLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, action);
			} else {
				openDrawerForAction(action);
			}
		} else {
			ApiClient.getInstance().cancelPending();
			new SceneLoader().startFromCommand(action, 0);
		}
	}

	public final void setPendingOverlay(final PressableComponent comp) {
		if (comp != null)
		{
			pendingOverlay = comp;
		}
	}

	/**
	 * Unlocks the drawer, which onCreate and resetState lock closed, and opens it on the left for
	 * edges 0, 1 and 3 or on the right for edge 2; any other edge leaves it unlocked but not
	 * opened.
	 */
	final void openDrawerForAction(final TrayPanelAction action) {
		CalrerenCore.getInstance().setPushPending(true);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		switch(action.getEdge()) {
			case 0:
			case 1:
			case 3:
				this.openDrawerLater(action, Gravity.LEFT);
				break;
			case 2:
				this.openDrawerLater(action, Gravity.RIGHT);
				break;
		}
	}

	public final void removePendingDialog(final SwipeComponent comp) {
		pendingDialogs.remove(comp);
	}

	/**
	 * Releases resources, destroys and recycles the view tree, then drops the registration when
	 * the view still holds a model; a null view is ignored.
	 */
	final void releaseSceneView(ContainerView view) {
		if (view != null) {
			view.releaseResources();
			view.destroyTree();
			view.recycleChildren();
			if (view.getContentModel() != null) {
				sceneViews.remove(view.getContentModel());
			}
		}
	}

	/**
	 * The pending flag keeps hideProgressIfIdle from hiding the loader until clearPendingNavigate
	 * or onPause resets it.
	 */
	public final void navigateToUrl(final String url) {
		pendingNavigation = true;
		showMessageOnUi(url);
	}

	public final void clearPendingOverlay(final PressableComponent comp) {
		if (pendingOverlay != null && pendingOverlay == comp)
		{
			pendingOverlay = null;
		}
	}

	public final void showMessageOnUi(final String msg) {
		runOnUiThread(new ShowLoaderRunnable(this, msg));
	}

	public final void showMessageDelayed(final String msg, final long millis) {
		runOnUiThread(new ToastRunnable(this, msg, millis));
	}

	/**
	 * Without an action the message becomes a plain alert with no title; with one, a dialog tied
	 * to that action is posted.
	 */
	public final void handleFailedNavigation(final String msg, NavigateAction action) {
		if (action == null) {
			this.showMessage(msg, (String)null);
		} else {
			runOnUiThread(new ShowViewDialogRunnable(this, msg, action));
		}
	}

	public final void showMessage(final String msg, final String title) {
		runOnUiThread(new AlertDialogRunnable(this, msg, title));
	}

	public final void showInfo(String msg){
		this.showMessage(msg, (String)null);
	}

	public final void markResuming (boolean flag) {
		resumingFromPause = true;
	}

	public final void markSuppressStop (boolean flag) {
		suppressStop = true;
	}

	/**
	 * Returns a copy without the routing keys, so callers see only extra deep-link values.
	 * Example: {sceneId=home, ref=mail, has_navto_sceneid=true} gives {ref=mail}; the result is
	 * null when intentParams is null.
	 */
	public final HashMap<String, String> copyIntentParams () {
		HashMap<String, String> output = null;
		if (intentParams != null) {
			output = new HashMap(intentParams);
			output.remove("sceneId");
			output.remove("contentId");
			output.remove("has_navto_sceneid");
		}
		return output;
	}

	/**
	 * A drawer scene is reloaded as a tray action using the drawer's current edge and width; any
	 * other scene is reloaded as a navigation. Each reload cancels pending API calls and the
	 * previous loader before starting a new one in mode 1.
	 */
	public final void reloadScene(SceneState state) {
		if (state != null) {
			if (state == getDrawerScene()) {
				// Gravity 5 is Gravity.RIGHT, which maps to tray edge 2; any other gravity maps to
				// edge 0. The size is in dp, so the drawer's pixel width is converted back.
				TrayPanelAction trayAction = TrayPanelAction.create(((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity == 5 ? 2 : 0, CommonUtils.pxToDp(((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).width), state.getId(), state.getContentKey(), true);
				ApiClient.getInstance().cancelPending();
				cancelNavigationTask();
				navigationTask = new SceneLoader();
				navigationTask.startFromCommand(trayAction, 1);
			} else {
				boolean isCurrent = state == currentScene;
				String sceneId;
				// The scene id comes from the scene's own definition, else from its owner's
				// include; with neither, nothing is reloaded.
				if (state.getDefinition() != null) {
					sceneId = state.getId();
				} else if (state.getOwner() != null) {
					sceneId = state.getOwner().getInclude();
				} else {
					sceneId = null;
				}

				if (sceneId != null) {
					Scheduler.getInstance().suspend();
					Scheduler.getInstance().removeNode(state);
					// Source and destination keys are equal because the same scene is rebuilt; the
					// current scene uses subtype 1 and a nested scene uses subtype 3 with its
					// owner bound.
					NavigateAction navigateAction = NavigateAction.create(isCurrent ? 1 : 3, 14, CompositeKey.of(sceneId, state.getContentKey()), CompositeKey.of(sceneId, state.getContentKey()), 0, state.getRootBox());
					if (!isCurrent) {
						navigateAction.bindScene(state.getOwner());
					}

					ApiClient.getInstance().cancelPending();
					cancelNavigationTask();
					navigationTask = new SceneLoader();
					navigationTask.startFromCommand(navigateAction, 1);
				}
			}
		}
	}

	public final SceneState getCurrentScene() {
		return currentScene;
	}

	public final CallbackManager getCallbackManager() {
		return callbackManager;
	}

	public final SceneState getDrawerScene() {
		return drawerView != null ? drawerView.getContentModel() : null;
	}

	/**
	 * Runs once per parameter set, because the marker key is stored even when the map is empty.
	 * Example: params {sceneId=news} while "home" is shown submit a navigation to news and return
	 * true; the next call sees the marker and returns false.
	 */
	public final boolean checkContentIdNavigation () {
		boolean shouldNavigate = false;
		if (intentParams != null) {
			if (intentParams.size() > 0 && !intentParams.containsKey("has_navto_sceneid")) {
				String value = intentParams.get("sceneId");
				if (StringUtils.isNotEmpty(value)) {
					shouldNavigate = currentScene == null || !Helpers.textEquals(value, currentScene.getId(), true);
				} else {
					shouldNavigate = false;
				}
			}

			intentParams.put("has_navto_sceneid", "true");
		}

		if (shouldNavigate) {
			ActionQueue.getInstance().resetActionTime();
			// The source is the top of the navigation stack; a missing "contentId" leaves the
			// content part of the destination null.
			final NavigateAction navigateAction = NavigateAction.create(1, 17, NavigationStack.getInstance().peek(), CompositeKey.of(intentParams.get("sceneId"), intentParams.get("contentId")), 0, null);
			ActionQueue.getInstance().submit(navigateAction);
		}

		return shouldNavigate;
	}

	public final void clearPendingNavigate () {
		pendingNavigation = false;
		hideProgressIfIdle();
	}

	public final void showProgressIfNeeded() {
		if (showingSplash) {
			runOnUiThread(new ResetLoaderRunnable(this));
		}
	}

	public final void hideProgressIfIdle() {
		if (!pendingNavigation) {
			runOnUiThread(new LoaderHideRunnable(this));
		}
	}

	/**
	 * Clears deep-link data and sets extrasCleared so later intents are not parsed, cancels the
	 * loader, drops dialogs and overlay, tears down both layers, the registrations and the drawer,
	 * and locks the drawer closed.
	 */
	public final void resetState () {
		if (intentParams != null) {
			intentParams.clear();
		}

		extrasCleared = true;
		this.cancelNavigationTask();
		pendingDialogs.clear();
		pendingOverlay = null;
		sceneLayerOne.destroyTree();
		sceneLayerTwo.destroyTree();
		sceneViews.clear();
		this.closeDrawerOnUi();
		drawerView.destroyTree();
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		permissionsRequested = false;
	}

	public final void refreshDrawer () {
		this.closeDrawerOnUi();
	}

	public final void cancelNavigationTask() {
		if (navigationTask != null) {
			navigationTask.cancel();
		}
	}

	public final ContainerView getDrawerView() {
		return drawerView != null ? drawerView : null;
	}

	public final ContainerView getVisibleScene() {
		return sceneLayerOne.getVisibility() == View.VISIBLE ? sceneLayerOne : sceneLayerTwo;
	}

	final ContainerView getHiddenScene() {
		return sceneLayerOne.getVisibility() == View.VISIBLE ? sceneLayerTwo : sceneLayerOne;
	}

	/**
	 * Asks about the drawer's own gravity, so it answers for whichever edge the drawer sits on.
	 */
	public final boolean isDrawerOpen() {
		int gravity = ((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity;
		return drawerLayout.isDrawerOpen(gravity);
	}

	/**
	 * Navigates to the stored push scene when it differs from the current one; returns whether it
	 * did. Also called when the activity comes back to the front on a scene it already shows.
	 */
	public final boolean navigateToPushScene() {
		boolean doNavigate = false;
		// An empty stored push scene id returns false without navigating.
		String sceneId = AppSettings.getInstance().getPushSceneId();
		if (StringUtils.isNotEmpty(sceneId)) {
			if (currentScene != null) {
				String contentId = AppSettings.getInstance().getPushContentId();
				// Navigation is needed when either the scene id or the content key differs
				// from the stored push target. When both match, transitionScene clears the push
				// target so it is not replayed.
				doNavigate = !Helpers.textEquals(currentScene.getId(), sceneId, false) || !Helpers.textEquals(currentScene.getContentKey(), contentId, false);
			} else {
				// With no scene shown yet, any stored push target is navigated to.
				doNavigate = true;
			}
		}

		if (doNavigate) {
			ActionQueue.getInstance().resetActionTime();
			final NavigateAction navigateAction = NavigateAction.create(1, 7, NavigationStack.getInstance().peek(), CompositeKey.of(AppSettings.getInstance().getPushSceneId(), AppSettings.getInstance().getPushContentId()), 0, null);
			ActionQueue.getInstance().submit(navigateAction);
		}
		return doNavigate;
	}

	public final void transitionScene(View oldEntry, View newEntry, NavigateAction action, boolean initial) {
		// The first transition hides the splash image and loading bar and releases the splash
		// drawable and its drawing cache.
		if (showingSplash) {
			showingSplash = false;
			splashView.setVisibility(View.GONE);
			splashImage.setVisibility(View.GONE);
			splashImage.setImageDrawable(null);
			CommonUtils.recycleBitmap(splashImage.getDrawingCache());
		}

		// Clears the location-pending flag that startLocalNavigation sets.
		CalrerenCore.getInstance().setLocationPending(false);

		// The old entry is hidden, and a container is also stripped of animations and child views.
		if (oldEntry != null) {
			oldEntry.setVisibility(View.GONE);
			if (oldEntry instanceof ContainerView) {
				((ContainerView)oldEntry).clearDisappearingChildren();
				oldEntry.clearAnimation();
				((ContainerView)oldEntry).recycleChildren();
				((ViewGroup)oldEntry).removeAllViews();
			}
		}

		newEntry.setVisibility(View.VISIBLE);

		Component rootTemplate = null;
		// A null old entry or one of the two top layers means a full-screen scene change; anything
		// else is a nested replacement inside the visible scene.
		boolean bareMetal = (oldEntry == null || oldEntry == sceneLayerOne || oldEntry == sceneLayerTwo);
		if (!bareMetal) {
			ContainerView rootScene = getVisibleScene();
			ViewGroup node;
			// The old container's touch target is removed from the visible scene's tree, and its
			// registration is found by scanning values and then removed.
			if (oldEntry instanceof ContainerView) {
				node = (ViewGroup)((ContainerView)oldEntry).getTouchTarget();
				removeViewTree(rootScene, node);
				ContainerView deadScene = (ContainerView)oldEntry;
				SceneState deadState = null;
				for (Map.Entry<SceneState, ContainerView> gen : sceneViews.entrySet()) {
					if (gen.getValue() == deadScene) {
						deadState = gen.getKey();
						break;
					}
				}
				if (deadState != null) {
					sceneViews.remove(deadState);
				}
			} else {
				// A non-container old entry is removed from its nearest container, which then
				// supplies the model whose layout is refreshed.
				node = this.sceneOf(oldEntry);
				if (node != null) {
					node.removeView(oldEntry);
				}
			}

			if (node != null) {
				rootTemplate = ((ContentSource)node).getContent().getModel();
			}
		} else {
			// A full change closes the drawer, clears scheduler caches on the initial transition,
			// reports the scene, resets the stack when the action replaces it, then pushes the new
			// key and marks its content read.
			this.closeDrawerOnUi();
			if (initial) {
				Scheduler.getInstance().clearCaches();
			}

			if (currentScene != null) {
				rootTemplate = currentScene.getRootBox();
				CompositeKey destKey = CompositeKey.of(currentScene.getId(), currentScene.getContentKey());
				ReportManager.getInstance().setScene(destKey);
				AnalyticsTracker.getInstance().sendScreenView(destKey.toString());
				if (action.isReplaced()) {
					NavigationStack.getInstance().clear();
					AppSettings.getInstance().setForceUpgradeRequired(false);
				}

				NavigationStack.getInstance().pushEntry(destKey);
				VarCache.getInstance().markRead(currentScene.getContentKey(), true);
			}

			runOnUiThread(new ResetSceneRunnable(this));
		}

		if (rootTemplate != null) {
			applyLayoutParamsRecursive(rootTemplate);
		}

		if (currentScene != null && currentScene.getRootBox() != null) {
			currentScene.getRootBox().onShown();
		}

		// The push flag is cleared and the action finished before any follow-up navigation is
		// submitted below.
		CalrerenCore.getInstance().setPushPending(false);
		ActionQueue.getInstance();
		ActionQueue.finishAction(action);
		// Follow-ups run in order: the deep link first, then the push target; when neither
		// navigates, stale deep-link params are dropped, a push target matching the current scene
		// is cleared, ClearStateRunnable is posted after 100 ms, and the new model is synced
		// before auto-login is tried.
		if (!checkContentIdNavigation()) {
			boolean doNavigate = navigateToPushScene();
			if (!doNavigate) {
				if (currentScene != null) {
					if (intentParams != null && intentParams.size() > 0) {
						final String value = intentParams.get("sceneId");
						if (!Helpers.textEquals(currentScene.getId(), value, true)) {
							intentParams.clear();
						}
					}

					// Here the flag means the current scene already is the push target, which is
					// then cleared so it is not replayed.
					doNavigate = Helpers.textEquals(currentScene.getId(), AppSettings.getInstance().getPushSceneId(), false) && Helpers.textEquals(currentScene.getContentKey(), AppSettings.getInstance().getPushContentId(), false);
					if (doNavigate) {
						AppSettings.getInstance().setPushScene(null, null);
					}
				}

				(new Handler()).postDelayed(new ClearStateRunnable(this), 100L);
				SceneState stateModel = null;
				// Unwraps the new entry like layoutParamsOf; an entry of another type leaves the
				// model null for the sync call.
				if (newEntry instanceof ContainerView) {
					stateModel = ((ContainerView)newEntry).getContentModel();
				} else if (newEntry instanceof PullToRefreshLayout) {
					stateModel = ((PullToRefreshLayout)newEntry).findContentView().getContentModel();
				} else if (newEntry instanceof ScrollContainer) {
					stateModel = ((ScrollContainer)newEntry).findContentView().getContentModel();
				} else if (newEntry instanceof SwipeableScrollView) {
					stateModel = ((SwipeableScrollView)newEntry).findContentLayout().getContentModel();
				}

				SyncSequencer.getInstance().sync(stateModel);
				SessionManager.getInstance().tryAutoLogin();
				CommonUtils.noOp();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The permission state is read back from PermissionManager rather than from grantResults;
		// request code 1337 updates the camera flag and notifies the action callback, and 1338
		// updates location.
		switch(requestCode) {
			case 1337:
				boolean cameraAccepted = PermissionManager.getInstance().hasCameraPermission();
				CalrerenCore.getInstance().settings.setEnvValue("camera_service_accepted", cameraAccepted);
				ActionHandler.getInstance().notifyCallback();
				break;
			case 1338:
				boolean locationAccepted = PermissionManager.getInstance().hasLocationPermission();
				CalrerenCore.getInstance().settings.setEnvValue("location_service_accepted", locationAccepted);
				AppSettings.getInstance().setLocationServicesStatus(locationAccepted);
				// A granted location permission starts foreground polling; a refused one clears
				// the stored location.
				if (locationAccepted) {
					LocationTracker.getInstance().startForegroundPolling();
				} else {
					AppSettings.getInstance().clearLocation();
				}
		}

	}

	/**
	 * Runs once until resetState; the dialog is posted when either check returns true, and it is
	 * given the first check's result.
	 */
	public final void showServicesPrompt() {
		if (!permissionsRequested) {
			permissionsRequested = true;
			boolean cameraDisabled = CommonUtils.isDebugEnabled();
			boolean locationDisabled = CommonUtils.isDebugActive();
			if (cameraDisabled || locationDisabled) {
				runOnUiThread(new SettingsDialogRunnable(this, cameraDisabled));
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ActionHandler ah;
		String result;
		// The result goes to the social login callback manager first, whatever the request code.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case 352:
				// Request 352 resets the running action, then completes or cancels the OAuth flow
				// depending on the result.
				ActionQueue.getInstance().resetRunning();
				if (resultCode == RESULT_OK) {
					TwitterManager.getInstance().onOAuthCallback(data);
				} else {
					TwitterManager.getInstance().cancelAuth();
				}
				break;
			case 368:
				// Request 368 passes the scan text on success, or null when cancelled, so the
				// scheduled scan always gets a call.
				if (resultCode == RESULT_OK) {
					ah = ActionHandler.getInstance();
					result = data.getStringExtra("qr_scan_result");
					ah.scheduleScan(result);
				} else {
					ah = ActionHandler.getInstance();
					result = null;
					ah.scheduleScan(result);
				}
				break;
			case 9000:
				switch(resultCode) {
					// -1 is RESULT_OK; other result codes are logged as an unresolved error.
					case -1:
						ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_LOCATION_INFO, "Google Play services resolved error. Client connected.");
						break;
					default:
						ReportManager.getInstance().logError(LogCategory.DEBUG_LOCATION_INFO, "Google Play services unable to resolve connection error. Client disconnected.");
				}
		}

	}

	@Override
	public void onBackPressed() {
		// Ignored while the core has a pending prompt. Example: presses at 1000 ms and 1300 ms are
		// accepted and dropped, and a press at 1600 ms is accepted because a dropped press does
		// not update the timestamp.
		if (!CalrerenCore.getInstance().hasPendingPrompt()) {
			long curTime = System.currentTimeMillis();
			if (curTime - lastBackPressTime < 500L) {
				return;
			}

			lastBackPressTime = System.currentTimeMillis();
			// A navigation with subtype 2 and no keys stands for going back.
			final NavigateAction navigateAction = NavigateAction.create(5, 2, null, null, 0, null);
			ActionQueue.getInstance().submit(navigateAction);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// the env values isLandscape, width and height follow the screen (0 landscape, 1 portrait)
		CalrerenCore.getInstance().settings.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String mainError;
		super.onCreate(savedInstanceState);
		// The activity is attached to the core before any setup that reads core settings.
		CalrerenCore.getInstance().attachActivity(this);

		try {
			Context context = this.getApplicationContext();
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			GCMRegistrar.register(context, new String[]{"YOUR_GCM_SENDER_ID"});
		} catch (Exception error) {
			mainError = error.getMessage();
			ReportManager.getInstance().logError(LogCategory.PUSH, "GCM registration failed -> " + mainError);
		}

		Window window = getWindow();
		window.setSoftInputMode(35);
		// Content is laid out under the status bar; on API 21 and up the status bar is drawn
		// transparent by the app, on 19 and 20 it is made translucent.
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		if (CommonUtils.isSdkAtLeast(21)) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		} else if (CommonUtils.isSdkAtLeast(19)) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		ScreenUtils.setOrientation(this, 0);
		// Only this call checks settings for null; the lines after it use settings directly.
		if (CalrerenCore.getInstance().settings != null) {
			CalrerenCore.getInstance().settings.setStatusBarHeight(ScreenUtils.getStatusBarHeight(this));
		}

		CalrerenCore.getInstance().settings.setEnvValue("isLandscape", Boolean.FALSE);

		// The SDK is initialised before the callback manager is created and registered for login
		// results.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		AppEventsLogger.activateApp(this.getApplication());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this));

		FontSizeParser.getInstance().createEditText(this);
		ScreenUtils.setUserScale(getResources().getConfiguration().fontScale);
		drawerLayout = new DrawerLayout(this);
		// Locked closed until openDrawerForAction unlocks it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.addDrawerListener(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		drawerLayout.setLayoutParams(lp);
		setContentView(drawerLayout);
		drawerLayout.setFitsSystemWindows(false);
		contentLayer = new FrameLayout(this);
		contentLayer.setId(10001);
		DrawerLayout.LayoutParams lpInner = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		drawerLayout.addView(contentLayer, lpInner);
		// Children are added in drawing order: splash image, loading bar, scene layers, spinner
		// and status text, so the spinner and text draw above the scenes.
		showingSplash = true;
		CalrerenCore.getInstance().setReadyToShow(true);
		splashImage = new ImageView(this);
		splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
		Drawable tid = Helpers.drawable(MipmapIds.splash);
		if (tid != null) {
			splashImage.setImageDrawable(tid);
		}

		contentLayer.addView(splashImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		splashView = new LoadingBarView(this);
		boolean isLandscape = CalrerenCore.getInstance().settings.isLandscape();
		int screenWidth = ScreenUtils.getScreenDimension(isLandscape);
		int screenHeight = ScreenUtils.getScreenDimensionAlt(isLandscape);
		// Example: with screenWidth 1080 and screenHeight 1920 the bar is 216 px wide, starts at x
		// 432 and has its top at 1560, six and a half eighths down.
		int splashWidth = (int)((float)screenWidth / 5.0F + 0.5F);
		int splashHeight = CommonUtils.dpToPxInt(10);
		int splashX = (screenWidth - splashWidth) / 2;
		FrameLayout.LayoutParams splashLayout = new FrameLayout.LayoutParams(splashWidth, splashHeight);
		splashLayout.leftMargin = splashX;
		splashLayout.topMargin = (int)(screenHeight * 6.5F / 8.0F + 0.5F);
		splashView.setLayoutParams(splashLayout);
		splashView.start(splashWidth, splashHeight);
		splashView.setVisibility(View.VISIBLE);
		contentLayer.addView(splashView, splashLayout);
		sceneLayerOne = new ContainerView(this);
		sceneLayerOne.setVisibility(View.GONE);
		contentLayer.addView(sceneLayerOne, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		sceneLayerTwo = new ContainerView(this);
		sceneLayerTwo.setVisibility(View.GONE);
		contentLayer.addView(sceneLayerTwo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout.LayoutParams frameLayout2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		progressBar = new ProgressBar(this);
		progressBar.setVisibility(View.GONE);
		progressBar.setId(10002);
		tid = Helpers.drawable(DrawableIds.progressIndicator);
		if (tid != null) {
			progressBar.setIndeterminateDrawable(tid);
		}

		tid = Helpers.drawable(DrawableIds.progressBackground);
		if (tid != null) {
			progressBar.setBackground(tid);
		}

		contentLayer.addView(progressBar, frameLayout2);
		statusText = new TextView(this);
		statusText.setBackgroundColor(Color.TRANSPARENT);
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
		statusText.setVisibility(View.GONE);
		frameLayout2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		// The status text sits below the screen's vertical middle by the spinner drawable's
		// height, or by 10 dp when the spinner has no drawable.
		int barTop = CommonUtils.dpToPxInt(CalrerenCore.getInstance().settings.getHeight()) / 2;
		if (progressBar.getIndeterminateDrawable() != null) {
			barTop += progressBar.getIndeterminateDrawable().getIntrinsicHeight();
		} else {
			barTop += CommonUtils.dpToPxInt(10);
		}

		frameLayout2.topMargin = barTop;
		contentLayer.addView(statusText, frameLayout2);
		// Added after the content layer with left gravity, so the DrawerLayout treats it as the
		// sliding drawer; markReady(1) sets its drawer mode.
		drawerView = new ContainerView(this);
		DrawerLayout.LayoutParams dwLayout = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dwLayout.gravity = Gravity.LEFT;
		drawerView.markReady(1);
		drawerLayout.addView(drawerView, dwLayout);
		// A recreated activity keeps the cleared state so the launch intent's deep link is not
		// applied again.
		if (savedInstanceState != null && savedInstanceState.getBoolean("extras_cleared_out", false)) {
			extrasCleared = true;
		}

		if (!extrasCleared) {
			this.parseIntentParams(this.getIntent());
		}

		// KeyboardResizer is attached below API 21 only.
		if (CommonUtils.isSdkBelow(21)) {
			KeyboardResizer.attachTo(this);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Push cleanup failures are logged, not rethrown, so memory is still trimmed afterwards.
		try {
			Context context = this.getApplicationContext();
			GCMRegistrar.onDestroy(context);
		} catch (Exception error) {
			String errMsg = error.getMessage();
			ReportManager.getInstance().logError(LogCategory.DEBUG_GENERIC_ERROR, "GCM onDestroy failed -> " + errMsg);
		}

		CalrerenCore.getInstance().trimMemory();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		ReportManager.getInstance().endViewScene();
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		SceneState drawerState = this.drawerView.getContentModel();
		if (drawerState != null) {
			ReportManager.getInstance().setViewScene(CompositeKey.of(drawerState.getId(), drawerState.getContentKey()));
		}

	}

	@Override
	public void onDrawerSlide(View paramView, float paramFloat) {

	}

	@Override
	public void onDrawerStateChanged(int paramInt) {

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this one.
		this.setIntent(intent);
		// USB accessory attach and permission intents pass the accessory to the app state.
		if ("android.hardware.usb.action.USB_ACCESSORY_ATTACHED".equals(intent.getAction()) || "com.calreren.sdk.action.USB_PERMISSION".equals(intent.getAction())) {
			UsbAccessory accessory = intent.getParcelableExtra("accessory");
			AppState.getInstance().onAccessoryAttached(accessory);
		}

		if (!extrasCleared) {
			this.parseIntentParams(intent);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// pendingNavigation is cleared before hideProgressIfIdle, so the loader is hidden even
		// after navigateToUrl.
		CalrerenCore.getInstance().stop();
		pendingNavigation = false;
		hideProgressIfIdle();
		if (currentScene != null && currentScene.getRootBox() != null) {
			currentScene.getRootBox().pause();
		}

		// With either flag set only the report manager pauses; otherwise the whole core is paused.
		if (suppressStop || resumingFromPause) {
			ReportManager.getInstance().onPause();
		} else {
			CalrerenCore.getInstance().pause();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		LocaleInfo.setLocale(CalrerenCore.getInstance().getContext(), Locale.US.getLanguage());
		ReportManager.getInstance().startApp();
		ScreenUtils.setUserScale(getResources().getConfiguration().fontScale);
		// In preview mode the login dialog is shown instead of resuming scenes and the core.
		if (AccountManager.getInstance().getConfig().isPreviewMode()) {
			SessionManager.getInstance().showLoginDialog();
		} else {
			if (currentScene != null && currentScene.getRootBox() != null) {
				currentScene.getRootBox().resume();
			}

			CalrerenCore.getInstance().resume();
			CalrerenCore.getInstance().start();
			// With no scene shown, a paused startup is resumed when it has not yet had a response,
			// or restarted with 0 when it has.
			if (currentScene == null) {
				StartupManager state = StartupManager.getInstance();
				if (state.isPaused()) {
					if (!state.hasResponded()) {
						state.resume();
					} else {
						state.start(0);
					}
				}
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Persists extrasCleared so onCreate can restore it after recreation.
		outState.putBoolean("extras_cleared_out", extrasCleared);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LocationTracker.getInstance().refreshEnabled();
		// The short path clears both flags, so only the next pause can take it again unless they
		// are set anew.
		if (suppressStop || resumingFromPause) {
			suppressStop = false;
			resumingFromPause = false;
			ReportManager.getInstance().onStart();
		} else {
			CalrerenCore.getInstance().showCurrentScreen();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Every stop ends the app report and destroys the core state.
		ReportManager.getInstance().stopApp();
		CalrerenCore.getInstance().destroy();
	}

	public final void checkCachedScene() {
		// Does nothing unless the core is resumed; a pending overlay is pressed through the queue,
		// otherwise the services prompt is tried.
		if (CalrerenCore.getInstance().isResumed()) {
			if (pendingOverlay == null) {
				this.showServicesPrompt();
			} else {
				ActionQueue.getInstance().onButtonPress(pendingOverlay);
			}
		}

	}

	// Opens the logout redirect URL with the system; a delay of 0 or less opens it at once.
	public final void redirectTo(final String url, long delayMillis) {
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}, Math.max(0L, delayMillis));
	}
}
