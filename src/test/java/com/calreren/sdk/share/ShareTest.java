/*
 * Drives the share and social-login scenes of JGOMainActivity from start to finish. The backend's
 * startup.json makes the chosen scene both start and home; a synthetic tap on the scene's button
 * opens the share chooser, and each test picks a row and checks what follows. Twitter calls go to
 * a TwitterServer on the loopback address, started fresh per test and wired into twitter4j through
 * system properties; it records every posted status. Helpers take the newest AlertDialog from
 * Robolectric's shadow and reach into the SDK's listener objects by reflection to get the running
 * ShareAction.
 */
package com.calreren.sdk.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calreren.sdk.AppTestBase;
import com.calreren.sdk.action.ShareAction;
import com.calreren.sdk.ui.activity.JGOMainActivity;
import com.calreren.sdk.ui.activity.JGOTwitterLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import twitter.TwitterServer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The share and social login jobs, each from a tap on a scene's button in JGOMainActivity. */
public class ShareTest extends AppTestBase {

    /**
     * Recreated for every test on a new loopback port; its tweets list is what the Twitter tests
     * assert on.
     */
    private TwitterServer twitter;

    /** Starts the Twitter stand-in and points twitter4j at it: its configuration reads the twitter4j.* system properties. */
    @Before
    public void startTwitter() throws Exception {
        // The key must match the one ExampleApp registers, since the server answers 401 to
        // requests signed with any other key.
        twitter = new TwitterServer("example-twitter-key");
        for (String[] url : TwitterServer.URLS) {
            System.setProperty("twitter4j." + url[0], twitter.base() + url[1]);
        }
    }

    @After
    public void stopTwitter() {
        twitter.stop();
        for (String[] url : TwitterServer.URLS) {
            // Clearing keeps a stopped server's URLs from reaching code that runs after this
            // class.
            System.clearProperty("twitter4j." + url[0]);
        }
    }

    @Test
    public void shareDialogListsTargetsAndCancelFinishes() throws Exception {
        JGOMainActivity activity = start("share");
        AlertDialog dialog = tapForDialog(activity);
        // The row order fixes the indices the other tests click: 0 Facebook, 1 Twitter, 2 Email, 3
        // SMS, 4 Cancel.
        CharSequence[] rows = new CharSequence[5];
        for (int i = 0; i < 5; i++) {
            rows[i] = dialog.getListView().getAdapter().getItem(i).toString();
        }
        assertArrayEquals(new CharSequence[]{"Facebook", "Twitter", "Email", "SMS Text Message", "Cancel"}, rows);
        // Taken before the click, while the dialog's listener still leads to the action.
        ShareAction action = actionOf(dialog);
        shadowOf(dialog).clickOnItem(4);
        // Cancel completes the action at once, with no polling needed.
        assertTrue(action.isDone());
    }

    @Test
    public void facebookLinkShareFinishesOnCallback() throws Exception {
        JGOMainActivity activity = start("share");
        AlertDialog dialog = tapForDialog(activity);
        ShareAction action = actionOf(dialog);
        shadowOf(dialog).clickOnItem(0);
        // The Facebook row finishes on a callback, so completion is polled.
        assertTrue(waitFor(action::isDone));
    }

    @Test
    public void facebookLoginThenProfileRequest() throws Exception {
        JGOMainActivity activity = start("share_fb_connect");
        // A plain tap with no dialog awaited: this scene goes straight to the Facebook login.
        tap(activity);
        // The login's success report goes out with the next periodic send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(waitFor(() -> server.calls("report").stream()
                .anyMatch(c -> c.params.get("reports").contains("successfully logged into facebook"))));
    }

    @Test
    public void tweetWithImageIsConfirmedCutAndPosted() throws Exception {
        // Serves the scene with every SERVER in its file replaced by this run's backend host:port,
        // so its links resolve against the running server.
        serve("scenes/share_tweet.json", new String(Files.readAllBytes(Paths.get(
                "src/test/resources/backend/scenes/share_tweet.json")), "UTF-8").replace("SERVER", server.address()));
        JGOMainActivity activity = start("share_tweet");
        // Tokens stored by an earlier login.
        activity.getSharedPreferences("com.calreren.example.twitter", 0).edit()
                .putString("access_token", "t").putString("access_token_secret", "s").commit();
        // Row 1 is Twitter; with tokens already stored, a confirm dialog with a positive button
        // follows instead of a login.
        shadowOf(tapForDialog(activity)).clickOnItem(1);
        AlertDialog confirm = waitForDialog(d -> d.getButton(AlertDialog.BUTTON_POSITIVE) != null);
        String text = shadowOf(confirm).getMessage().toString();
        // The confirm text is cut to exactly 140 characters.
        assertEquals(140, text.length());
        assertTrue(text.startsWith("Spring sale at the corner shop"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> twitter.tweets.size() == 1));
        // The posted text is the confirmed text, unchanged.
        assertEquals(text, twitter.tweets.get(0).text);
        // The media part must match blue.png's size in the app's data folder; the server counts it
        // byte for byte by reading the body as ISO-8859-1.
        assertEquals(new java.io.File(data, "files/img/blue.png").length(), twitter.tweets.get(0).mediaBytes);
    }

    @Test
    public void twitterLoginStoresTokensThenTweets() throws Exception {
        JGOMainActivity activity = start("share");
        // Robolectric now fails a start of any activity the manifest doesn't declare, so the login
        // activity must be declared.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(tapForDialog(activity)).clickOnItem(1);
        // The login is started for a result; the test builds that activity itself from the
        // captured intent.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        JGOTwitterLoginActivity loginActivity = Robolectric.buildActivity(JGOTwitterLoginActivity.class, login).setup().get();
        // The user approves on Twitter's page, which redirects the web view to the app's callback.
        HttpURLConnection page = (HttpURLConnection) new URL(login.getStringExtra("auth_url")).openConnection();
        // Redirects aren't followed, so the callback URL can be read from the Location header.
        page.setInstanceFollowRedirects(false);
        ViewGroup content = loginActivity.findViewById(android.R.id.content);
        // The web view is taken as the first child of the content view's first child.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // True means the login activity handles the callback URL itself instead of letting the web
        // view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        // Robolectric doesn't deliver the result back by itself, so the login activity's result
        // code and intent are passed to the main activity here.
        shadowOf(activity).receiveResult(login, shadowOf(loginActivity).getResultCode(), shadowOf(loginActivity).getResultIntent());
        AlertDialog confirm = waitForDialog(d -> d.getButton(AlertDialog.BUTTON_POSITIVE) != null);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> twitter.tweets.size() == 1));
        // Short enough to need no cut, the text is the title and the body, each followed by a
        // newline.
        assertEquals("Spring sale\nHalf price on everything\n", twitter.tweets.get(0).text);
        // The tweet is signed with the token stored after login, which shows the token from the
        // access_token exchange was saved.
        assertEquals(activity.getSharedPreferences("com.calreren.example.twitter", 0).getString("access_token", null),
                twitter.tweets.get(0).token);
    }

    @Test
    public void emailAndSmsStartTheirIntents() throws Exception {
        JGOMainActivity activity = start("share");
        shadowOf(tapForDialog(activity)).clickOnItem(2);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Spring sale", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The email body is the text followed by the scene's URL with ?share_email.
        assertEquals("Half price on everything\nhttp://" + server.address() + "/v2/scene/share?share_email",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // The device is made to report telephony before the SMS row is tapped.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(tapForDialog(activity)).clickOnItem(3);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        // The SMS body joins title and text with a semicolon and keeps the <b> markup that the
        // email text lacks.
        assertEquals("Spring sale;<b>Half</b> price on everything", sms.getStringExtra("sms_body"));
    }

    private JGOMainActivity start(String scene) throws Exception {
        // The scene is both the start and home template, so the app opens on it.
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"" + scene + "\", \"start_content_id\": \"x\","
                + " \"home_template_id\": \"" + scene + "\", \"home_content_id\": \"x\"}");
        JGOMainActivity activity = launch().get();
        // Returns only once a scene is current, so later taps land on a laid-out scene.
        assertTrue(waitFor(() -> activity.getCurrentScene() != null));
        return activity;
    }

    /**
     * A tap on the scene's button, once the scene's entrance has settled; the gesture detector
     * confirms a single tap after the double-tap timeout.
     */
    private static void tap(Activity activity) {
        // One second lets the scene's entrance settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point (160, 200) make a single tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 200, 0));
        // 400 ms runs past the default 300 ms double-tap timeout, so the tap is confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static AlertDialog tapForDialog(Activity activity) {
        // Cleared so the latest dialog is the one this tap opens, not one from an earlier tap in
        // the same test.
        ShadowAlertDialog.reset();
        tap(activity);
        // A list view marks the chooser; the confirm dialog is picked by its positive button
        // instead.
        return waitForDialog(d -> d.getListView() != null);
    }

    private static AlertDialog waitForDialog(java.util.function.Predicate<AlertDialog> kind) {
        // The dialog must be showing and of the wanted kind, because the latest recorded one may
        // be an earlier dialog.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && kind.test(ShadowAlertDialog.getLatestAlertDialog())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The share action the dialog serves, reached through its list's click listener. */
    private static ShareAction actionOf(AlertDialog dialog) throws Exception {
        // this$0 is the enclosing object of the listener's inner class; its mOnClickListener
        // field, then that listener's shareRequest, lead to the ShareAction.
        Object params = field(dialog.getListView().getOnItemClickListener(), "this$0");
        ShareDialogClickListener listener = (ShareDialogClickListener) field(params, "mOnClickListener");
        return ((ShareDialogRunnable) field(listener, "shareRequest")).shareContent;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, so each
        // name must be declared on that exact class.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
