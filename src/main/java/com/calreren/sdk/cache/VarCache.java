package com.calreren.sdk.cache;

import android.os.Handler;

import com.android.volley.VolleyError;
import com.calreren.sdk.action.RefreshVariableAction;
import com.calreren.sdk.action.SetVariableAction;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.fence.ResponseListener;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.infra.usb.AppState;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.scene.SceneState;
import com.calreren.sdk.scene.VarSource;
import com.calreren.sdk.scene.VarType;
import com.calreren.sdk.scene.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class VarCache implements ResponseListener, Lifecycle {

	static final String TAG = VarCache.class.getSimpleName();
	private static VarCache instance = null;
    final Map<String, RefreshableValue> serverEntries = new ConcurrentHashMap<String, RefreshableValue>();
    private final Map<String, RefreshableValue> envEntries = new ConcurrentHashMap<String, RefreshableValue>();
    private final Map<String, RefreshableValue> noneEntries = new ConcurrentHashMap<String, RefreshableValue>();
    final List<String> pendingVars = Collections
			.synchronizedList(new ArrayList<String>());
    private final List<String> inFlightKeys = Collections
			.synchronizedList(new ArrayList<String>());
    private final List<String> deferredKeys = Collections
			.synchronizedList(new ArrayList<String>());
    private final List<String> batchErrors = new ArrayList<String>();
    private boolean fetchPending;
    boolean paused = false;
    Handler handler = null;
    private int batchLimit;
    private int backoffCount;
    boolean longPoll = false;

    private VarCache() {

    }

    //Sync initialization
	public static VarCache getInstance() {
		if (instance == null) {
			synchronized (VarCache.class) {
                instance = new VarCache();
			}
		}
        return instance;
	}
	
	private void notifyKeys(Object keys, boolean success) {
		if (success) {
			ArrayList<String> tmpList = new ArrayList<String>(deferredKeys);
			deferredKeys.clear();
            for (String deferredKey : tmpList) {
                RefreshableValue refreshCallback;

                refreshCallback = serverEntries.get(deferredKey);

                if (refreshCallback != null) {
                    refreshCallback.refresh();
                }
            }
		}

		if (keys != null && keys instanceof ArrayList<?>) {
			for (String str : (ArrayList<String>) keys) {

				if (!batchErrors.contains(str)) {
					RefreshableValue refreshCallback;

					refreshCallback = serverEntries.get(str);

					if (refreshCallback != null) {
						if (!success && refreshCallback.value != null) {
							refreshCallback.value.invalidate();
						}

						refreshCallback.refresh();
					}
				}
			}
		}

		fetchPending = false;
		if (pendingVars.size() > 0) {
			startPollThread();
		}

	}
	
	private void addListener(String key, Variable value, Listener listener) {
		VarSource source = value.getSource();
		RefreshableValue refreshCallback = null;
		switch (source) {
		case ENV:
			refreshCallback = envEntries.get(key);
			if (refreshCallback == null) {
				refreshCallback = new RefreshableValue();
				refreshCallback.value = value;
				envEntries.put(key, refreshCallback);
			}

			refreshCallback.addListener(listener);
			break;
            case CONTENT:
            case SERVER:
			refreshCallback = serverEntries.get(key);
			if (refreshCallback == null) {
				refreshCallback = new RefreshableValue();
				refreshCallback.value = value;
				Object lastValue = CalrerenCore.getInstance().settings
						.getObject(key);
				if (lastValue == null)
					lastValue = CalrerenCore.getInstance().settings
							.getObject(value.getKey());
				if (lastValue != null) {
					value.setLastValue(lastValue);
					value.setLastUpdatedTime(System.currentTimeMillis());
					CalrerenCore.getInstance().settings.removeObject(key);
				}
				serverEntries.put(key, refreshCallback);
			}
			refreshCallback.addListener(listener);
			break;
		case NONE:
			refreshCallback = noneEntries.get(key);
			if (refreshCallback == null) {
				refreshCallback = new RefreshableValue();
				refreshCallback.value = value;
				noneEntries.put(key, refreshCallback);
			}

			refreshCallback.addListener(listener);
			break;
		}
	}
	
	private void removeListener(String key, Variable value, Listener listener) {
		VarSource source = value.getSource();
		RefreshableValue refreshCallback = null;
		switch (source) {
		case ENV:
			refreshCallback = envEntries.get(key);
			if (refreshCallback != null)
				refreshCallback.removeListener(listener);
			break;
            case CONTENT:
            case SERVER:
			refreshCallback = serverEntries.get(key);
			if (refreshCallback != null)
				refreshCallback.removeListener(listener);
			break;
		case NONE:
			refreshCallback = noneEntries.get(key);
			if (refreshCallback != null) {
				refreshCallback.removeListener(listener);
				if (refreshCallback.listeners.size() == 0) {
					noneEntries.remove(key);
				}
			}
			break;
		}

	}
	
	private void resetBatchLimits() {
		batchLimit = 64;
		backoffCount = 0;
	}
	
	private synchronized void initCallbacks() {
		CalrerenCore.getInstance()
				.runOnUiThread(new CancelTask(this));
        if (CalrerenCore.getInstance().getActivity() != null)
            CalrerenCore.getInstance().getActivity().hideProgressIfIdle();
	}
	
	private void startPollThread() {
		if (!paused && !fetchPending) {
			fetchPending = true;
			PollTask task = new PollTask(this);
			Thread thread = new Thread(task);
			thread.start();
		}
	}
	
	@Override
	public final void onError(VolleyError error, Object tag) {
		initCallbacks();

		if (ApiClient.isNetworkError(error)) {
			batchLimit /= 2;

			if (batchLimit == 0) {
				suspend();
			}

		} else if (ApiClient.isServerError(error)) {
			if (++backoffCount > 0) {
				suspend();
            }

		}

		notifyKeys(tag, false);
	}
	
	public final void onContentChanged(RefreshVariableAction action) {
		String varname = action.getVariableName();
		if (StringUtils.isNotEmpty(varname)) {

			if (CalrerenCore.getInstance().getActivity() == null) {
				return;
			}

			varname = Variable.generateContentVarKey(varname,
                    CalrerenCore.getInstance().getActivity().getCurrentScene().getContentKey()
			);

            RefreshableValue value;

			value = serverEntries.get(varname);
			if (value == null) {
				// server variables are registered under their plain name
				varname = action.getVariableName();
				value = serverEntries.get(varname);
			}
			if (value != null) {
				value.value.setLastUpdatedTime(0);
				enqueueKey(varname);
			}

		}

		ActionQueue.getInstance().finishAction(action);
	}
	
	public final void onVarsUpdated(SetVariableAction action) {
		RefreshableValue value = null;
		String varname = action.getVarName();
		if(StringUtils.isNotEmpty(varname)) {

			Variable variable = CalrerenCore.getInstance().settings
					.getOrCreateVariable(varname,
									(action.getScope() == 1 ? VarSource.ENV
											: VarSource.NONE),
									VarType.STRING, null, action.getScene(),
                            CalrerenCore.getInstance().getActivity().getCurrentScene()
											.getId());

			if (variable.getSource() == VarSource.NONE) {

				if (action.getScene() != null) {
					SceneState scene = action.getScene()
							.getSceneState();
					if (scene != null) {
						varname = Variable.generateSceneVarKey(varname,
								scene.getId());
                        value = noneEntries.get(varname);
					}
				}

			} else {
				value = envEntries.get(varname);
			}

			if (value != null) {

				String newValue = action.getValue();
				value.updateValue(newValue);

				if (variable.getSource() == VarSource.ENV
						&& Helpers.textEquals(varname, "property", true)) {
					AppSettings.getInstance().setContentProperty(newValue);
				}

			}
		}
		ActionQueue.getInstance().finishAction(action);
	}
	
	public final void register(Variable variable) {
		if (variable != null) {
			addListener(variable.getName(), variable,
					CalrerenCore.getInstance().settings);
		}
	}

	// names the scene and action code calls these by

	public final void registerScoped(Variable variable, SceneState scene) {
		if (variable != null) {
			addListener(scene.getId() + "." + variable.getName(), variable,
					scene);
		}
	}
	
	public final void registerForScene(Variable variable, SceneState scene) {
		if (variable != null) {
			addListener(variable.getName(), variable, scene);
		}
	}
	
	public final void unregister(Variable variable, SceneState scene) {
		if (variable != null) {
			removeListener(variable.getName(), variable, scene);
		}
	}

	public final void unregisterScoped(Variable variable, SceneState scene) {
		if (variable != null) {
			removeListener(scene.getId() + "." + variable.getName(), variable,
					scene);
		}
	}
	
	public final void registerIfValid(Variable variable, String name,
			SceneState listener) {
		if (variable != null && StringUtils.isNotEmpty(name)) {
			addListener(variable.getName(), variable, listener);
		}
	}
	
	public final void unregisterIfValid(Variable variable, String name,
			SceneState listener) {
		if (variable != null && StringUtils.isNotEmpty(name)) {
			removeListener(variable.getName(), variable, listener);
		}
	}
	
	public final void notifyEnvChanged(SceneState forced) {
		for (Map.Entry<String, RefreshableValue> entry : envEntries
                .entrySet()) {
            entry.getValue().removeListener(forced);
		}
	}
	
	public final void notifyEnvKey(SceneState forced, String key) {
        RefreshableValue entry = envEntries.get(key);

        if (entry != null) {
            entry.addListener(forced);
		}
	}
	
	public final void refresh(String key) {
		if (StringUtils.isNotEmpty(key)) {
            RefreshableValue entry = serverEntries.get(key);

            if (entry != null) {
				entry.reset();
            }
		}
	}

	public final void clearAll(boolean refresh) {
		for (Map.Entry<String, RefreshableValue> entry : serverEntries
                .entrySet()) {
            entry.getValue().reset();
		}

		CalrerenCore.getInstance().settings.clearObjects();
		
		if (refresh) {
			scheduleRefresh();
		}
	}
	
	@Override
	public final void onResponse(JSONObject json, Object tag) {
		JSONObject values;
		initCallbacks();

		if (json != null) {

			if (ExpressionValues.getBoolean(json, "success", false)) {
				resetBatchLimits();
				JSONObject data = ExpressionValues.getMap(json, "data");
				if (data != null) {
					JSONArray errors = ExpressionValues.getList(data, "errors");
					synchronized (batchErrors) {
						if (errors != null && errors instanceof JSONArray) {
							JSONArray jsonarray = (JSONArray) errors;
							int size = jsonarray.size();
                            for (int index = 0; index < size; index++) {
                                String key = ExpressionValues.getStringAt(jsonarray, index);

                                if (com.calreren.sdk.media.StringUtils
                                        .isNotEmpty(key)) {
                                    if (!batchErrors.contains(key)) {
                                        batchErrors.add(key);
                                    }
                                }
                            }
						}
					}

					values = ExpressionValues.getMap(data, "values");
					applyValues(values);
				}
			} else {
				ReportManager.getInstance().logError(
						LogCategory.ERROR,
						"batchRequestSuccess() - successValue= false");
			}
		}

		notifyKeys(tag, json != null);
	}
	
	public final void applyValues(JSONObject values) {
		if (values != null) {
			Object accountNumber = null;
			Object patronId = null;

			for (String key : (Set<String>) values.keySet()) {

				if (com.calreren.sdk.media.StringUtils.isNotEmpty(key)) {
                    RefreshableValue refreshValue;
                    Object nextValue;

					refreshValue = serverEntries.get(key);
                    nextValue = ExpressionValues.getValue(values, key);

                    if (refreshValue != null) {
						refreshValue.updateValue(nextValue);
					} else {

						CalrerenCore.getInstance().settings.putObject(key,
								nextValue);
						if (nextValue != null
								&& nextValue instanceof JSONArray) {
							processArray((JSONArray) nextValue, key);
						}
					}

					if (Helpers.textEquals(key, "accountnumber", true)) {
						accountNumber = nextValue;
					} else if (Helpers.textEquals(key, "patronId", true)) {
						patronId = nextValue;
					}
				}
			}

			if (accountNumber != null) {
				Variable variable = CalrerenCore.getInstance().settings
						.getOrCreateVariable("accountnumber", VarSource.ENV,
								VarType.STRING, accountNumber, null, null);
				variable.setLastValue(accountNumber);
                if(CalrerenCore.getInstance().getActivity() != null) {
                    AppState.getInstance().onAccountNumberChanged();
                }
			}
			if (patronId != null) {
				Variable variable = CalrerenCore.getInstance().settings
						.getOrCreateVariable("patronId", VarSource.ENV,
								VarType.STRING, patronId, null, null);
				variable.setLastValue(patronId);
			}
		}
	}
	
	final void processArray(JSONArray array, String arrayName) {
		Object rawRead;
		boolean readValue;
		String contentId = null;

		int unreadCount = array.size();
        int size = unreadCount;
		for (int index = 0; index < size; index++) {
			JSONObject map = ExpressionValues.getMapAt(array, index);
			readValue = false;
			if (map != null) {

				contentId = null;
				for (String key : (Set<String>) map.keySet()) {
					if (Helpers.textEquals(key, "contentId", true)) {
						contentId = ExpressionValues.getStringOrNull(map, key);
                        break;
					}
				}
				if (StringUtils.isNotEmpty(contentId)) {
					for (String key : (Set<String>) map.keySet()) {
						Object value = ExpressionValues.getValue(map, key);
						if (Helpers.textEquals(key, "contentId", true)) {
							continue;
						}

						if (value instanceof JSONArray) {
							processArray((JSONArray) value, key);
				    		continue;
						}

						// Read_unread counter
						if (Helpers.textEquals(key, "read", false)) {

							rawRead = ExpressionValues.getValue(map, "read");
							if (rawRead != null) {

								if (rawRead instanceof Integer) {

									readValue = ((Integer) rawRead).intValue() != 0;

								} else if (rawRead instanceof Boolean) {

									readValue = ((Boolean) rawRead)
											.booleanValue();

								} else {

									readValue = CommonUtils.toBoolean(rawRead);

								}
							}
						}

						String varKey = Variable.generateVarKey(contentId + "/"
								+ key, null, VarSource.CONTENT);
						Variable variable = CalrerenCore.getInstance().settings
								.getVariable(varKey);
						if (variable != null) {

							boolean updateValue = true;
							if (Helpers.textEquals(key, "read", true)
									&& variable.getType() == VarType.BOOLEAN) {
								updateValue = !CommonUtils.toBoolean(variable.getLastValue());
							}

							if (updateValue && variable.shouldUpdateLastValue(value)) {
                                variable.setLastValue(value);
                                variable.setLastUpdatedTime(System.currentTimeMillis());

                            }

						} else {
							CalrerenCore
							.getInstance().settings
							.putObject(varKey, value);
						}
					}
				}
			}

			if (readValue) {
				if (StringUtils.isNotEmpty(contentId)) {
					String varKey = Variable.generateVarKey(contentId
							+ "/read", null, VarSource.CONTENT);
					Variable variable = CalrerenCore.getInstance().settings
							.getVariable(varKey);
					if (variable != null) {
						if (variable.getType() == VarType.BOOLEAN
								&& !CommonUtils.toBoolean(variable.getLastValue())) {
							variable.setLastValue(true);
						}
					}
				}
				unreadCount -= 1;
			}
		}

		final String keyUUC = arrayName + "_unread_count";
		CalrerenCore.getInstance().settings
				.getOrCreateVariable(keyUUC, VarSource.ENV, VarType.NUMBER, 0,
						null, null).setLastValue(unreadCount);
	}
	
	public final void touchRequested(JSONObject toUpdate) {
		if (toUpdate != null) {

			for (String key : (Set<String>) toUpdate.keySet()) {

				if (com.calreren.sdk.media.StringUtils.isNotEmpty(key)) {

					RefreshableValue refresh = serverEntries.get(key);
					if (refresh != null && refresh.value != null) {
						refresh.value.setLastRequestedTime(System
								.currentTimeMillis());
					}
				}
			}
		}
	}
	
	public final void markRead(String key, boolean isUnread) {
		if (StringUtils.isNotEmpty(key)) {
			// processArray keeps the flag under the item's content id, without the array name
			String varKey = key.substring(key.indexOf(':') + 1) + "/read";
			String objectKey = Variable.generateVarKey(varKey, null, VarSource.CONTENT);
            RefreshableValue rVal = serverEntries.get(varKey);

            boolean curStatus = CommonUtils.toBoolean(CalrerenCore.getInstance().settings.getObject(objectKey));
            if (rVal != null && rVal.value != null) {
				curStatus = CommonUtils.toBoolean(rVal.value.getLastValue());
			}

			if (curStatus != isUnread) {
				if (rVal != null) {
					rVal.updateValue(isUnread);
				}
				CalrerenCore.getInstance().settings.putObject(objectKey, isUnread);

				ReportManager.getInstance().markContentRead(key);

				varKey = key.split(":")[0] + "_unread_count";

				CalrerenCore.getInstance().settings
						.adjustCounter(varKey, isUnread);
			}
		}
	}
	
	@Override
	public final void onResume() {
		paused = false;
		scheduleRefresh();
		resetBatchLimits();
	}

	public final void scheduleRefresh() {
		RefreshTask task = new RefreshTask(this);
		Thread thread = new Thread(task);
		thread.start();
	}
	
	@Override
	public final void onPause() {

	}

	@Override
	public final void onStart() {

	}

	@Override
	public final void onAppCreated() {

	}

	@Override
	public final void onDestroy() {

	}

	@Override
	public final void onTrimMemory() {

	}

	@Override
	public final void onStop() {
		paused = true;
		ApiClient.getInstance().cancelTag(TAG);
		suspend();
		resetBatchLimits();
	}

	@Override
	public final void onActivityCreated() {

	}
	
	@Override
	public final void onReset() {
		ApiClient.getInstance().cancelTag(TAG);

		suspend();
		clearAll(false);
		resetBatchLimits();
		batchErrors.clear();
        synchronized (serverEntries) {
            serverEntries.clear();
        }
        synchronized (envEntries) {
            envEntries.clear();
        }
        synchronized (noneEntries) {
            noneEntries.clear();
        }
	}

	public final void suspend() {
		// Cancel the timers so these blocks don't get executed.
        RefreshableValue value;
        synchronized (serverEntries) {
            for (Map.Entry<String, RefreshableValue> entry : serverEntries
                    .entrySet()) {
                value = entry.getValue();

				value.cancelRefresh();
            }
        }

		paused = true;
		fetchPending = false;

        synchronized (deferredKeys) {
            deferredKeys.clear();
		}
        synchronized (pendingVars) {
            pendingVars.clear();
		}
        synchronized (inFlightKeys) {
            inFlightKeys.clear();
		}
	}
	
	final void enqueueKey(String key) {
		synchronized (inFlightKeys) {
			if (inFlightKeys.contains(key)) {
				return;
			}
            RefreshableValue value = serverEntries.get(key);

            if (value != null) {

				if (value.needsRefresh()) {
                    boolean fetchBlocked = pendingVars.size() >= batchLimit;

					if (!fetchBlocked) {
						value.value.setLastRequestedTime(System
                                .currentTimeMillis());
						inFlightKeys.add(key);
                        synchronized (pendingVars) {
							pendingVars.add(key);
						}

						startPollThread();

					} else {
                        synchronized (deferredKeys) {
							if (!deferredKeys.contains(key)) {
								deferredKeys.add(key);
							}
						}
					}
				}
			}
		}
	}
	
	final void releaseKey(String key) {
		synchronized (inFlightKeys) {
			inFlightKeys.remove(key);
		}
	}
	
}
