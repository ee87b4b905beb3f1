/*
 * Holds one scene definition parsed from JSON: its id, time to live, orientation lock, root box
 * tree and named variables, plus its render timing. createSceneTemplate builds it and keeps the
 * root box both as an object and as a string; getRootBoxJsonObject reparses the string when the
 * object is null. Dependency, action and image lists are built on first request by recursive walks
 * of the tree and then cached. isStale and getTimeToNextFetch compare lastFetched with ttl, and
 * isReadyToRender checks through the global settings that each dependent scene is present.
 */
package com.calreren.sdk.scene;

import com.calreren.sdk.action.Action;
import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.action.TrayPanelAction;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.style.PropertyValue;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class SceneTemplate implements Serializable 
{
    private static final long   serialVersionUID            = 1;
	private static final String TAG                         = SceneTemplate.class.getSimpleName();
	/**
	 * Render time at or above which shouldShowLoader asks for a loader.
	 */
	public static final long    SLOW_RENDER_THRESHOLD       = 1000;
	
	String                      id;
	String                      rootBoxJson;
	org.json.simple.JSONObject          rootBoxJsonObj;
	HashMap<String, Variable>   variables;
	/**
	 * Milliseconds; a negative value makes isStale always return false.
	 */
	long                        ttl;
	long                        lastFetched;
	long						lastRenderTime;
	ArrayList<String>			actionsList;
	ArrayList<String>			dependentsList;
	int							orientationLock;
	
	/**
	 * Filled only by getKnownImageSources; a LinkedHashSet keeps first-seen order and drops
	 * repeated URLs.
	 */
	LinkedHashSet<String>		imagesList;

	public SceneTemplate() {
		variables = new HashMap<String, Variable>();
	}

	/**
	 * Ignores null variables and empty names, and recreates the map if setVariables left it null.
	 * The first variable registered under a name is kept, so a later duplicate from the JSON is
	 * dropped.
	 */
	public void addVariable(Variable variable) {
		if (variable == null)
			return;
		String varName = variable.getName();
		if (!StringUtils.isNotEmpty(varName))
			return;
		if (variables == null)
			variables = new HashMap<String, Variable>();
		if (variables.get(varName) != null) // do not overwrite a variable
			return;
		variables.put(varName, variable);
	}

	/**
	 * Empties the collections and drops the root box. The emptied lists stay cached, so later
	 * getActionsList or getDependentsList calls return them empty instead of walking the tree
	 * again.
	 */
	public void destroy() {
		if (variables != null)
			variables.clear();
		if (dependentsList != null)
			dependentsList.clear();
		if (actionsList != null)
			actionsList.clear();
		rootBoxJsonObj = null;
		rootBoxJson = null;
	}
	
	/**
	 * Turns one handler array into an Action and records its target. A NavigateAction of any type
	 * other than 5 adds its first destination to both lists; a TrayPanelAction adds its id to
	 * actions only. Either list may be null to skip it, and contains checks keep each name once.
	 */
	private static void collectActions(ArrayList<String> dependents, ArrayList<String> actions, Object obj) {
		if (!(obj instanceof org.json.simple.JSONArray)) {
			return;
		}
		Action action = Action.create(null, (org.json.simple.JSONArray)obj);
		if (action  == null) {
			return;
		}
		if (action instanceof NavigateAction) {
			NavigateAction navAction = (NavigateAction)action;
			if (navAction.getType() != 5) {
				String dest = navAction.getDestination().getFirst();
				if (StringUtils.isNotEmpty(dest)) {
					if (dependents != null && !dependents.contains(dest))
						dependents.add(dest);
					if (actions != null && !actions.contains(dest))
						actions.add(dest);
				}
			}
		}
		else if (action instanceof TrayPanelAction) {
			TrayPanelAction trayAction = (TrayPanelAction)action;
			if (trayAction.getTId() != null) {
				String dest = trayAction.getTId();
				if (StringUtils.isNotEmpty(dest) && actions != null && !actions.contains(dest))
					actions.add(dest);
			}
		}
	}
	
	/**
	 * Walks the root box recursively. include values and doneHandler or actionHandler targets go
	 * to both lists. pressHandler targets go to actions only, because collectActions receives null
	 * dependents. Any other nested object, or an object inside an array, is searched in turn.
	 */
	private void collectDependencies(ArrayList<String> dependents, ArrayList<String> actions, org.json.simple.JSONObject jsonObj)
	{
		if (jsonObj == null)
			return;
		Set<String> set = jsonObj.keySet();
		for (String key : set)
		{
			Object obj = ExpressionValues.getValue(jsonObj, key);
			if (obj == null)
				continue;
			if (Helpers.textEquals(key, "include", false)) {
				String dateValue = CommonUtils.toStringValue(obj);
				if (dateValue != null) {
					// A value flagged by StringUtils.isDimensionValue is evaluated once as an
					// expression, and the temporary PropertyValue is cleared. The result is kept
					// only if it passes isNotMinusOne and is no longer flagged.
					if (StringUtils.isDimensionValue(dateValue, 0)) {
						PropertyValue pval = PropertyValue.ofExpression(null, 6, dateValue, 0);
						dateValue = CommonUtils.toStringValue(pval.getValueLazily());
						pval.clear();
					}
					if (StringUtils.isNotMinusOne(dateValue) && !StringUtils.isDimensionValue(dateValue, 0)) {
						if (!dependents.contains(dateValue))
							dependents.add(dateValue);
						if (!actions.contains(dateValue))
							actions.add(dateValue);
					}
				}
			} else if (Helpers.textEquals(key, "doneHandler", false)) {
				collectActions(dependents, actions, obj);
			} else if (Helpers.textEquals(key, "actionHandler", false)) {
				collectActions(dependents, actions, obj);
			} else if (Helpers.textEquals(key, "pressHandler", false)) {
				collectActions(null, actions, obj);
			} else if (obj instanceof org.json.simple.JSONObject) 
				collectDependencies(dependents, actions, (org.json.simple.JSONObject)obj);
			else if (obj instanceof org.json.simple.JSONArray) {
				org.json.simple.JSONArray propArray = (org.json.simple.JSONArray)obj;
				int nlen = propArray.size();
				for (int k = 0; k < nlen; k++) {
					Object propObj = ExpressionValues.getElement(propArray, k);
					if (propObj == null)
						continue;
					if (propObj instanceof org.json.simple.JSONObject) 
						collectDependencies(dependents, actions, (org.json.simple.JSONObject)propObj);
				}
			}
		}
	}
	
	/**
	 * Expects imagesList to be allocated, which getKnownImageSources does before calling. imgSrc
	 * values not flagged by isDimensionValue are passed through VariableStore.resolveUrl, and the
	 * walk does not descend into an imgSrc entry.
	 */
	private synchronized void collectImages(org.json.simple.JSONObject jsonObj)
	{
		if (jsonObj == null)
			return;
		Set<String> set = jsonObj.keySet();
		for (String key : set)
		{
			Object obj = ExpressionValues.getValue(jsonObj, key);
			if (obj == null)
				continue;
			if (Helpers.textEquals(key, "imgSrc", false))
			{
				String dateValue = (String) obj;
				if (!StringUtils.isDimensionValue(dateValue, 0))
					imagesList.add(VariableStore.resolveUrl(dateValue));
				continue;
			} 
			if (obj instanceof org.json.simple.JSONObject)
			{
				collectImages((org.json.simple.JSONObject)obj);
			}
			else if (obj instanceof org.json.simple.JSONArray) 
			{
				org.json.simple.JSONArray propArray = (org.json.simple.JSONArray) obj;
				int nlen = propArray.size();
				for (int k = 0; k < nlen; k++) 
				{
					Object propObj = ExpressionValues.getElement(propArray, k);
					if (propObj == null)
						continue;
					if (propObj instanceof org.json.simple.JSONObject)
						collectImages((org.json.simple.JSONObject) propObj);
				}
			}
				
		}
	}

	public static SceneTemplate createSceneTemplate(org.json.simple.JSONObject jsonObj, String key) 
	{
		SceneTemplate scene = new SceneTemplate();
		scene.id = ExpressionValues.getString(jsonObj, "id", key);
		// Integer.MIN_VALUE marks a missing ttl and gives the default of 86400000 ms, one day.
		// Otherwise seconds are converted, so a ttl of 300 becomes 300000.
		long ttl = ExpressionValues.getInt(jsonObj, "ttl", Integer.MIN_VALUE);
		if (ttl == Integer.MIN_VALUE)
			scene.ttl = 86400000;
		else
			scene.ttl = ttl * 1000;
		scene.lastFetched = System.currentTimeMillis();
		String orientation = ExpressionValues.getString(jsonObj, "orientation", key);
		if (StringUtils.isNotEmpty(orientation)) {
			// landscape maps to 1, switches to 2 and anything else to 0; a missing or empty value
			// also leaves the field at 0.
			if (Helpers.textEquals(orientation, "landscape", false))
				scene.orientationLock = 1;
			else if (Helpers.textEquals(orientation, "switches", false)) 
				scene.orientationLock = 2;
			else
				scene.orientationLock = 0;
		}
		
		scene.rootBoxJsonObj = ExpressionValues.getMap(jsonObj, "root_box");
		if (scene.rootBoxJsonObj != null)
			scene.rootBoxJson = scene.rootBoxJsonObj.toString();
		org.json.simple.JSONObject variablesObj = ExpressionValues.getMap(jsonObj, "variables");
		if (variablesObj != null)
		{
			Set<String> set = variablesObj.keySet();
			for (String varName : set)
			{
				org.json.simple.JSONObject varObj = ExpressionValues.getMap(variablesObj, varName);
				Variable variable = Variable.createVariable(varName, varObj, scene.id);
				if (variable == null)
					continue;
				scene.addVariable(variable);
			}
		}
		return scene;
	}

	/**
	 * Both getters fill both lists in one walk, so whichever is called first caches the other list
	 * as well.
	 */
	public synchronized ArrayList<String> getActionsList() {
		if (actionsList != null)
			return actionsList;
		dependentsList = new ArrayList<String>();
		actionsList = new ArrayList<String>();
		collectDependencies(dependentsList, actionsList, getRootBoxJsonObject());
		return actionsList;
	}

	public synchronized ArrayList<String> getDependentsList() {
		if (dependentsList != null)
			return dependentsList;
		dependentsList = new ArrayList<String>();
		actionsList = new ArrayList<String>();
		collectDependencies(dependentsList, actionsList, getRootBoxJsonObject());
		return dependentsList;
	}

	public String getId() {
		return id;
	}

	public synchronized LinkedHashSet<String> getKnownImageSources()
	{
		if (imagesList != null)
			return imagesList;
		imagesList = new LinkedHashSet<String>();
		collectImages(rootBoxJsonObj);
		return imagesList;
	}

	public long getLastFetched() {
		return lastFetched;
	}

	public long getLastRenderTime() {
		return lastRenderTime;
	}
	
	public int getOrientationLock() {
		return orientationLock;
	}
	
	public String getRootBoxJson() {
		return rootBoxJson;
	}

	public org.json.simple.JSONObject getRootBoxJsonObject() 
	{
		if (rootBoxJsonObj != null)
			return rootBoxJsonObj;
		// Reparses the stored string when only that is held; a null result stays null and is
		// parsed again on the next call.
		this.rootBoxJsonObj = ExpressionValues.parseMap(rootBoxJson);
		return rootBoxJsonObj;
	}

	public long getTimeToNextFetch() {
		// Negative until the ttl has passed: fetched 10000 ms ago with a ttl of 60000 gives
		// -50000. For a non-negative ttl, zero or more matches isStale returning true.
		return (System.currentTimeMillis() - lastFetched) - ttl;
	}

	public long getTtl() {
		return ttl;
	}

	public HashMap<String, Variable> getVariables() {
		return variables;
	}

	public void invalidate() {
		// With lastFetched at 0 the elapsed time equals the current clock, so isStale turns true
		// unless ttl is negative or larger than that.
		lastFetched = 0;
	}

	public boolean isReadyToRender(ArrayList<String> silentTreeScenes)
	{
		// The caller's list doubles as a visited set. Adding this id first stops cycles: if A
		// depends on B and B on A, B skips A and the check ends. A dependent missing from the
		// settings makes the answer false.
		silentTreeScenes.add(id);
		ArrayList<String> subscenes = getDependentsList();
		boolean isReady = true;
		for (String scene : subscenes)
		{
			if (silentTreeScenes.contains(scene))
				continue;
			SceneTemplate subscene = CalrerenCore.getInstance().settings.getScene(scene);
			if (subscene == null)
			{
				isReady = false;
				break;
			} else {
				isReady = subscene.isReadyToRender(silentTreeScenes);
				if (!isReady)
					break;
			}
		}
		return isReady;
	}

	public boolean isStale()
	{
		if (ttl < 0)
			return false;
		return System.currentTimeMillis() - lastFetched >= ttl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLastFetched(long lastFetched) {
		this.lastFetched = lastFetched;
	}

	public void setLastRenderTime(long time) {
		lastRenderTime = time;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}
	
	public void setVariables(HashMap<String, Variable> variables) {
		this.variables = variables;
	}

	public boolean shouldShowLoader() {
		// Zero means never rendered; for example, 1200 shows the loader and 300 does not.
		return lastRenderTime == 0 || lastRenderTime >= SLOW_RENDER_THRESHOLD;
	}
}
