/*
 * Stand-in for Twitter's API, which can't be reached here (a sign-in service). A small HTTP server
 * on the loopback address answering the endpoints the real twitter4j calls for the share jobs:
 * OAuth request token, the authorize page (the user approves at once: a redirect to the callback
 * with a verifier), access token, status update and status update with media. Tokens are made per
 * request; a status is echoed back with an id. As Twitter does, it refuses a request signed with
 * another consumer key than the app's registered one. A run points twitter4j at it through
 * twitter4j's own configuration (the twitter4j.* system properties, with the paths in URLS), never
 * in shipped code.
 */
package twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TwitterServer {

    /** A posted status: its text, the bytes of its media part (0 without one) and the poster's access token. */
    public static final class Tweet {
        public final String text;
        public final int mediaBytes;
        public final String token;

        Tweet(String text, int mediaBytes, String token) {
            this.text = text;
            this.mediaBytes = mediaBytes;
            this.token = token;
        }
    }

    public final List<Tweet> tweets = Collections.synchronizedList(new ArrayList<Tweet>());
    private final Map<String, String> callbacks = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> verifiers = Collections.synchronizedMap(new HashMap<String, String>());
    private final HttpServer http;
    private final String consumerKey;

    /** twitter4j's settings for the endpoints, and their paths here. */
    public static final String[][] URLS = {{"restBaseURL", "1.1/"}, {"oauth.requestTokenURL", "oauth/request_token"},
            {"oauth.authorizationURL", "oauth/authorize"}, {"oauth.accessTokenURL", "oauth/access_token"}};

    /** consumerKey: the registered app's key, which every signed request must carry. */
    public TwitterServer(String consumerKey) throws IOException {
        this.consumerKey = consumerKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL of the server, followed by one of URLS' paths. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> oauth = parse(ex.getRequestHeaders().getFirst("Authorization"), ",\\s*");
        byte[] body = readAll(ex.getRequestBody());
        if (path.startsWith("/oauth/")) {
            oauth.putAll(parse(new String(body, StandardCharsets.UTF_8), "&"));
        }
        String token = oauth.get("oauth_token");
        boolean signed = consumerKey.equals(oauth.get("oauth_consumer_key"));
        String answer;
        if (path.equals("/oauth/request_token") && signed) {
            token = newToken();
            callbacks.put(token, oauth.get("oauth_callback"));
            answer = "oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true";
        } else if (path.equals("/oauth/authorize") && callbacks.containsKey(query(ex, "oauth_token"))) {
            token = query(ex, "oauth_token");
            String verifier = newToken();
            verifiers.put(token, verifier);
            ex.getResponseHeaders().add("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            send(ex, 302, "");
            return;
        } else if (path.equals("/oauth/access_token") && signed && token != null
                && oauth.get("oauth_verifier") != null && oauth.get("oauth_verifier").equals(verifiers.remove(token))) {
            answer = "oauth_token=" + newToken() + "&oauth_token_secret=" + newToken() + "&user_id=1&screen_name=example";
        } else if (path.startsWith("/1.1/statuses/update") && signed && token != null) {
            Tweet tweet = path.endsWith("with_media.json") ? multipart(ex, body, token)
                    : new Tweet(parse(new String(body, StandardCharsets.UTF_8), "&").get("status"), 0, token);
            tweets.add(tweet);
            answer = "{\"id\": " + tweets.size() + ", \"id_str\": \"" + tweets.size() + "\", \"text\": \"" + JSONValue.escape(tweet.text) + "\"}";
        } else {
            send(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
            return;
        }
        send(ex, 200, answer);
    }

    /** The status text and media size of a multipart/form-data body. */
    private static Tweet multipart(HttpExchange ex, byte[] body, String token) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = null;
        int media = 0;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || part.startsWith("--")) {
                continue;
            }
            String content = part.substring(split + 4, part.length() - 2);
            if (part.substring(0, split).contains("name=\"status\"")) {
                text = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else if (part.substring(0, split).contains("name=\"media[]\"")) {
                media = content.length();
            }
        }
        return new Tweet(text, media, token);
    }

    /** Name-value pairs: of an OAuth header (separator ",") or a form body ("&"), percent-decoded. */
    private static Map<String, String> parse(String text, String separator) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (text == null) {
            return result;
        }
        for (String pair : text.replaceFirst("^OAuth ", "").split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("\"", ""), "UTF-8"));
            }
        }
        return result;
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        return parse(ex.getRequestURI().getRawQuery(), "&").get(name);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
