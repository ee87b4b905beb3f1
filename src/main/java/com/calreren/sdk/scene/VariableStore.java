/*
 * Holds the scene layer's shared runtime state in synchronized maps: scene templates, variables,
 * objects, sizes by URL, positions per box, string arrays keyed by a pair, and form sessions.
 * Static helpers build backend URLs from baseUrl, which initBaseUrl fills from AppSettings, so it
 * must run before any URL helper. Env variables are registered with VarCache by initEnvVariables,
 * then read and updated by key through the env helpers; orientation and status-bar changes update
 * them in place. clearAll empties most maps, flushes persisted state and then registers the env
 * variables again.
 */
package com.calreren.sdk.scene;

import android.annotation.SuppressLint;
import android.content.res.Configuration;

import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.action.Action;
import com.calreren.sdk.action.LogoutAction;
import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.cache.Listener;
import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.DeviceId;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.ScreenUtils;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.style.ViewTypes;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.persistence.StatePersister;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Store for {@link Variable} and {@link SceneTemplate}
 */
/**
 * Thread Safety:  Uses decorators
 */
public class VariableStore extends Component implements Listener {
	@SuppressWarnings("unused")
	private final static String TAG = VariableStore.class.getSimpleName();
	
	/**
	 * Joins the two parts of a string-array key, e.g. "s" and "k" become "s___k".
	 */
	private final static String SESSION_SEPARATOR = "___";
	
	/**
	 *  Thread Safety:  Synchronized
	 */
	private final Map<String, SceneTemplate> scenes = Collections.synchronizedMap(new HashMap<String, SceneTemplate>());
	
	/**
	 *  Thread Safety:  Synchronized
	 */
	private final Map<String, Variable> variables = Collections.synchronizedMap(new HashMap<String, Variable>());
	
	/**
	 *  Thread Safety:  Synchronized
	 */
	private final Map<String, Object> objects = Collections.synchronizedMap(new HashMap<String, Object>());
	
	/**
	 *  Thread Safety:  Synchronized
	 */
	private final Map<String, int[]> sizes = Collections.synchronizedMap(new HashMap<String, int[]>());
	
	/**
	 *  Thread Safety:  Synchronized
	 */
	private final Map<String, double[]> positions = Collections.synchronizedMap(new HashMap<String, double[]>());
	
	/**
	 *  Thread Safety:  Synchronized
	 */
	private final Map<String, String[]> stringArrays = Collections.synchronizedMap(new HashMap<String, String[]>());
	
	/**
	 * Thread Safety:  Synchronized
	 */
	private final Map<String, Form> sessions = Collections.synchronizedMap(new HashMap<String, Form>());
	
	/**
	 * Shared by every instance. It stays null until initBaseUrl runs, and String.format then
	 * writes it as the text "null" in every built URL.
	 */
	private static String baseUrl;
	
	public static void noop() {
	}
	
	/**
	 * Forgets the backend address, so that initBaseUrl reads the settings again.
	 */
	public static void resetStatics() {
		baseUrl = null;
	}
	
	public static String getBaseUrl() {
		return baseUrl;
	}
	
	public static String sceneUrl(String sceneId) {
		return String.format(Locale.US, "%s/v2/scene/%s", baseUrl, sceneId);
	}
	
	private static String compoundKey(String sceneId, String pckey) {
		return sceneId +SESSION_SEPARATOR + pckey;
	}
	
	public VariableStore() {
		setPersistent(true);
		componentType = 2;
	}
	
	/**
	 * Creates the component matching the "type" entry of the given JSON object.
	 */
	static Component createComponent(SceneState entry, boolean forPlayer, org.json.simple.JSONObject json) {
		// Dispatches on the id ViewTypes gives for the "type" string. Ids 0 and 2, and any id not
		// listed, all get Component.createDefault. Every other listed id goes to its own factory,
		// each taking the same three arguments.
		Component component;
		switch (ViewTypes.getTypeId(ExpressionValues.getStringOrNull(json, "type"))) {
			case 0:
				component = Component.createDefault(entry, forPlayer, json);
				break;
			case 1:
				component = ArcShape.create(entry, forPlayer, json);
				break;
			case 2:
				component = Component.createDefault(entry, forPlayer, json);
				break;
			case 3:
				component = Gradient.create(entry, forPlayer, json);
				break;
			case 4:
				component = ForwardingPanel.create(entry, forPlayer, json);
				break;
			case 5:
				component = BackgroundImage.create(entry, forPlayer, json);
				break;
			case 6:
				component = ActionNode.create(entry, forPlayer, json);
				break;
			case 7:
				component = ReplicationBox.create(entry, forPlayer, json);
				break;
			case 8:
				component = PressableComponent.create(entry, forPlayer, json);
				break;
			case 9:
				component = FormComponent.create(entry, forPlayer, json);
				break;
			case 10:
				component = SwipeComponent.create(entry, forPlayer, json);
				break;
			case 11:
				component = TextComponent.create(entry, forPlayer, json);
				break;
			case 12:
				component = ElementSubclass.create(entry, forPlayer, json);
				break;
			case 13:
				component = PlainComponent.create(entry, forPlayer, json);
				break;
			case 14:
				component = DelayAction.create(entry, forPlayer, json);
				break;
			case 15:
				component = UrlElement.create(entry, forPlayer, json);
				break;
			default:
				component = Component.createDefault(entry, forPlayer, json);
				break;
		}
		return component;
	}
	
	public static void initBaseUrl() {
		AppSettings settings = AppSettings.getInstance();
		String server = settings.getJpServer();
		String obj = settings.getJpSite();
		String protocol;
		if (settings.isJpSecureConnection()){
			protocol = "https";
		} else {
			protocol = "http";
		
		}
		if (!StringUtils.isNotEmpty(server)) {
			VariableStore.baseUrl = String.format(Locale.US, "%s://%s.appserver.example", protocol, obj);	
		} else if (server.contains(".")) {
			VariableStore.baseUrl = String.format(Locale.US, "%s://%s", protocol, server);
		} else {
			VariableStore.baseUrl = String.format(Locale.US, "%s://%s.appserver.example", protocol,server);
		}
	}
	
	/**
	 * Returns the variable stored under the generated key, creating and registering it
	 * with the converted value when it does not exist yet.
	 */
	public final Variable getOrCreateVariable(
			String name, VarSource varSource, VarType varType, Object value, Component component, String scopeId) {
		// An empty name gives null. A variable already stored under the generated key is returned
		// unconverted, and the given value is ignored. A new one first has its value converted by
		// type; an Integer is kept as is for NUMBER. Source NONE binds to the component's scene
		// state, or to the current activity scene when the component is null, and registers
		// scoped. ENV registers globally. Any other source returns null. The new variable is
		// handed to VarCache, not put into the variables map here.
		Variable variable;
		if (!StringUtils.isNotEmpty(name)) {
			variable = null;
		} else {
			String varKey = Variable.generateVarKey(name, scopeId, varSource);
			variable = variables.get(varKey);
			if (variable == null) {
				switch (varType) {
					case BOOLEAN:
						value = CommonUtils.toBoolean(value);
						break;
					case NUMBER:
						if (value instanceof Integer) {
							break;
						}
						value = CommonUtils.toNumber(value);
						break;
					case STRING:
						value = CommonUtils.toStringValue(value);
						break;
					default:
						break;
				}
				switch (varSource) {
					case NONE: {
						SceneState entry;
						if (component != null) {
							entry = component.sceneState;
						} else {
							entry = CalrerenCore.getInstance().getActivity().getCurrentScene();
						}
						variable = Variable.createSceneVariable(name, entry, varType, value);
						VarCache.getInstance().registerScoped(variable, entry);
						break;
					}
					case ENV:
						variable = Variable.createEnvVariable(name, varType, value);
						VarCache.getInstance().register(variable);
						break;
					default:
						variable = null;
						break;
				}
			}
		}
		return variable;
	}
	
	/**
	 * For example, url "items" gives baseUrl + "/v2/items".
	 */
	public static String apiUrl(String url) {
		return String.format(Locale.US, "%s/v2/%s", baseUrl, url);
	}
	
	/**
	 * A null scene id or content key becomes empty, so scene null, content "c" and box "b" give
	 * ".c.b".
	 */
	private static String keyOf(SceneState entry, String boxName) {
		String sceneId = entry.id != null ? entry.id : "";
		String cid = entry.contentKey != null ? entry.contentKey : "";
		// One key per box: box "b" of scene "s" with content "c" gives "s.c.b"; a null name
		// becomes ".".
		String key = boxName != null ? boxName : ".";
		return sceneId + '.' + cid + '.' + key;
	}
	
	/**
	 * The component argument is not passed on; the state is built from the template and the two
	 * ids only.
	 */
	public static SceneState makeEntry(Component component, SceneTemplate scene, String sceneId, String contentKey) {
		return SceneState.create(null, scene, sceneId, contentKey);
	}
	
	public static String variablesUrl() {
		return String.format(Locale.US, "%s/v2/variables", baseUrl);
	}
	
	/**
	 * A null map is ignored. Replaced templates are overwritten without destroy, unlike in
	 * putScene.
	 */
	public final void putAllScenes(Map<String, SceneTemplate> incoming) {
		if (incoming != null) {
			scenes.putAll(incoming);
		}
	}
	
	public final void putAllObjects(Map<String, Object> tObjects) {
		synchronized(objects) {
			if (tObjects != null) {
				objects.putAll(tObjects);
			}
		}
	}
	
	public final void clearObjects() {
		objects.clear();
	}
	
	/**
	 * Returns the live synchronized map, not a copy. Callers that iterate it must synchronize on
	 * the map itself, as Collections.synchronizedMap requires.
	 */
	public final Map<String, Object> getObjects() {
		return objects;
	}
	
	public final Map<String, int[]> getSizes() {
		return sizes;
	}
	
	public final Map<String, double[]> getPositions() {
		return positions;
	}
	
	public final Map<String, String[]> getStringArrays() {
		return stringArrays;
	}
	
	public final void putAllVariables(Map<String, Variable> tVariables) {
		// A null or empty map is skipped; entries with existing keys are overwritten.
		if (tVariables != null && tVariables.size() > 0) {
			synchronized(variables) {
				variables.putAll(tVariables);
			}
		}
	}
	
	/**
	 * The lookup and the replacement happen under one lock. A different template under the same
	 * name inherits the old lastRenderTime, and the old one is destroyed. Putting the same
	 * instance again changes nothing but the map entry.
	 */
	public final void putScene(String name, SceneTemplate scene) {
		synchronized(scenes) {
			SceneTemplate original = scenes.get(name);
			if (original != null && original != scene) {
				scene.lastRenderTime = original.lastRenderTime;
				original.destroy();
			}
			scenes.put(name, scene);
		}
	}
	
	@SuppressLint("UseSparseArrays")
	public final void clearAll() {
		synchronized(scenes) {
			scenes.clear();
		}
		synchronized(variables) {
			variables.clear();
		}
		synchronized(objects) {
			objects.clear();
		}
		synchronized(sessions) {
			sessions.clear();
		}
		synchronized(sizes) {
			sizes.clear();
		}
		synchronized(positions) {
			positions.clear();
		}
		StatePersister.getInstance().flushStateNow();
		initEnvVariables();
	}
	
	/**
	 * Replaces any earlier pair with a fresh {w, h} array under the URL exactly as given. hasSize
	 * resolves its URL before looking it up, so sizes it should find must be stored under resolved
	 * URLs.
	 */
	public final synchronized void setSize(String url, int w, int h) {
		synchronized(sizes) {
			sizes.put(url, new int[] {w, h});
		}
	}

	/**
	 *  Thread Safety:  Synchronized
	 * @param tSizes
	 */
	public final void putAllSizes(Map<String, int[]> tSizes) {
	    synchronized(sizes) {
            if (tSizes != null) {
            	sizes.putAll(tSizes);
            }
	    }
	}
	
	public final void putAllStringArrays(Map<String, String[]> incomingArrays) {
	    synchronized(stringArrays) {
            if (incomingArrays != null) {
            	stringArrays.putAll(incomingArrays);
            }
	    }
	}
	
	/**
	 * Stores the values only if nothing is stored yet for the key pair.
	 * @param key
	 * @param subkey
	 * @param values
	 */
	public final synchronized void putStringArray(String key, String subkey, String[] values) {
		// The first writer wins. Once "s___k" holds an array, later calls with "s" and "k" leave
		// it unchanged.
		String compoundKey = compoundKey(key, subkey);
		synchronized(stringArrays) {
			if (stringArrays.get(compoundKey) == null) {
				stringArrays.put(compoundKey, values);	
			}
		}
	}
	
	/**
	 *  Thread Safety:  Synchronized
	 * @param tPositions
	 */
	public final void putAllPositions(Map<String, double[]> tPositions) {
		// A null map is ignored, and existing keys are overwritten.
		synchronized(positions) {
			if (tPositions != null) {
				positions.putAll(tPositions);
			}
		}
	}
	
	/**
	 * Nothing is stored for a null entry, a null component or a destroyed component. An existing
	 * array is updated in place, so an array returned earlier by getPosition sees the new x and y.
	 */
	public final synchronized void setPosition(SceneState entry, Component component, double x, double y) {
		if (entry != null && component != null && !component.isDestroyed) {
			String position = keyOf(entry, component.getName());
			synchronized(positions) {
				double[] xy = positions.get(position);
				if (xy == null) {
					xy = new double[] {x, y};
				} else {
					xy[0] = x;
					xy[1] = y;
				}
				positions.put(position, xy);
			}
		}
	}
	
	public final synchronized int[] getSize(String url) {
		return sizes.get(url);
	}
	
	/**
	 * Uses the same keyOf key as setPosition. It returns the stored array itself, so writing into
	 * it changes the stored position.
	 */
	public final synchronized double[] getPosition(SceneState entry, Component component) {
		if (entry != null && component != null && !component.isDestroyed) {
			String position = keyOf(entry, component.getName());
			return positions.get(position);
		}
		return null;
	}
	
	/**
	 * Reads with the same "key___subkey" form that putStringArray writes.
	 */
	public final String[] getStringArray(String scheme, String key) {
		String compoundKey = compoundKey(scheme, key);
		return stringArrays.get(compoundKey);
	}
	
	public final void setEnvValue(String envKey, Object value) {
		setEnvVariable(envKey, value, true);
	}
	
	/**
	 * Only changes a variable that already exists under the env key. An unknown env key does
	 * nothing, so the variable has to be registered first.
	 */
	public final void setEnvVariable(String envKey, Object value, boolean observers) {
		String varKey = Variable.generateVarKey(envKey, null, VarSource.ENV);
		Variable variable = getVariable(varKey);
		if (variable != null) {
			variable.getLastValueAttr();
			variable.setLastValue(value);
		}
	}
	
	/**
	 * Null-safe; it clears both the default and the last value, so nothing falls back to an old
	 * default.
	 */
	private final static void clearVariable(Variable variable) {
		if (variable != null) {
			variable.setDefaultValue(null);
			variable.setLastValue(null);
		}
	}
	
	/**
	 * The six listed env variables are cleared. Then every stored variable whose name ends in
	 * "_unread_count" gets last value 0. The loop runs inside the map lock, as iterating a
	 * synchronized map requires.
	 */
	public final void resetUnreadCounts() {
		clearVariable(getEnvVariable("accountnumber"));
		clearVariable(getEnvVariable("patronId"));
		clearVariable(getEnvVariable("property"));
		clearVariable(getEnvVariable("in_fences"));
		clearVariable(getEnvVariable("beacon_regions"));
		clearVariable(getEnvVariable("in_beacon"));
		
		synchronized(variables) {
			for (Map.Entry<String, Variable> entry : variables.entrySet()) {
				if (entry.getValue().name.endsWith("_unread_count")) {
					entry.getValue().setLastValue(0);
				}
			}
		}
	}
	
	/**
	 * Returns the variable's getValue result, or null when no env variable has that key.
	 */
	public final Object getEnvValue(String key) {
		Object return_ = null;
		Variable variable = getVariable(Variable.generateVarKey(key, null, VarSource.ENV));
		if (variable != null) {
			return_ = variable.getValue();
		}
		return return_;
	}
	
	public final Object getObject(String objectKey) {
		if (!StringUtils.isNotEmpty(objectKey)) {
			return null;
		} else {
			// A null or empty key returns null without touching the map.
			synchronized(objects) {
				return objects.get(objectKey);
			}
		}
	}
	
	final Variable getEnvVariable(String envKey) {
		return getVariable(Variable.generateVarKey(envKey, null, VarSource.ENV));
	}
	
	/**
	 * Each call creates new env variables and hands them to VarCache. Width and height are
	 * converted to dp and cast to int.
	 */
	public final void initEnvVariables() {
		VarCache varCache = VarCache.getInstance();
		varCache.register(Variable.createEnvVariable("platform", VarType.STRING, "android"));
		
		varCache = VarCache.getInstance();
		varCache.register(Variable.createEnvVariable("isCalrerenPlayer", VarType.BOOLEAN, Boolean.valueOf(CommonUtils.isDebugEnabled())));
		varCache.register(Variable.createEnvVariable("buildVersion", VarType.STRING, AccountManager.getInstance().getConfig().getSdkVersion()));
		
		varCache = VarCache.getInstance();
		varCache.register(Variable.createEnvVariable("device_token", VarType.STRING, DeviceId.getShortId()));
		varCache.register(Variable.createEnvVariable("scalingFactor", VarType.NUMBER, Float.valueOf(ScreenUtils.getDensity())));
		varCache.register(Variable.createEnvVariable("fontScale", VarType.NUMBER, Float.valueOf(ScreenUtils.getUserScale())));
		varCache.register(Variable.createEnvVariable("statusBarHeight", VarType.NUMBER,
				Integer.valueOf(ScreenUtils.getStatusBarHeight(CalrerenCore.getInstance().getActivity()))));
		boolean isLandscape = CalrerenCore.getInstance().getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		varCache.register(Variable.createEnvVariable("isLandscape", VarType.BOOLEAN, isLandscape));
		// "isTablet" is the large-screen check and "isWideMode" the wide-landscape check.
		varCache.register(Variable.createEnvVariable("isTablet", VarType.BOOLEAN, ScreenUtils.isLargeScreen()));
		int w = ScreenUtils.getScreenDimension(isLandscape);
		int h = ScreenUtils.getScreenDimensionAlt(isLandscape);
		// Wide mode needs landscape and a converted width at least the conversion of 1024 px. A
		// portrait screen is never wide.
		boolean isWideLandscape = (isLandscape && CommonUtils.pxToDp((float) w) >= CommonUtils.pxToDp(1024f)) ? true : false;
		varCache.register(Variable.createEnvVariable("isWideMode", VarType.BOOLEAN, isWideLandscape));
		
		varCache.register(Variable.createEnvVariable("left", VarType.NUMBER, 0));
		varCache.register(Variable.createEnvVariable("top", VarType.NUMBER, 0));
		varCache.register(Variable.createEnvVariable("width", VarType.NUMBER, (int) CommonUtils.pxToDp((float) w)));
		varCache.register(Variable.createEnvVariable("height", VarType.NUMBER, (int) CommonUtils.pxToDp((float) h)));
		
		varCache = VarCache.getInstance();
		varCache.register(Variable.createEnvVariable("location_status", VarType.BOOLEAN,
				AppSettings.getInstance().isLocationServicesStatus()));
		AppSettings appSettings = AppSettings.getInstance();
		varCache = VarCache.getInstance();
		varCache.register(Variable.createEnvVariable("property", VarType.STRING, AppSettings.getInstance().getContentProperty()));
		varCache.register(Variable.createEnvVariable("rootSceneId", VarType.STRING, null));
		varCache.register(Variable.createEnvVariable("homeSceneId", VarType.STRING, appSettings.getHomeTemplateId()));
		varCache.register(Variable.createEnvVariable("homeContentId", VarType.STRING, appSettings.getHomeContentId()));
		varCache.register(Variable.createEnvVariable("startSceneId", VarType.STRING, appSettings.getStartTemplateId()));
		varCache.register(Variable.createEnvVariable("startContentId", VarType.STRING, appSettings.getStartContentId()));
		
		varCache.register(Variable.createEnvVariable("push_service_accepted", VarType.BOOLEAN, appSettings.isPromptServicePush()));
		varCache.register(Variable.createEnvVariable("location_service_accepted", VarType.BOOLEAN, appSettings.isPromptServiceLocation()));
		varCache.register(Variable.createEnvVariable("camera_service_accepted", VarType.BOOLEAN, appSettings.isPromptServiceCamera()));
		varCache.register(Variable.createEnvVariable("isLongPoll", VarType.BOOLEAN, false));
		
		varCache.register(Variable.createEnvVariable("beacon_regions", VarType.STRING, appSettings.getBeaconRegions()));
		varCache.register(Variable.createEnvVariable("in_beacon", VarType.NUMBER, appSettings.getInBeaconId()));
		varCache.register(Variable.createEnvVariable("in_fences", VarType.STRING, appSettings.getInFencesId()));
	}
	
	/**
	 * Only scene-sourced (NONE) variables are reset to their default. A null variable or null
	 * entry does nothing.
	 */
	static void initLastValue(Variable variable, SceneState entry) {
		if (variable != null && entry != null) {
			if (variable.source == VarSource.NONE) {
				variable.setLastValue(variable.getDefaultValue());
			}
		}
	}
	
	final boolean hasVariable(String variableKey) {
		// An empty key gives false without a map lookup.
		return StringUtils.isNotEmpty(variableKey) && variables.containsKey(variableKey);
	}
	
	/**
	 * An empty key returns null; otherwise it is a plain map lookup with no creation.
	 */
	public final Variable getVariable(String variableKey) {
		Variable variable = null;
		if (!StringUtils.isNotEmpty(variableKey)) {
			return variable;
		} else {
			variable = variables.get(variableKey);
		}
		return variable;
	}
		
	public final void setStatusBarHeight(int statusBarHeight) {
		// Writes only on change, so a call with the current height leaves the variable's last
		// value unchanged.
		int currentStatusBarHeight = CommonUtils.toInt(getEnvValue("statusBarHeight"));
		if (currentStatusBarHeight != statusBarHeight) {
			setEnvVariable("statusBarHeight", statusBarHeight, true);
		}
	}
	
	/**
	 * For a scene variable, the entry under the key built from its name and the context is removed
	 * before the put. If that key equals variable.key, the put stores the variable again.
	 */
	final void putVariable(Variable variable, String context) {
		synchronized(variables) {
			if (variable.source == VarSource.NONE) {
				String globalVar = Variable.generateSceneVarKey(variable.name, context);
				variables.remove(globalVar);
			}
			variables.put(variable.key, variable);
		}
	}
	
	public final Map<String, Variable> getVariables() {
		return variables;
	}
	
	public final void putObject(String objectKey, Object object) {
		// An empty key or a null object is ignored, so no null value is ever stored through this
		// method.
		if (StringUtils.isNotEmpty(objectKey) && object != null) {
			synchronized(objects) {
				objects.put(objectKey, object);
			}
		}
	}
	
	/**
	 * An empty key is ignored.
	 */
	public final void removeObject(String objectKey) {
		if (StringUtils.isNotEmpty(objectKey)) {
			synchronized(objects) {
				objects.remove(objectKey);
			}
		}
	}
	
	/**
	 * The removed template is not destroyed here, unlike in putScene.
	 */
	public final void removeScene(String variableKey) {
		if (StringUtils.isNotEmpty(variableKey)) {
			synchronized(scenes) {
				scenes.remove(variableKey);
			}
		}
	}
	
	/**
	 * Goes over every stored variable under the map lock, so the component stops observing all of
	 * them.
	 */
	final void removeObservers(Component component) {
		synchronized(variables) {
			for (Variable variable : variables.values()) {
				variable.removeObserver(component);
			}
		}
	}
	
	/**
	 * A null or cleared value gives false. A value failing isNotMinusOne also gives false. A
	 * dimension value has its caret prefix stripped and is evaluated as an expression on the
	 * component; the result is written back into pv, and the answer is true only if the result is
	 * non-empty. Any other value gives true.
	 */
	private static boolean needsRefresh(PropertyValue pv, Component component) {
		boolean return_ = false;
		if (pv != null && !pv.isCleared()) {
			String ds = CommonUtils.toStringValue(pv.getValueLazily());
			if (StringUtils.isNotMinusOne(ds)) {
				if (StringUtils.isDimensionValue(ds, 0)) {
					PropertyValue position = PropertyValue.ofExpression(component, 6, StringUtils.stripCaretPrefix(ds), 0);
					ds = CommonUtils.toStringValue(position.getValue());
					position.clear();
					pv.setString(ds);
					return_ = StringUtils.isNotEmpty(ds);
				} else {
					return_ = true;
				}
			}
		}
		return return_;
	}
	
	/**
	 * Reads the env "width" value set in dp by initEnvVariables and onOrientationChanged.
	 */
	public final int getWidth() {
		return CommonUtils.toInt(getEnvValue("width"));
	}
	
	public final int getHeight() {
		return CommonUtils.toInt(getEnvValue("height"));
	}
	
	public final SceneTemplate getScene(String variableKey) {
		return scenes.get(variableKey);
	}
	
	public final Map<String, SceneTemplate> getScenes() {
		return scenes;
	}
	
	public final String getBuildVersion() {
		return CommonUtils.toStringValue(getEnvValue("buildVersion"));
	}
	
	public final boolean isLandscape() {
		return CommonUtils.toBoolean(getEnvValue("isLandscape"));
	}
	
	/**
	 * Returns false when no template is stored. Each call passes a fresh empty list to
	 * isReadyToRender.
	 */
	public final boolean isSceneReady(String scene) {
		SceneTemplate scenett = getScene(scene);
		return (scenett != null && scenett.isReadyToRender(new ArrayList<String>()));
	}
	
	/**
	 * An empty id returns null. A missing session is created with that form id and stored only
	 * when createIfMissing is true; otherwise null is returned.
	 */
	public final Form getSession(String sessionId, boolean createIfMissing) {
		Form session = null;
		if (!StringUtils.isNotEmpty(sessionId)) {
			return session;
		} else {
			session = sessions.get(sessionId);
		}
		
		if (session == null && createIfMissing) {
			session = new Form();
			session.setFormId(sessionId);
			synchronized(sessions) {
				sessions.put(sessionId, session);
			}
		}
		return session;
	}
	
	/**
	 * The removed form has its fields cleared, so a holder of that Form sees it empty.
	 */
	public final void removeSession(String sessionId) {
		if (StringUtils.isNotEmpty(sessionId)) {
			synchronized(sessions) {
				Form session = sessions.remove(sessionId);
				if (session != null) {
					session.clearFields();
				}
			}
		}
	}
	
	/**
	 * Orientation 0 counts as landscape and 1 as portrait. Any mismatch with the stored flag flips
	 * it: with landscape stored, passing 1 or 5 switches to portrait, while passing 0 does
	 * nothing. The screen dimensions are read for the new orientation, and all four env values are
	 * written.
	 */
	public final void onOrientationChanged(int orientation) {
		boolean orientationNotChanged = isLandscape() ? (orientation == 0) : (orientation == 1);
		
		if (!orientationNotChanged) {
			boolean isLandscape = !isLandscape();
			int w = ScreenUtils.getScreenDimension(isLandscape);
			int h = ScreenUtils.getScreenDimensionAlt(isLandscape);
			
			boolean isWideLandscape = (isLandscape && CommonUtils.pxToDp((float) w) >= CommonUtils.pxToDp(1024f)) ? true : false;
			
			setEnvVariable("isLandscape", Boolean.valueOf(isLandscape), true);
			setEnvVariable("isWideMode", Boolean.valueOf(isWideLandscape), true);
			setEnvVariable("width", (int) CommonUtils.pxToDp((float) w), true);
			setEnvVariable("height", (int) CommonUtils.pxToDp((float) h), true);
		}
	}
	
	/**
	 * True only when the logout action has a title source whose lazily read value passes
	 * isNotMinusOne.
	 */
	public final boolean hasPositionFor(LogoutAction logoutAction) {
		return logoutAction.getTitleSource() != null && StringUtils.isNotMinusOne(CommonUtils.toStringValue(logoutAction.getTitleSource().getValueLazily()));
	}
	
	public final boolean hasSizeFor(NavigateAction navigateAction) {
		return StringUtils.isNotMinusOne(navigateAction.getDestination().getFirst());
	}
	
	/**
	 * Resolves the URL first, so an empty URL looks up the key null.
	 */
	public final synchronized boolean hasSize(String url) {
		return this.getSize(resolveUrl(url)) != null;
	}
	
	/**
	 * An empty value gives null. A path starting with "/" gets baseUrl prepended, e.g. "/img/a
	 * b.png" becomes baseUrl + "/img/a b.png", before encodeSpacesAndQuotes. Other values are only
	 * encoded.
	 */
	public static String resolveUrl(String u) {
		if (!StringUtils.isNotEmpty(u)) {
			return null;
		} else if (u.startsWith("/")) {
			return StringUtils.encodeSpacesAndQuotes(String.format(Locale.US, "%s%s", baseUrl, u));	
		} else { 
			return StringUtils.encodeSpacesAndQuotes(u);
		}
	}
	
	/**
	 * Works on the last value of an env variable. A missing variable, a null value or a toInt
	 * result of Integer.MIN_VALUE leaves it unchanged. The result never goes below 0: 0
	 * decremented stays 0, and 3 incremented becomes 4.
	 */
	public final void adjustCounter(String envKey, boolean decrement) {
		String varKey = Variable.generateVarKey(envKey, null, VarSource.ENV);
		Variable v = getVariable(varKey);
		Object o = null;
		if (v != null) {
			o = v.getLastValue();
			if (o != null) {
				int i = CommonUtils.toInt(o);
				if (i != Integer.MIN_VALUE) {
					int _new = Math.max(i + (decrement ? -1 : 1), 0);
					v.setLastValue(_new);
				}
			}
		}	
	}
	
	/**
	 * Runs a box's scroll handler list; the view has already recorded the offsets on the box.
	 */
	public final void notifyScroll(org.json.simple.JSONArray handlers, Component component, int x, int y) {
		// When Action.create returns null, nothing is queued. Otherwise the action is bound to the
		// component before it is submitted.
		Action action = Action.create(component, handlers);
		if (action != null) {
			action.setScene(component);
			ActionQueue.getInstance().submit(action);
		}
	}
	
	/**
	 * Drawer width in dp when a tray gives none: the screen width less 56, at most 320.
	 */
	public final int getDefaultSize() {
		// With width 360 this gives 304, with 400 it gives 320, and with 40 it gives 0.
		return Math.max(0, Math.min(getWidth() - 56, 320));
	}
	
	/**
	 * Brings the env orientation values in line with a scene's orientation lock: 1 landscape, 2
	 * free (the device decides), anything else portrait.
	 */
	public final void setOrientationLock(int orientationLock) {
		// A lock of 2 leaves the env values unchanged. Lock 1 passes 0, so a stored portrait flips
		// to landscape; any other lock passes 1.
		if (orientationLock == 1) {
			onOrientationChanged(0);
		} else if (orientationLock != 2) {
			onOrientationChanged(1);
		}
	}
}
