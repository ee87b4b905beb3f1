/*
 * Wraps the single Volley RequestQueue that the SDK's API calls go through. requestWith records
 * the caller's tag, builds a ConfigRequest whose success and error listeners pass the result on to
 * new threads, and adds it to the queue. buildHeaders and buildParams assemble the device,
 * location, fence and auth headers and the session form fields. The store and check methods save
 * or act on the values they are given and skip empty ones. The queue exists only after
 * onAppCreated, so every request method needs that call first. The lifecycle callbacks clear the
 * shared sameDevice and serverDisabled flags and the pending tag list.
 */
package com.calreren.sdk.fence;

import android.content.Context;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.calreren.sdk.config.AccountManager;
import com.calreren.sdk.infra.ContentUpdater;
import com.calreren.sdk.infra.DeviceId;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.location.beacon.BeaconFenceManager;
import com.calreren.sdk.location.fences.FenceManager;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.DeviceIds;
import com.calreren.sdk.media.LocaleInfo;
import com.calreren.sdk.media.StringUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiClient implements Lifecycle {
    private static final String TAG = ApiClient.class.getSimpleName();
    private static ApiClient instance = null;

    /**
     * Set true by SessionSuccessListener after any successful response. It is sent as
     * x-same-device only while the core is resumed, and it is cleared on resume, pause and reset.
     */
    boolean sameDevice = false;
    /**
     * While true, requestWith sends nothing and fails the listener at once; resetFlags clears it.
     */
    boolean serverDisabled = false;
    private RequestQueue requestQueue;
    /**
     * Holds the tags of requests started through requestWith, without duplicates and without the
     * trigger and mark_content_read tags, so that cancelPending can cancel them. It is a
     * synchronized list, but iterating it still needs a lock on the list.
     */
    private List<String> pendingTags = Collections.synchronizedList(new ArrayList<String>());

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                instance = new ApiClient();
            }
        }
        return instance;
    }

    /**
     * Builds a fresh map on each call. The caller's headers are copied last, so they replace any
     * default of the same name; passing Content-Type, for example, overrides application/json.
     * Optional headers such as push token, carrier, MAC, IP, SSID, location, beacons and
     * same-device are added only when their value is present or their feature is on.
     */
    synchronized Map<String, String> buildHeaders(Map<String, String> headers) {
        StringBuilder buffer = new StringBuilder();
        Map<String, String> params = new HashMap<>();
        AppSettings settings = AppSettings.getInstance();

        params.put("Content-Type", "application/json");
        params.put("x-client-version", CommonUtils.getDeviceDescription());
        params.put("x-uuid", DeviceId.getDeviceId());

        final String pushTokenValue = settings.getPushToken();
        if (StringUtils.isNotEmpty(pushTokenValue)) {
            params.put("x-push-token", pushTokenValue);
        }

        params.put("x-locale", LocaleInfo.getLocale());
        // Device clock in whole seconds: 12345678 ms becomes "12345".
        params.put("x-device-timestamp", String.valueOf((System.currentTimeMillis() / 1000)));

        // request id
        params.put("x-request-id", String.valueOf(AppSettings.getInstance().nextRequestId()));

        // networking headers
        if (StringUtils.isNotEmpty(DeviceIds.getCarrierName())) {
            params.put("x-carrier-info", DeviceIds.getCarrierName());
        }

        if (DeviceIds.getMacAddress2() != null) {
            params.put("x-mac-address", DeviceIds.getMacAddress2());
        }

        if (DeviceIds.getIpAddress2() != null) {
            params.put("x-ip-address", DeviceIds.getIpAddress2());
        }

        if (DeviceIds.getSsid() != null) {
            params.put("x-ssid", DeviceIds.getSsid());
        }

        // authorization
        params.put("authentication", "key=" + (AccountManager.getInstance().getConfig().isPreviewMode()
                ? settings.getPreviewApiKey()
                : AccountManager.getInstance().getConfig().getClientId()));

        params.put("x-location-services", AppSettings.getInstance().isLocationServicesStatus() ? "on" : "off");

        if (settings.hasLocation()) {
            buffer.setLength(0);
            // Sent as "latitude,longitude", so 52.1 and 4.3 give "52.1,4.3". The extra location
            // value is only sent together with a stored location.
            params.put("x-gps-location", buffer.append(settings.getGpsLatitude()).append(',').append(settings.getGpsLongitude()).toString());

            final String extraValue = settings.getLocationExtra();
            if (StringUtils.isNotEmpty(extraValue)) {
                params.put("x-location-extra", extraValue);
            }
        }

        final FenceManager fm = FenceManager.getInstance();
        params.put("x-calreren-in-fences", fm.getActiveFenceIds());

        // Bluetooth status and active beacon fences are only reported while beacon fences are
        // enabled.
        if (BeaconFenceManager.isEnabled()) {
            params.put("x-bluetooth", AppSettings.getInstance().isBluetoothStatus() ? "on" : "off");
            final BeaconFenceManager bm = BeaconFenceManager.getInstance();
            params.put("x-calreren-in-beacons", bm.describeActiveFenceIds());
        }

        // Both conditions are needed: the core must be resumed, and a successful response must
        // have set sameDevice since the flags were last reset.
        if (CalrerenCore.getInstance().isResumed()) {
            if (sameDevice) {
                params.put("x-same-device", "true");
            }
        }
        params.put("x-calreren-patron-id", AppSettings.getInstance().getPatronId());

        // customize request
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    /**
     * An empty or null value leaves the stored token unchanged.
     */
    void storeServerToken(String value) {
        if (StringUtils.isNotEmpty(value)) {
            AppSettings.getInstance().setServerToken(value);
        }
    }

    /**
     * Versions are compared as strings, character by character, not as numbers. With "3" stored,
     * "4" resets the updater and downloads from contentUrl, while "3" or "2" does nothing. An
     * empty version is ignored.
     */
    void checkContentVersion(String version, String contentUrl) {
        if (StringUtils.isNotEmpty(version)) {
            String current = AppSettings.getInstance().getContentVersion();
            // only a newer version than the loaded one (or the first one) triggers an update
            if (!StringUtils.isNotEmpty(current) || version.compareTo(current) > 0) {
                AppSettings.getInstance().setContentVersion(version);
                ContentUpdater.reset();
                ContentUpdater.download(contentUrl);
            }
        }
    }

    /**
     * True only for a timeout, no-connection or network error. Null and every other error,
     * including one without a network response, give false.
     */
    public static boolean isNetworkError(final VolleyError error) {
        boolean result = false;
        if (error != null) {
            if (error instanceof TimeoutError) result = true;
            else if (error instanceof com.android.volley.NoConnectionError) result = true;
            else if (error instanceof com.android.volley.NetworkError) result = true;
            else if (error.networkResponse == null) {
            }
        }
        return result;
    }

    /**
     * Returns a new map with the caller's entries, then adds preview, session_key and
     * console_session_key, which replace caller entries of the same name. A no_sessionkey key in
     * any case is dropped and suppresses session_key: outside preview mode, {no_sessionkey=1,
     * id=7} with a stored key gives just {id=7}.
     */
    Map<String, String> buildParams(Map<String, String> requestParams) {
        boolean includeSessionKey = true;
        AppSettings settings = AppSettings.getInstance();
        Map<String, String> params = new HashMap<>();
        if (requestParams != null && requestParams.size() > 0) {
            for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                // marker entry, never sent
                if (entry.getKey().equalsIgnoreCase("no_sessionkey")) {
                    includeSessionKey = false;
                    continue;
                }
                params.put(entry.getKey(), entry.getValue());
            }
        }
        if (AccountManager.getInstance().getConfig().isPreviewMode()) {
            params.put("preview", "1");
        }
        if (includeSessionKey) {
            String sessionKey = settings.getSessionKey();
            if (StringUtils.isNotEmpty(sessionKey)) {
                params.put("session_key", sessionKey);
            }
        }
        if (AccountManager.getInstance().getConfig().isPreviewMode()) {
            String consoleSessionKey = settings.getPreviewConsoleKey();
            if (StringUtils.isNotEmpty(consoleSessionKey)) {
                params.put("console_session_key", consoleSessionKey);
            }
        }
        return params;
    }

    void storeServerFlag(String value) {
        // Null or empty gives false; otherwise only "true" in any case gives true. Unlike the
        // token and data setters, the flag is always written.
        boolean flag = StringUtils.isNotEmpty(value) ? Boolean.parseBoolean(value) : false;
        AppSettings.getInstance().setServerFlag(flag);
    }

    /**
     * True when a response came back with status 400 to 599; 399, 600 or no response at all give
     * false.
     */
    public static boolean isServerError(final VolleyError error) {
        boolean result = false;
        if (error != null) {
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                if (statusCode >= 400 && statusCode < 600) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * A reset happens when the id is non-empty and either no key is stored or the stored key sorts
     * before the id as a string. So stored "r1" with id "r2" resets, while equal ids do not. The
     * new key is saved before the core is reset and restarted.
     */
    void checkServerReset(String resetId) {
        boolean changed;
        if (StringUtils.isNotEmpty(resetId)) {
            String current = AppSettings.getInstance().getServerResetKey();
            if (!StringUtils.isNotEmpty(current)) {
                changed = true;
            } else if (current.compareTo(resetId) < 0) {
                changed = true;
            } else {
                changed = false;
            }
        } else {
            changed = false;
        }
        // a newer reset id from the server clears the local state
        if (changed) {
            ReportManager.getInstance().logInfoSimple(LogCategory.INFO, String.format(Locale.US, "reset from server: %s", resetId));
            AppSettings.getInstance().setServerResetKey(resetId);
            CalrerenCore.getInstance().reset();
            CalrerenCore.getInstance().restart();
        }
    }

    /**
     * Empty or null leaves the stored data as it was.
     */
    void storeServerData(String value) {
        if (StringUtils.isNotEmpty(value)) {
            AppSettings.getInstance().setServerData(value);
        }
    }

    private void resetFlags() {
        sameDevice = false;
        serverDisabled = false;
    }

    /**
     * requestQueue is created only in onAppCreated, so this method and the request methods need
     * that call first.
     */
    public final <T> void enqueue(final Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * Delegates to requestWith with no extra headers or parameters.
     */
    public final void request(final ResponseListener listener, Object token, String tag, int method, String url) {
        requestWith(listener, token, tag, url, null, null);
    }

    /**
     * @param listener      listener for response
     * @param token         object passed back to the listener
     * @param tag           tag that identifies this request, used for cancelling
     * @param url           request url
     * @param headers       not used
     * @param requestParams parameters for new request
     */
    public final void requestWith(final ResponseListener listener, Object token, final String tag, final String url,
                                  final Map<String, String> headers,
                                  final Map<String, String> requestParams) {
        // mark pending action
        if (serverDisabled) {
            // When disabled, any pending navigation is dropped and the listener gets onError with
            // a null error and a null token, so listeners must cope with both being null.
            CalrerenCore.getInstance().getActivity().clearPendingNavigate();

            listener.onError(null, null);
            return;
        } else if (tag != null) {
            // Trigger and mark_content_read requests are never tracked, so cancelPending leaves
            // them running; cancelTag can still cancel them.
            if (!pendingTags.contains(tag)
                    && !tag.equalsIgnoreCase("trigger")
                    && !tag.equalsIgnoreCase("mark_content_read")) {
                pendingTags.add(tag);
            }
        }

        final Response.Listener<String> successListener = new SessionSuccessListener(this, listener, token);
        String newUrl = url;

        // Method 1 is Volley's POST.
        ConfigRequest stringRequest = new ConfigRequest(this, 1, newUrl, null, requestParams,
                successListener, new SessionErrorListener(this, url, listener, token));
        stringRequest.setTag((Object) tag);

        // The first attempt has a 10 s timeout and there is one retry. Volley adds timeout times
        // the multiplier of 1.0, so the retry waits 20 s.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Cancels queued and in-flight requests with this tag and stops tracking it.
     */
    public final void cancelTag(final String tag) {
        requestQueue.cancelAll(tag);
        pendingTags.remove(tag);
    }

    @Override
    public final void onAppCreated() {
        Context context = CalrerenCore.getInstance().getContext();
        // Volley's disk cache lives under the app's files directory and is capped at 100 MB;
        // mkdirs makes sure the folder exists before the cache uses it.
        String cacheDir = context.getFilesDir() + "/volley";
        File dir = new File(cacheDir);
        dir.mkdirs();
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(dir, 100 * 1024 * 1024);

        //Instantiate and initialize the Network class.
        com.android.volley.toolbox.BasicNetwork network;
        // Below API 21 the stack uses TlsSocketFactory. If that cannot be built, the default
        // HurlStack is used instead so the queue still starts.
        if (CommonUtils.isSdkAtLeast(21)) {
            network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        } else {
            try {
                network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack(null, new TlsSocketFactory()));
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            }
        }
        // This is a process-wide HttpURLConnection setting, so it affects every connection in the
        // app.
        HttpURLConnection.setFollowRedirects(true);

        //Instantiate the RequestQueue with the cache and network. Start the queue.
        requestQueue = new RequestQueue(cache, network);
        // Requests added to a queue that was never started are not processed.
        requestQueue.start();

        new com.android.volley.toolbox.ImageLoader(requestQueue, new VolleyCacheListener(this));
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
        // Forgets the tracked tags without cancelling their requests.
        pendingTags.clear();
        resetFlags();
    }

    @Override
    public final void onResume() {
        resetFlags();
    }

    @Override
    public final void onPause() {
        resetFlags();
    }

    @Override
    public final void onActivityCreated() {

    }

    @Override
    public final void onTrimMemory() {
    }

    /**
     * cancels all pending actions, using our tag list
     */
    public final void cancelPending() {
        // Iterating a synchronized list needs a lock on the list itself; otherwise a concurrent
        // add from requestWith could throw during the loop.
        synchronized (pendingTags) {
            for (final String tag : pendingTags) {
                requestQueue.cancelAll(tag);
            }
            pendingTags.clear();
        }
    }
}
