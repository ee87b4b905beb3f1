/*
 * Stand-in for the SDK's backend server, which is not available here. A small HTTP server on the
 * loopback address that answers the endpoints the SDK calls ({base}/v2/<name>, always POST with a
 * form body) from the JSON files of a data folder, and keeps submits, reports, triggers and logins
 * in memory. Every answer is computed from the request and the data files:
 *   startup.json           the start-up settings (the "data" of /v2/startup)
 *   scenes/<id>.json       one scene template each (/v2/scene, id and the scenes it includes at any depth)
 *   variables.json         server variable values (/v2/variables; form submits update them)
 *   fences.json            circles, polys and beacons (/v2/fences)
 *   users.json             {"name": {"password": "...", "preview_scene": "<id>"}} (/v2/login, /v2/preview)
 *   files/...              anything else, served by GET (images)
 * Files are read on each request, so a run can change what the server answers by editing them.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BackendServer {

    /** One request as the server received it. */
    public static final class Call {
        public final String endpoint;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Call(String endpoint, Map<String, String> params, Map<String, String> headers) {
            this.endpoint = endpoint;
            this.params = params;
            this.headers = headers;
        }
    }

    private final File dir;
    private final HttpServer http;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private final Map<String, String> consoleKeys = Collections.synchronizedMap(new HashMap<String, String>());
    private volatile String resetId;
    private final Map<String, String> extraHeaders = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, Integer> failures = Collections.synchronizedMap(new HashMap<String, Integer>());

    public BackendServer(File dataDir) throws IOException {
        dir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    public BackendServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** host:port, the value the SDK's jp_server setting takes. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Sends this reset id in the x-reset-id header of every answer from now on (null: none). */
    public void setResetId(String id) {
        resetId = id;
    }

    /** All requests received so far, oldest first; file GETs show as "files/<path>". */
    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Sends this header with every answer from now on (null: no more). */
    public void setHeader(String name, String value) {
        if (value == null) {
            extraHeaders.remove(name);
        } else {
            extraHeaders.put(name, value);
        }
    }

    /** Answers an endpoint with this HTTP status from now on; -1 drops the connection unanswered, 0 answers again. */
    public void fail(String endpoint, int status) {
        failures.put(endpoint, status);
    }

    /** The requests received so far for one endpoint ("scene", "report", ...), oldest first. */
    public List<Call> calls(String endpoint) {
        List<Call> result = new ArrayList<>();
        synchronized (calls) {
            for (Call c : calls) {
                if (c.endpoint.equals(endpoint)) {
                    result.add(c);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (!path.startsWith("/v2/")) {
                File f = new File(dir, "files" + path);
                calls.add(new Call("files" + path, new HashMap<String, String>(), new HashMap<String, String>()));
                if (ex.getRequestMethod().equals("GET") && f.isFile()) {
                    send(ex, 200, Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, new byte[0]);
                }
                return;
            }
            String endpoint = path.substring(4);
            Map<String, String> params = parseForm(readAll(ex.getRequestBody()));
            Map<String, String> headers = new HashMap<>();
            for (String name : ex.getRequestHeaders().keySet()) {
                headers.put(name.toLowerCase(), ex.getRequestHeaders().getFirst(name));
            }
            calls.add(new Call(endpoint, params, headers));
            int failure = failures.getOrDefault(endpoint, 0);
            if (failure < 0) {
                ex.getResponseBody().close();
                ex.close();
                return;
            }
            Object answer = failure > 0 ? failure : answer(endpoint, params);
            if (answer instanceof Integer) {
                // a refusal carries a short text, as servers send; an empty error body leaves the
                // client's error stream null
                send(ex, (Integer) answer, ("HTTP " + answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer of an endpoint, or an Integer HTTP status for a refusal. */
    @SuppressWarnings("unchecked")
    private Object answer(String endpoint, Map<String, String> p) throws Exception {
        switch (endpoint) {
            case "startup":
                return ok(read("startup.json"));
            case "scene": {
                JSONObject scene = (JSONObject) read("scenes/" + p.get("id") + ".json");
                if (scene == null) {
                    return failure("no scene " + p.get("id"));
                }
                JSONArray scenes = new JSONArray();
                scenes.add(scene);
                // the scenes included by included scenes too, at any depth: the SDK asks once
                List<String> ids = includedIds(scene, new ArrayList<String>());
                for (int i = 0; i < ids.size(); i++) {
                    Object inc = read("scenes/" + ids.get(i) + ".json");
                    if (inc != null && !ids.get(i).equals(p.get("id")) && !scenes.contains(inc)) {
                        scenes.add(inc);
                        includedIds(inc, ids);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("scenes", scenes);
                return ok(data);
            }
            case "fences": {
                Object fences = read("fences.json");
                return fences != null ? fences : new JSONObject();
            }
            case "variables": {
                JSONObject values = new JSONObject();
                JSONArray errors = new JSONArray();
                JSONObject known = variables();
                for (Object key : (JSONArray) new JSONParser().parse(p.get("vars"))) {
                    if (known.containsKey(key)) {
                        values.put(key, known.get(key));
                    } else {
                        errors.add(key);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("values", values);
                data.put("errors", errors);
                return ok(data);
            }
            case "login": {
                JSONObject user = user(p.get("username"));
                if (user == null || !String.valueOf(user.get("password")).equals(p.get("password"))) {
                    return failure("wrong user name or password");
                }
                String key = UUID.randomUUID().toString();
                consoleKeys.put(key, p.get("username"));
                JSONObject data = new JSONObject();
                data.put("console_session_key", key);
                data.put("key", "preview-" + p.get("username"));
                return ok(data);
            }
            case "preview": {
                String name = consoleKeys.get(p.get("console_session_key"));
                if (name == null) {
                    return 403;
                }
                Object scene = read("scenes/" + user(name).get("preview_scene") + ".json");
                return scene != null ? ok(scene) : failure("nothing to preview");
            }
            case "submit": {
                JSONObject fields = (JSONObject) new JSONParser().parse(p.get("fields"));
                JSONObject known = variables();
                known.putAll(fields);
                Files.write(new File(dir, "variables.json").toPath(),
                        known.toJSONString().getBytes(StandardCharsets.UTF_8));
                JSONObject data = new JSONObject();
                data.put("vars", fields);
                data.put("invalidates", new JSONArray());
                JSONObject result = ok(data);
                // a client that already has a session keeps it
                result.put("session_key", p.containsKey("session_key") ? p.get("session_key") : UUID.randomUUID().toString());
                return result;
            }
            case "report":
            case "trigger":
                return ok(new JSONObject());
            default:
                return 404;
        }
    }

    /** Scene ids a scene's boxes name in their "include" fields, at any depth of its box tree. */
    private static List<String> includedIds(Object node, List<String> into) {
        if (node instanceof Map) {
            for (Object e : ((Map<?, ?>) node).entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
                if ("include".equals(entry.getKey()) && entry.getValue() instanceof String) {
                    into.add((String) entry.getValue());
                } else {
                    includedIds(entry.getValue(), into);
                }
            }
        } else if (node instanceof List) {
            for (Object o : (List<?>) node) {
                includedIds(o, into);
            }
        }
        return into;
    }

    private JSONObject variables() throws Exception {
        Object vars = read("variables.json");
        return vars != null ? (JSONObject) vars : new JSONObject();
    }

    private JSONObject user(String name) throws Exception {
        Object users = read("users.json");
        return users != null && name != null ? (JSONObject) ((JSONObject) users).get(name) : null;
    }

    private synchronized Object read(String name) throws Exception {
        File f = new File(dir, name);
        if (!f.isFile()) {
            return null;
        }
        return new JSONParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static JSONObject ok(Object data) {
        JSONObject result = new JSONObject();
        result.put("success", Boolean.TRUE);
        result.put("data", data != null ? data : new JSONObject());
        return result;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject failure(String message) {
        JSONObject data = new JSONObject();
        JSONArray errors = new JSONArray();
        errors.add(message);
        data.put("errors", errors);
        data.put("message", message);
        JSONObject result = new JSONObject();
        result.put("success", Boolean.FALSE);
        result.put("data", data);
        return result;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private void send(HttpExchange ex, int status, byte[] body) throws IOException {
        if (resetId != null) {
            ex.getResponseHeaders().add("x-reset-id", resetId);
        }
        synchronized (extraHeaders) {
            for (Map.Entry<String, String> h : extraHeaders.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
