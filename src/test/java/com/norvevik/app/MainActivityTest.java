/*
 * Drives MainActivity under Robolectric by calling the WebViewClient and WebChromeClient it
 * registered, the way the engine would, and then checks views, fields, preferences, dialogs,
 * toasts and started intents. Before each test, start() takes the connectivity shadow and then
 * launches a fresh activity, so goOffline and the network callbacks act on the manager the
 * activity queries. Time moves only when idle() advances the main looper. That lets delayed work
 * such as the overlay hide, the 2 s retry and the 30 s timeout be checked at exact millisecond
 * edges. Several tests read or set package-visible fields such as retryCount, isLoading and
 * timeoutRunnable directly.
 */
package com.norvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the app does once started, and the rules it rests on. The test plays the WebView engine
 * through the clients that MainActivity registered, and the network through
 * ShadowConnectivityManager.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Portal root the activity loads at start; routing, cookie and retry checks build their URLs
     * from it.
     */
    private static final String BASE = "https://portal-site.example/";

    /**
     * Kept so the lifecycle test can step the same activity through pause, resume, stop and
     * destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private MainWebViewClient client;
    private MainWebChromeClient chrome;
    /**
     * Shadow of the application's ConnectivityManager. Setting its active network info changes
     * what the activity sees, and its callback list holds what the activity registered.
     */
    private ShadowConnectivityManager network;

    @Before
    public void start() {
        // Fetched before launching so the offline test can change it before the activity's first
        // connectivity check.
        network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        launch();
    }

    /**
     * Runs the activity through create, start and resume, then fetches the view and both clients
     * again; tests that relaunch call it so every field points at the new activity.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // The cast checks that the activity installed its own client subclasses; the tests then
        // call their callbacks in place of the engine.
        client = (MainWebViewClient) shadowOf(webView).getWebViewClient();
        chrome = (MainWebChromeClient) shadowOf(webView).getWebChromeClient();
    }

    /**
     * Advances the paused main looper and runs every posted runnable due by then; idle(0) runs
     * only what is already due.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Only the URL and the main-frame flag vary; the other getters return fixed values (no
     * redirect, with gesture, GET, no headers).
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reports a load error the way the engine would, with the code and description that the error
     * branch reads.
     */
    private void fail(String url, boolean mainFrame, int code, String description) {
        client.onReceivedError(webView, request(url, mainFrame), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        });
    }

    /** The error page as the WebView reads it: a data URL that isn't base64 ends at a '#'. */
    private String errorPage() {
        // Takes the most recent loadData call that the shadow recorded.
        ShadowWebView.LoadData page = shadowOf(webView).getLastLoadData();
        // Base64 data is decoded as UTF-8; otherwise "<p>x</p>#y" reads as "<p>x</p>".
        return "base64".equals(page.encoding)
                ? new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : page.data.split("#")[0];
    }

    private void goOffline() {
        // With no active network info, the connectivity checks in the offline tests see no
        // connection.
        network.setActiveNetworkInfo(null);
    }

    private AlertDialog dialog() {
        // The cast expects the network dialog to be an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent started() {
        // Pops the next started intent, so each call consumes one; it returns null once the queue
        // is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a handler for exactly this intent. Without it, sms, mailto and outside links
     * behave as if no app were installed.
     */
    private void resolves(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    // Loading overlay and progress
    @Test
    public void progressDrivesTheOverlayUntilItHides() {
        // Page start hides the WebView behind the overlay until loading ends.
        client.onPageStarted(webView, BASE, null);
        assertEquals(View.GONE, webView.getVisibility());
        chrome.onProgressChanged(webView, 55);
        assertEquals("55%", text(R.id.progressText));
        assertEquals(View.VISIBLE, visibility(R.id.shimmerFrameLayout));
        // At 75 the shimmer is gone while the percentage keeps updating.
        chrome.onProgressChanged(webView, 75);
        assertEquals(View.GONE, visibility(R.id.shimmerFrameLayout));
        chrome.onProgressChanged(webView, 100);
        assertEquals("Complete!", text(R.id.statusText));
        // The hide at 100 is not immediate; after 300 ms the container is gone and the WebView
        // shows.
        idle(300);
        assertEquals(View.GONE, visibility(R.id.progressContainer));
        assertEquals(View.VISIBLE, webView.getVisibility());

        // A new page start must undo the fade: the container is visible again and both alphas are
        // back to 1, or a second load would show a transparent overlay.
        client.onPageStarted(webView, BASE + "next", null);
        idle(0);
        assertEquals(View.VISIBLE, visibility(R.id.progressContainer));
        assertEquals(1f, activity.findViewById(R.id.progressContainer).getAlpha(), 0f);
        assertEquals(1f, activity.findViewById(R.id.statusText).getAlpha(), 0f);
    }

    @Test
    public void progressStuckBetween10And20IsForcedToFullAfter10Seconds() {
        client.onPageStarted(webView, BASE, null);
        // A value of 15 arms the stall check; at 9 s it has not fired, and exactly 10 s after it
        // the text is forced to 100%.
        chrome.onProgressChanged(webView, 15);
        idle(9_000);
        assertEquals("15%", text(R.id.progressText));
        idle(1_000);
        assertEquals("100%", text(R.id.progressText));
        idle(300);
        assertEquals(View.GONE, visibility(R.id.progressContainer));

        // Progress that moves on to 20 disarms the check.
        client.onPageStarted(webView, BASE, null);
        // Moving from 12 to 25 disarms the check, so 10 s later the text still reads 25%.
        chrome.onProgressChanged(webView, 12);
        chrome.onProgressChanged(webView, 25);
        idle(10_000);
        assertEquals("25%", text(R.id.progressText));
    }

    @Test
    public void statusBands() {
        // Each pair is the bottom and top of one band, which pins the edges at 19/20, 39/40, 69/70
        // and 89/90.
        int[] progress = {0, 19, 20, 39, 40, 69, 70, 89, 90};
        String[] status = {"Connecting...", "Connecting...", "Loading data...", "Loading data...",
                "Processing content...", "Processing content...", "Final touches...",
                "Final touches...", "Complete!"};
        for (int i = 0; i < progress.length; i++) {
            chrome.onProgressChanged(webView, progress[i]);
            // The progress value is the failure message, so a failure names the value that fell in
            // the wrong band.
            assertEquals(progress[i] + "%", status[i], text(R.id.statusText));
        }
    }

    // Page finished
    @Test
    public void pageFinishedHidesOverlaySavesSessionAndInjectsScripts() {
        client.onPageStarted(webView, BASE, null);
        // Set nonzero so the later check shows that a clean finish zeroes the counter.
        activity.retryCount = 2;
        // Session cookie that the finish handler copies into the Heaven_prefs preferences under
        // session_id.
        CookieManager.getInstance().setCookie(BASE, "PHPSESSID=abc123");
        client.onPageFinished(webView, BASE);
        idle(0);

        assertNull(activity.timeoutRunnable);
        assertEquals(View.GONE, visibility(R.id.progressContainer));
        assertEquals("abc123", activity.getSharedPreferences("Heaven_prefs", 0)
                .getString("session_id", null));
        assertEquals(0, activity.retryCount);
        // The script goes through loadUrl as a javascript: URL, so it shows as the last loaded URL
        // and carries the console message that the click signal relies on.
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("console.log('Heaven: Element clicked - showing loading')"));
        // Finishing cleared the timeout runnable, so 30 s later no network dialog appears.
        idle(30_000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sessionIdIsParsedFromTheCookieLine() {
        CookieManager cookies = CookieManager.getInstance();
        // The cookie line holds other pairs on both sides of PHPSESSID, so the id has to be cut
        // out from between them.
        cookies.setCookie(BASE, "a=1");
        cookies.setCookie(BASE, "PHPSESSID=xyz789");
        cookies.setCookie(BASE, "b=2");
        client.onPageFinished(webView, BASE);
        assertEquals("xyz789", activity.getSharedPreferences("Heaven_prefs", 0)
                .getString("session_id", null));

        // No PHPSESSID cookie leaves the saved id as it was.
        client.onPageFinished(webView, "https://other.example/");
        assertEquals("xyz789", activity.getSharedPreferences("Heaven_prefs", 0)
                .getString("session_id", null));
    }

    // Session restore
    @Test
    public void savedSessionIsSetOnBothPortalHostsBeforeTheLoad() {
        // commit writes at once, so the relaunched activity reads the stored id.
        activity.getSharedPreferences("Heaven_prefs", 0).edit().putString("session_id", "s42").commit();
        // Clearing cookies first proves that the PHPSESSID found later came from the restore.
        CookieManager.getInstance().removeAllCookies(null);
        launch();
        assertEquals(BASE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(BASE).contains("PHPSESSID=s42"));
        // The www host gets the same cookie as the bare host.
        assertTrue(CookieManager.getInstance().getCookie("https://www.portal-site.example/")
                .contains("PHPSESSID=s42"));
    }

    // Link routing
    @Test
    public void linksAreRoutedByKind() {
        // Internal links return false so the WebView loads them itself, and the status reads
        // Loading...
        assertFalse(client.shouldOverrideUrlLoading(webView, request(BASE + "shop", true)));
        assertEquals("Loading...", text(R.id.statusText));

        // tel: goes to the dialer with no handler registered here; the status note hides after 700
        // ms.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+4712345678", true)));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        assertEquals("Opening phone app...", text(R.id.statusText));
        idle(700);
        assertEquals(View.INVISIBLE, visibility(R.id.statusText));

        // wa.me links are started even though no resolver is registered for them.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://wa.me/4712345678", true)));
        assertEquals("https://wa.me/4712345678", started().getDataString());

        // sms, mailto and outside links start only when a handler resolves, hence resolves()
        // before each one.
        Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:12345"));
        resolves(sms);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("sms:12345", true)));
        assertEquals("sms:12345", started().getDataString());

        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@b.example"));
        resolves(mail);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@b.example", true)));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());

        Intent outside = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.example/x"));
        resolves(outside);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/x", true)));
        assertEquals("https://maps.example/x", started().getDataString());
    }

    @Test
    public void withNoAppToResolveIntentsTheUserIsToldOrThePageLoadsInPlace() {
        // With nothing registered, the link is still consumed and a toast explains why; idle lets
        // the posted toast show.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@b.example", true)));
        idle(0);
        assertEquals("No email app installed!", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("sms:12345", true)));
        idle(0);
        assertEquals("No messaging app installed!", ShadowToast.getTextOfLatestToast());
        // An outside https link with no handler falls back to loading in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://news.example/", true)));
        // The String overload with a blank URL also returns false.
        assertFalse(client.shouldOverrideUrlLoading(webView, " "));
        // Nothing was started but the permission request made at start.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        // The queue is now empty, so none of the links above started anything.
        assertNull(started());
    }

    @Test
    public void internalUrls() {
        // Hosts match case-insensitively, on the domain itself or any subdomain.
        assertTrue(activity.isInternalUrl("https://portal-site.example/a"));
        assertTrue(activity.isInternalUrl("https://WWW.Portal-Site.example/"));
        assertTrue(activity.isInternalUrl("https://shop.portal-site.example/"));
        // A host that only contains the name, or has it followed by more labels, counts as
        // external.
        assertFalse(activity.isInternalUrl("https://myportal-site.example/"));
        assertFalse(activity.isInternalUrl("https://portal-site.example.evil.example/"));
        // Relative paths and fragments count as internal; null does not.
        assertTrue(activity.isInternalUrl("/account"));
        assertTrue(activity.isInternalUrl("../up"));
        assertTrue(activity.isInternalUrl("#top"));
        assertFalse(activity.isInternalUrl(null));
    }

    // Click signal
    @Test
    public void clickSignalFromThePageShowsTheInternalLinkOverlay() {
        // Finishing the page injects the script whose console messages are fed back next.
        client.onPageFinished(webView, BASE);
        idle(0);
        // Other Heaven messages leave the status hidden; only the click message shows it.
        chrome.onConsoleMessage(new ConsoleMessage("Heaven: Page optimized", "", 1,
                ConsoleMessage.MessageLevel.LOG));
        assertEquals(View.INVISIBLE, visibility(R.id.statusText));
        chrome.onConsoleMessage(new ConsoleMessage("Heaven: Element clicked - showing loading", "",
                1, ConsoleMessage.MessageLevel.LOG));
        assertEquals(View.VISIBLE, visibility(R.id.statusText));
        assertEquals("Loading...", text(R.id.statusText));
    }

    // Load errors
    @Test
    public void mainFrameLookupErrorRetriesOnceAfterTwoSeconds() {
        client.onPageStarted(webView, BASE + "a", null);
        // A lookup error on the main frame bumps retryCount, drops the timeout runnable and clears
        // isLoading.
        fail(BASE + "a", true, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED");
        assertEquals(1, activity.retryCount);
        assertNull(activity.timeoutRunnable);
        assertFalse(activity.isLoading);
        // A different load in between shows that the retry reloads the failed URL, not whatever
        // the WebView last had.
        webView.loadUrl(BASE + "elsewhere");
        // At 1999 ms nothing has run; at 2000 ms the retry loads BASE + "a".
        idle(1_999);
        assertEquals(BASE + "elsewhere", shadowOf(webView).getLastLoadedUrl());
        idle(1);
        assertEquals(BASE + "a", shadowOf(webView).getLastLoadedUrl());
        // No further error arrives, so the count stays at 1.
        idle(10_000);
        assertEquals(1, activity.retryCount);
    }

    @Test
    public void retryingErrorsStopAfterThreeTriesAndOtherErrorsShowTheErrorPage() {
        int[] retrying = {WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_CONNECT,
                WebViewClient.ERROR_HOST_LOOKUP};
        for (int i = 0; i < retrying.length; i++) {
            client.onPageStarted(webView, BASE, null);
            fail(BASE, true, retrying[i], "failed");
            // A finish right after an error keeps the count, unlike the clean finish that zeroes
            // it, so it climbs 1, 2, 3.
            client.onPageFinished(webView, BASE);
            assertEquals(i + 1, activity.retryCount);
            // The wait is 2 s times the try number (2, 4 and 6 s), long enough for each scheduled
            // retry to have run.
            idle(2_000L * (i + 1));
            assertEquals(BASE, shadowOf(webView).getLastLoadedUrl());
        }
        // A fourth retryable failure goes past three tries and loads the error page with its
        // description before the button.
        fail(BASE, true, WebViewClient.ERROR_HOST_LOOKUP, "fourth failure");
        assertTrue(errorPage().contains("fourth failure</p><button"));

        activity.retryCount = 0;
        // A bad URL is not retried: the count stays 0 and the error page shows at once.
        fail(BASE, true, WebViewClient.ERROR_BAD_URL, "bad address");
        assertEquals(0, activity.retryCount);
        assertTrue(errorPage().contains("bad address"));
    }

    @Test
    public void offlineErrorShowsOneNetworkDialogAndSubResourceErrorsAreIgnored() {
        client.onPageStarted(webView, BASE, null);
        // A sub-resource error changes nothing: the page is still loading, there is no retry and
        // no dialog.
        fail(BASE + "logo.png", false, WebViewClient.ERROR_HOST_LOOKUP, "image");
        assertTrue(activity.isLoading);
        assertEquals(0, activity.retryCount);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        goOffline();
        // Offline, the main-frame error shows the network dialog once and schedules no retry.
        fail(BASE, true, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(0, activity.retryCount);
    }

    // Load timeout
    @Test
    public void loadStillRunningAfter30SecondsShowsTheNetworkDialog() {
        // Starting the activity moved the clock on by about two seconds.
        client.onPageStarted(webView, BASE, null);
        // 27 s plus the time used at start stays under the 30 s limit; the next second crosses it.
        idle(27_000);
        assertNull(ShadowDialog.getLatestDialog());
        idle(1_000);
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so the user must pick retry or exit.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(activity.isTimeoutReached);
        // The WebView is shown again beneath the dialog.
        assertEquals(View.VISIBLE, webView.getVisibility());

        // A dirty count and another URL show that Retry zeroes the count, clears the timeout flag
        // and reloads BASE rather than the last page.
        activity.retryCount = 3;
        webView.loadUrl(BASE + "page");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, activity.retryCount);
        assertFalse(activity.isTimeoutReached);
        assertEquals(BASE, shadowOf(webView).getLastLoadedUrl());

        // Called directly to get a fresh dialog whose exit button finishes the activity.
        activity.showNetworkError();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    // Connectivity changes
    @Test
    public void networkLostDuringALoadHidesTheOverlayAndShowsTheDialog() {
        client.onPageStarted(webView, BASE, null);
        // Fires every callback the activity registered, as the system would when the network
        // drops.
        for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        // Runs the work that the callback posted to the main thread.
        idle(0);
        assertFalse(activity.isLoading);
        assertEquals(View.GONE, visibility(R.id.shimmerFrameLayout));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void networkBackAfterAnOfflineStartLoadsThePortal() {
        // Offline at start, no URL is loaded and the dialog shows.
        goOffline();
        launch();
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertTrue(dialog().isShowing());

        // Connectivity reads as connected Wi-Fi before onAvailable fires, so a check made in the
        // callback passes.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle(0);
        assertEquals(BASE, shadowOf(webView).getLastLoadedUrl());
    }

    // Back
    @Test
    public void backGoesBackInHistoryElseCloses() {
        // Back follows WebView history when there is some, one goBack per press, and finishes the
        // activity otherwise.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Lifecycle
    @Test
    public void lifecyclePausesResumesAndTearsDownTheWebView() {
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // Destroy clears history, destroys the WebView, drops the timeout runnable and unregisters
        // the network callback.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(activity.timeoutRunnable);
        assertTrue(network.getNetworkCallbacks().isEmpty());
    }

    // Error toasts
    @Test
    public void uncaughtExceptionShowsAToastUnlessFinishingAndReachesThePreviousHandler() {
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before launch so the activity's handler wraps this one and forwards to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        launch();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        idle(0);
        // The toast text is the fixed prefix followed by the exception's message.
        assertEquals("Critical error occurred: boom", ShadowToast.getTextOfLatestToast());
        assertEquals("boom", passedOn.get(0).getMessage());

        // Once the activity is finishing, a further exception shows no toast, so the count stays
        // at one.
        activity.finish();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("late"));
        idle(0);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
