/*
 * Hosts a full-screen WebView that opens the site's base URL and lays a loading screen (shimmer,
 * progress bar, percentage and status text) over it while pages load. onCreate sets up the views,
 * back handling, WebView settings, clients and network monitoring, then calls loadWebsite, which
 * arms a 30-second timeout and sets a saved session cookie before loading. The WebView and chrome
 * clients, the network callback and the timeout runnable read and write this activity's
 * package-private fields (isLoading, isTimeoutReached, isProgressStuckDetected, retryCount,
 * timeoutRunnable, mainHandler, webView) and call back into its show and hide methods. handleUrl
 * decides whether a link stays in the WebView or goes to an outside app, and the session id is
 * kept in shared preferences across launches.
 */
package com.norvevik.app;

import androidx.core.app.ActivityCompat;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import androidx.appcompat.app.AlertDialog;

import androidx.activity.OnBackPressedCallback;

import com.facebook.shimmer.ShimmerFrameLayout;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "Heaven Vip";

    /**
     * Loading-overlay state. showLoading acts only when it is false and hideLoading only when it
     * is true, so repeated page-start or error callbacks don't stack. hideLoadingCompletely clears
     * it unconditionally, and the network callback and timeout read it to tell whether a load is
     * under way.
     */
    boolean isLoading = false;
    /**
     * Start page for loadWebsite, and so the page that the network dialog's Retry goes back to,
     * rather than the page that failed.
     */
    private static final String BASE_URL = "https://portal-site.example/";

    /**
     * Tag that onRequestPermissionsResult matches to recognise the answer to the request made in
     * checkPermissions.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1001;
    /**
     * Package-private so the clients and callbacks can reach it. onDestroy sets it to null, which
     * is why posted tasks such as the retry check it first.
     */
    WebView webView;

    /**
     * These overlay views may be absent from the layout, and every use checks them for null; only
     * webView is required, by initViews.
     */
    private ShimmerFrameLayout shimmerFrameLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView statusText;
    private LinearLayout topLogo;

    /**
     * Kept so onDestroy can unregister the same instance that setupNetworkMonitoring registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Main-looper handler for the delayed tasks (timeout, auto-hides, stuck-progress check,
     * retries). onDestroy empties its queue so none of them runs after the WebView is gone.
     */
    Handler mainHandler;

    /**
     * Automatic retries used in the current run of failures. The retry delay is 2000 ms times this
     * count, and it is reset after a page finishes cleanly or when the dialog's Retry is pressed.
     */
    int retryCount = 0;
    /**
     * With 3, a connection-type error is retried after 2, 4 and then 6 seconds before the error
     * page is shown.
     */
    static final int MAX_RETRIES = 3;

    // Timeout for 30 seconds
    Runnable timeoutRunnable;
    /**
     * In milliseconds: 30000 ms is the 30 seconds from loadWebsite until TimeoutRunnable runs.
     */
    private static final int TIMEOUT_DURATION = 30000;
    /**
     * Set only by TimeoutRunnable and cleared only by loadWebsite. While it is set, progress
     * updates are ignored, retries don't reload and onPageFinished skips its hide and session
     * steps.
     */
    boolean isTimeoutReached = false;

    // Loading reset variables
    boolean isProgressStuckDetected = false;

    /**
     * Order matters: initViews must fill webView and mainHandler before setupWebView configures
     * the view and loadWebsite posts the timeout, and the clients must be attached before the
     * first load so its callbacks are seen. Any exception here, including the missing-WebView one
     * from initViews, ends in a toast instead of a crash.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main);

            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            // Turns on hardware acceleration for the window; setupWebView also puts the WebView
            // itself on a hardware layer.
            getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );

            // This replaces the process-wide handler for every thread. It posts a toast through
            // the UI thread, then hands the exception on to the previous handler, which ends the
            // process as usual.
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                showError("Critical error occurred: " + e.getMessage());
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, e);
                }
            });

            initViews();
            setupBackButton();
            checkPermissions();

            setupWebView();

            setupNetworkMonitoring();
            loadWebsite();

        } catch (Exception e) {
            showError("Error starting the app: " + e.getMessage());
        }
    }
    /**
     * Initialize views
     */
    private void initViews() {
        // Throws if the layout has no WebView, since every later step depends on it; the catch
        // rethrows so that onCreate's handler reports it.
        try {
            webView = findViewById(R.id.webView);
            shimmerFrameLayout = findViewById(R.id.shimmerFrameLayout);

            progressBar = findViewById(R.id.progressBar);
            progressText = findViewById(R.id.progressText);
            statusText = findViewById(R.id.statusText);
            topLogo = findViewById(R.id.topLogo);

            // Bound to the main looper, so posted tasks touch views on the UI thread whichever
            // thread posts them.
            mainHandler = new Handler(Looper.getMainLooper());

            if (webView == null) {
                throw new RuntimeException("WebView not found! Make sure android:id=\"@+id/webView\" exists in the layout");
            }

            // The shimmer starts at once, so a placeholder shows before onPageStarted calls
            // showLoading.
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.startShimmer();
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Setup network monitoring
     */
    private void setupNetworkMonitoring() {
        // MainNetworkCallback hears gains and losses of the default network. On a gain it reloads
        // a WebView that has no URL yet, and on a loss it ends a running load with the network
        // dialog.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            networkCallback = new MainNetworkCallback(this);
            cm.registerDefaultNetworkCallback(networkCallback);
        }
    }

    /**
     * Setup back button
     */
    private void setupBackButton() {
        try {
            // Enabled from the start, so back first walks WebView history and leaves the activity
            // only when no history is left. The onBackPressed override applies the same rule.
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(this, callback);
        } catch (Exception e) {
        }
    }

    /**
     * Check and request permissions
     */
    private void checkPermissions() {
        try {
            String[] permissions = {
                    Manifest.permission.REQUEST_INSTALL_PACKAGES,
            };

            // Only the first entry is checked. When it isn't granted, the request goes out and its
            // answer arrives in onRequestPermissionsResult under REQUEST_CODE_PERMISSIONS.
            if (ActivityCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handle permissions result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is indexed like permissions, so entry i is the answer for permissions[i].
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    String granted = permissions[i];
                } else {
                    String denied = permissions[i];
                }
            }
        }
    }

    /**
     * Optimize page after load
     */
    void optimizePage(WebView webView) {
        // Runs a script in the loaded page through a javascript: URL. The script adds a style
        // sheet that removes the tap highlight, the long-press callout and text selection, and
        // sets image rendering. Errors inside the page are caught there and only logged to its
        // console, and a null view is ignored.
        if (webView == null) return;
        try {
            webView.loadUrl("javascript:(function(){" +
                    "try{" +
                    // Start with simple optimizations
                    "var style = document.createElement('style');" +
                    "style.innerHTML = '* { -webkit-tap-highlight-color: transparent; }" +
                    "body { -webkit-touch-callout: none; -webkit-user-select: none; }" +
                    "img { image-rendering: -webkit-optimize-contrast; }';" +
                    "document.head.appendChild(style);" +
                    "console.log('Heaven: Page optimized');" +
                    "}catch(e){console.log('Heaven: Optimization error', e);}" +
                    "})()");
        } catch (Exception e) {
        }
    }

    /**
     * Setup WebView settings and clients
     */
    private void setupWebView() {
        // Any failure is reported as a toast and leaves the WebView with whatever settings were
        // applied before it.
        try {
            WebSettings settings = webView.getSettings();

            // Basic settings
            settings.setJavaScriptEnabled(true);
            // DOM storage lets the site keep localStorage and sessionStorage data between pages.
            settings.setDomStorageEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            // Cached resources are used whenever present, even if expired, so the network is
            // contacted only for items missing from the cache.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            // Performance settings
            settings.setLoadsImagesAutomatically(true);
            settings.setBlockNetworkImage(false);
            settings.setBlockNetworkLoads(false);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setEnableSmoothTransition(true);

            settings.setGeolocationEnabled(false);
            settings.setSaveFormData(false);
            settings.setSavePassword(false);
            // Lets page scripts call window.open without a user gesture.
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Media may start playing without a tap.
            settings.setMediaPlaybackRequiresUserGesture(false);

            // Enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // Text settings
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            // Pinch zoom works through the built-in controls while their on-screen buttons stay
            // hidden.
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false); // Hide zoom buttons
            // A text zoom of 100 percent draws text at the size the page sets.
            settings.setTextZoom(100);

            // Security
            settings.setAllowFileAccess(false);
            // File and content URLs are blocked, and HTTPS pages may not load HTTP subresources.
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            // Set User Agent
            try {
                // Appends an app marker to the default agent, which lets the server tell this
                // app's requests apart; on failure the default agent stays.
                settings.setUserAgentString(settings.getUserAgentString() + " HeavenApp/1.0");
            } catch (Exception e) {
            }

            // Needs webView already assigned, since third-party cookie acceptance is set per
            // WebView.
            setupCookies();

            // These clients drive the loading overlay, link routing, retries and the console hook
            // for taps.
            webView.setWebViewClient(new MainWebViewClient(this));
            webView.setWebChromeClient(new MainWebChromeClient(this));

            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);

            // Returning false leaves every touch to the WebView's own handling.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Don't disable event handling for touch effects
                    return false;
                }
            });
        } catch (Exception e) {
            showError("Error setting up browser: " + e.getMessage());
        }
    }

    /**
     * Add click listeners that report clicks through the console
     */
    void addClickEffects(WebView webView) {
        // Injects capture-phase click and touchstart listeners. They write a marker line to the
        // page console when the target is a link, a button or a button-like element, or sits
        // inside a link or button. MainWebChromeClient.onConsoleMessage watches for that marker
        // and shows the internal-link overlay at the tap itself, before any navigation is
        // reported. It runs after each clean page finish.
        if (webView == null) return;
        try {
            webView.loadUrl("javascript:(function(){" +
                    "try{" +
                    "var existingStyle = document.getElementById('HeavenClickHandler');" +
                    "if(existingStyle) existingStyle.remove();" +

                    // Only simple click listener
                    "var clickHandler = function(e) {" +
                    "    var target = e.target;" +
                    "    /* Check if element is clickable */" +
                    "    if(target.tagName === 'A' || target.tagName === 'BUTTON' || " +
                    "       target.onclick || target.getAttribute('role') === 'button' ||" +
                    "       target.classList.contains('btn') || target.classList.contains('button') ||" +
                    "       target.closest('a') || target.closest('button')) {" +
                    "        /* Send signal to app to show loading */" +
                    "        console.log('Heaven: Element clicked - showing loading');" +
                    "    }" +
                    "};" +

                    // Add passive listeners
                    "document.addEventListener('click', clickHandler, { passive: true, capture: true });" +
                    "document.addEventListener('touchstart', clickHandler, { passive: true, capture: true });" +

                    "console.log('Heaven: Click handlers added for loading indication');" +
                    "}catch(e){" +
                    "    console.log('Heaven: Click handler error', e);" +
                    "}" +
                    "})()");
        } catch (Exception e) {
        }
    }

    /**
     * Show instant effect for click
     */
    private void showInstantClickEffect(float x, float y) {
    }

    /**
     * Show instant effect for URL
     */
    private void showInstantEffectForUrl(String url) {
    }

    /**
     * Setup cookies for session handling
     */
    private void setupCookies() {
        // Accepts first- and third-party cookies for this WebView; flush writes the cookie store
        // to persistent storage.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Save session after page load
     */
    void saveSession(String url) {
        // Reads the cookie header for the finished URL and keeps the PHPSESSID value under
        // session_id in the same preferences file that getSessionId reads. Any failure is
        // swallowed, so the previous saved id stays.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(url);

            if (cookies != null && cookies.contains("PHPSESSID")) {
                // 10 is the length of "PHPSESSID=", so start points at the value. For "a=1;
                // PHPSESSID=ab12; b=2" the substring is "ab12; b=2", the split on ';' gives "ab12"
                // first, and that is what gets stored.
                int start = cookies.indexOf("PHPSESSID=") + 10;
                String[] parts = cookies.substring(start).split(";");
                String sessionId = parts[0].trim();

                // An empty value writes nothing, so the previously saved id is kept.
                if (!sessionId.isEmpty()) {
                    SharedPreferences prefs = getSharedPreferences("Heaven_prefs", MODE_PRIVATE);
                    prefs.edit()
                            .putString("session_id", sessionId)
                            .apply();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Display error page
     */
    void showErrorPage(WebView view, String error) {
        // Builds a card page that shows the given text and a Retry button that reloads inside the
        // WebView. onReceivedError calls this once the automatic retries are used up or when the
        // error code isn't retryable.
        try {
            String html = "<html dir='ltr'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'></head><body style='font-family: Arial, sans-serif; text-align: center; padding: 20px; background: #f5f5f5;'><div style='background: white; padding: 30px; border-radius: 10px; box-shadow: 0 2px 10px rgba(0,0,0,0.1); max-width: 400px; margin: 50px auto;'><h1 style='color: #2196F3; margin-bottom: 20px;'>Heaven</h1><p style='color: #666; font-size: 16px; margin-bottom: 15px;'>Sorry, an error occurred while loading</p><p style='color: #888; font-size: 14px; margin-bottom: 20px;'>" + error + "</p><button onclick='window.location.reload()' style='background: #2196F3; color: white; border: none; padding: 12px 24px; border-radius: 5px; font-size: 16px; cursor: pointer;'>Retry</button></div></body></html>";
            if (view != null) {
                // The generated page replaces the current document. Its Retry button runs inside
                // that page, not in the activity. Base64 keeps the '#' of its colours from ending
                // the data.
                view.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Load website with session
     */
    void loadWebsite() {
        // When offline, it shows the network dialog instead of loading. When online, it replaces
        // any pending timeout with a fresh 30-second one, clears the timeout and stuck-progress
        // flags, and loads the base URL with the saved session. Removing the old runnable first
        // keeps an earlier timer from firing into the new load.
        try {
            if (isNetworkAvailable()) {
                if (timeoutRunnable != null) {
                    mainHandler.removeCallbacks(timeoutRunnable);
                }

                isTimeoutReached = false;
                isProgressStuckDetected = false;

                timeoutRunnable = new TimeoutRunnable(this);
                mainHandler.postDelayed(timeoutRunnable, TIMEOUT_DURATION);

                loadWithSession(BASE_URL);
            } else {
                showNetworkError();
            }
        } catch (Exception e) {
            showError("Error loading website: " + e.getMessage());
        }
    }

    /**
     * Check network connection
     */
     boolean isNetworkAvailable() {
        // True only when an active network exists and reports itself connected; a missing service
        // or an exception counts as offline.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                return ni != null && ni.isConnected();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Load with session
     */
    private void loadWithSession(String url) {
        // With a saved id, the PHPSESSID cookie is set for both site origins with a domain
        // attribute that also covers subdomains, then flushed, so the first request already
        // carries the session. Without an id, the page loads with whatever cookies the WebView
        // already holds. If cookie setup fails, the catch still loads the URL.
        try {
            String sessionId = getSessionId();

            if (sessionId != null && !sessionId.trim().isEmpty()) {
                CookieManager cookieManager = CookieManager.getInstance();
                String[] domains = {
                        "https://portal-site.example",
                        "https://www.portal-site.example"
                };

                // The per-domain try keeps one failing setCookie from skipping the other domain.
                for (String domain : domains) {
                    try {
                        cookieManager.setCookie(domain, "PHPSESSID=" + sessionId + "; Path=/; Domain=.portal-site.example");
                    } catch (Exception e) {
                    }
                }
                cookieManager.flush();
            }

            if (webView != null) {
                webView.loadUrl(url);
            }
        } catch (Exception e) {
            if (webView != null) {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Get session ID
     */
    private String getSessionId() {
        try {
            // Returns null when nothing has been saved yet or the preferences can't be read;
            // loadWithSession treats null and blank the same way.
            SharedPreferences prefs = getSharedPreferences("Heaven_prefs", MODE_PRIVATE);
            return prefs.getString("session_id", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Check if URL is opened by an external app
     */
    private boolean isExternalUrl(String url) {
        if (url == null) return false;
        return url.startsWith("tel:") ||
                url.startsWith("whatsapp:") ||
                url.startsWith("https://wa.me/") ||
                url.startsWith("https://api.whatsapp.com/") ||
                url.contains("whatsapp") ||
                url.startsWith("mailto:") ||
                url.startsWith("sms:");
    }

    /**
     * Check if URL is internal
     */
     boolean isInternalUrl(String url) {
        // Accepts the site's host, its www form and any subdomain of either, ignoring case. It
        // also accepts relative paths and fragment-only strings, which have no host. Anything
        // else, including null input or a parse failure, counts as external.
        if (url == null) return false;
        try {
            String[] internalDomains = {"portal-site.example", "www.portal-site.example"};

            String host = Uri.parse(url).getHost();
            if (host != null) {
                host = host.toLowerCase(java.util.Locale.ROOT);
                for (String domain : internalDomains) {
                    // The dot in the suffix test requires a label boundary, so a host that only
                    // ends with the same letters does not match.
                    if (host.equals(domain) || host.endsWith("." + domain)) {
                        return true;
                    }
                }
            }

            // Relative forms have no host after parsing, so they are accepted by prefix instead.
            if (url.startsWith("/") || url.startsWith("./") || url.startsWith("../")) {
                return true;
            }

            if (url.startsWith("#")) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Handle external URLs
     */
     boolean handleUrl(String url) {
        // Returns true when the WebView must not load the URL itself. Each special scheme shows a
        // short external-app overlay and starts an intent. On failure the overlay is hidden and a
        // toast shown, but true is still returned, so the WebView never tries to open those
        // schemes. Site URLs return false. Other URLs open in an outside app when one resolves,
        // and otherwise return false so the WebView loads them.
        try {
            if (url == null || url.trim().isEmpty()) return false;

            if (url.startsWith("tel:")) {
                // لإظهار التحميل:
                showLoadingForExternalApp("Opening phone app...");

                try {
                    // ACTION_DIAL fills in the dialer without placing the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // NEW_TASK starts the target app in its own task instead of on top of this
                    // activity's.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    // إخفاء عند الخطأ:
                    hideLoadingForExternalApp();

                    showError("Error opening phone app");
                    return true;
                }
            }
            else if (url.startsWith("whatsapp:") ||
                    url.startsWith("https://wa.me/") ||
                    url.startsWith("https://api.whatsapp.com/") ||
                    url.contains("whatsapp")) {
                // لإظهار التحميل:
                showLoadingForExternalApp("Opening WhatsApp...");

                // This branch also takes any URL that merely contains the chat app's name, and it
                // runs before the internal-host check, so such URLs leave the WebView even when
                // they are on the site's own host.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    // إخفاء عند الخطأ:
                    hideLoadingForExternalApp();

                    showError("Error opening WhatsApp: " + e.getMessage());
                    return true;
                }
            } else if (url.startsWith("mailto:")) {
                // لإظهار التحميل:
                showLoadingForExternalApp("Opening email app...");

                try {
                    // ACTION_SENDTO with a mailto URI targets apps that compose email.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // resolveActivity checks for a handler first: with no email app, the overlay
                    // is hidden and a toast explains why, instead of startActivity throwing.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        // إخفاء عند عدم وجود تطبيق:
                        hideLoadingForExternalApp();

                        showError("No email app installed!");
                    }
                    return true;
                } catch (Exception e) {
                    // إخفاء عند الخطأ:
                    hideLoadingForExternalApp();

                    showError("Error opening email: " + e.getMessage());
                    return true;
                }
            } else if (url.startsWith("sms:")) {
                // لإظهار التحميل:
                showLoadingForExternalApp("Opening messaging app...");

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Same guard as the email branch: with no messaging app, the overlay is hidden
                    // and a toast is shown.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        // إخفاء عند عدم وجود تطبيق:
                        hideLoadingForExternalApp();

                        showError("No messaging app installed!");
                    }
                    return true;
                } catch (Exception e) {
                    // إخفاء عند الخطأ:
                    hideLoadingForExternalApp();

                    showError("Error opening messaging: " + e.getMessage());
                    return true;
                }
            }

            // Checked after the scheme branches, so a site URL gets here only if none of them
            // matched; false lets the WebView load it.
            if (isInternalUrl(url)) {
                return false;
            }

            // Any other address opens in an outside app if one resolves; when none does, false
            // lets the WebView try it itself.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
            }
            return false;

        } catch (Exception e) {
            // An unexpected exception is reported and returns false, so the WebView loads the URL
            // itself.
            showError("An unexpected error occurred!");
            return false;
        }
    }

    /**
     * Show network error with options (Close or Retry)
     */
     void showNetworkError() {
        // The dialog can't be dismissed with back or an outside tap, so the user must choose.
        // Retry resets the retry count and runs loadWebsite again, which opens this dialog again
        // if the device is still offline; Close finishes the activity. TimeoutRunnable,
        // onReceivedError and the network-loss callback all open it.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("No Internet Connection");
            builder.setMessage("Please check your internet connection and try again");

            // زر إعادة المحاولة (Retry)
            builder.setPositiveButton("Retry", (dialog, which) -> {
                // إعادة المحاولة
                retryCount = 0; // إعادة تعيين العداد
                loadWebsite(); // إعادة التحميل
            });

            // زر الإغلاق (Close)
            builder.setNegativeButton("Close", (dialog, which) -> {
                finish(); // إغلاق التطبيق
            });

            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
        }
    }

    /**
     * Show loading for internal link
     */
     void showLoadingForInternalLink() {
        // Routed through runOnUiThread so callers on any thread can use it. It leaves isLoading
        // unchanged; the showLoading call from onPageStarted sets that.
        runOnUiThread(this::showLoadingForInternalLinkViews);
    }

    /**
     * Show loading for external app
     */
    private void showLoadingForExternalApp(String message) {
        runOnUiThread(() -> showLoadingForExternalAppViews(message));
    }

    /**
     * Show loading for external app Views
     */
    private void showLoadingForExternalAppViews(String message) {
        // Shows the overlay with the given status and runs the bar and the percentage text from 0
        // to 70 over 600 ms, then hides everything 700 ms after the start. isLoading and the
        // WebView's visibility are left alone, so the page stays shown.
        try {
            // عرض التحميل بسرعة
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmer();
            }

            // Restored as in showLoading.
            LinearLayout progressContainer = findViewById(R.id.progressContainer);
            if (progressContainer != null) {
                progressContainer.setVisibility(View.VISIBLE);
                progressContainer.animate().alpha(1f).setDuration(0).start();
            }

            // عرض شريط التقدم فوراً
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                progressBar.animate().alpha(1f).setDuration(0).start();

                // أنيميشن سريع للتقدم
                ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 0, 70);
                animator.setDuration(600);
                animator.start();
            }

            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText("0%");
                progressText.animate().alpha(1f).setDuration(0).start();

                // تحديث النص مع حركة
                ValueAnimator textAnimator = ValueAnimator.ofInt(0, 70);
                textAnimator.setDuration(600);
                // Keeps the text in step with the bar; halfway through, for example, it reads 35%.
                textAnimator.addUpdateListener(animation -> {
                    int value = (int) animation.getAnimatedValue();
                    progressText.setText(value + "%");
                });
                textAnimator.start();
            }

            if (statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(message);
                statusText.animate().alpha(1f).setDuration(0).start();
            }

            // إخفاء تلقائي بعد 700 مللي ثانية (0.7 ثانية)
            mainHandler.postDelayed(() -> {
                hideLoadingForExternalApp();
            }, 700);

        } catch (Exception e) {
        }
    }

    /**
     * تحديث Progress مع تأثير حقيقي
     */
    void updateProgress(int progress) {
        // Sets the bar and text to the WebView's progress and picks a status by range: under 20
        // Connecting, 20 to 39 Loading data, 40 to 69 Processing content, 70 to 89 Final touches,
        // 90 and above Complete. For example, 55 gives "Processing content...", and 75 also
        // removes the shimmer. Nothing happens unless both the bar and its text exist.
        try {
            if (progressBar != null && progressText != null) {
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");

                // تحديث النص حسب مرحلة التحميل
                if (statusText != null) {
                    String status;
                    if (progress < 20) {
                        status = "Connecting...";
                    } else if (progress < 40) {
                        status = "Loading data...";
                    } else if (progress < 70) {
                        status = "Processing content...";
                    } else if (progress < 90) {
                        status = "Final touches...";
                    } else {
                        status = "Complete!";
                    }
                    statusText.setText(status);
                }

                // تأثير للـ Shimmer
                if (progress >= 70 && shimmerFrameLayout != null) {
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }

                // إذا كان 100%، إخفاء بعد 300 مللي ثانية
                if (progress >= 100) {
                    mainHandler.postDelayed(() -> {
                        hideLoadingCompletely();
                    }, 300);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * إظهار التحميل
     */
     void showLoading() {
        // Called from onPageStarted. The flag is set before posting, so a second call that arrives
        // before the post runs is already dropped. The WebView is hidden while the overlay shows,
        // and the hide methods make it visible again.
        if (isLoading) return;

        isLoading = true;

        runOnUiThread(() -> {
            try {
                // إخفاء الـ WebView
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                }

                // إظهار الـ Shimmer
                if (shimmerFrameLayout != null) {
                    shimmerFrameLayout.setVisibility(View.VISIBLE);
                    shimmerFrameLayout.startShimmer();
                }

                // The hides leave progressContainer gone and these views at alpha 0, so both are
                // restored here.
                LinearLayout progressContainer = findViewById(R.id.progressContainer);
                if (progressContainer != null) {
                    progressContainer.setVisibility(View.VISIBLE);
                    progressContainer.animate().alpha(1f).setDuration(0).start();
                }

                // إظهار شريط التقدم
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    progressBar.animate().alpha(1f).setDuration(0).start();
                }

                // إظهار النص
                if (progressText != null) {
                    progressText.setVisibility(View.VISIBLE);
                    progressText.setText("0%");
                    progressText.animate().alpha(1f).setDuration(0).start();
                }

                // إظهار حالة التحميل
                if (statusText != null) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText("Connecting...");
                    statusText.animate().alpha(1f).setDuration(0).start();
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Show loading for internal link Views
     * دالة وظيفتها: إظهار التحميل عند الضغط على رابط داخلي
     */

    private void showLoadingForInternalLinkViews() {
        // The same overlay as showLoading, but the WebView stays visible, isLoading is untouched
        // and the status reads Loading...; the hide at page finish removes it.
        try {
            // إظهار الـ Shimmer
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmer();
            }

            // Restored as in showLoading.
            LinearLayout progressContainer = findViewById(R.id.progressContainer);
            if (progressContainer != null) {
                progressContainer.setVisibility(View.VISIBLE);
                progressContainer.animate().alpha(1f).setDuration(0).start();
            }

            // إظهار شريط التقدم
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                progressBar.animate().alpha(1f).setDuration(0).start();
            }

            // إظهار نص التقدم
            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText("0%");
                progressText.animate().alpha(1f).setDuration(0).start();
            }

            // إظهار حالة التحميل
            if (statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Loading...");
                statusText.animate().alpha(1f).setDuration(0).start();
            }
            // لا نخفي أي شيء هنا
            // الإخفاء يتم تلقائياً عند onPageFinished
        } catch (Exception e) {
        }
    }
    /**
     * Posts the toast to the UI thread so the uncaught-exception handler and other callers off
     * that thread can use it.
     */
    private void showError(String message) {
        try {
            runOnUiThread(() -> {
                showErrorToast(message);
            });
        } catch (Exception e) {
        }
    }

    /**
     * Show error message
     */
    private void showErrorToast(String message) {
        // Skipped once the activity is finishing or destroyed.
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hide loading
     */
     void hideLoading() {
        // Does nothing unless a load is marked. It clears the flag at once and posts the lighter
        // hide. Errors, the timeout and network loss use this path.
        if (!isLoading) return;

        isLoading = false;

        mainHandler.post(() -> {
            hideLoadingViews();
        });
    }
    /**
     * إخفاء التحميل بالكامل
     */
    void hideLoadingCompletely() {
        // تغيير الحالة فوراً
        isLoading = false;
        // Unlike hideLoading, runs even when no load is marked. It also clears the stuck-progress
        // flag, so a pending checkProgressStuck finds nothing to do.
        isProgressStuckDetected = false;

        // إخفاء الـ Views فوراً
        runOnUiThread(() -> {
            hideLoadingCompletelyViews();
        });
    }

    /**
     * إخفاء التحميل بعد فتح تطبيق خارجي
     */
    private void hideLoadingForExternalApp() {
        runOnUiThread(() -> {
            hideLoadingForExternalAppViews();
        });
    }

    /**
     * إخفاء فوري (بدون تأخير)
     */
    private void hideLoadingViews() {
        // Lighter hide: views become GONE and the WebView is shown again, while alpha values and
        // progressContainer are left as they were.
        try {
            // إخفاء الـ Shimmer
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
                shimmerFrameLayout.clearAnimation();
            }

            // إظهار الـ WebView
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }

            // إخفاء شريط التقدم
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                progressBar.clearAnimation();
                progressBar.setProgress(0);
            }

            // إخفاء النص
            if (progressText != null) {
                progressText.setVisibility(View.GONE);
                progressText.clearAnimation();
            }

            // إخفاء حالة التحميل
            if (statusText != null) {
                statusText.setVisibility(View.GONE);
                statusText.clearAnimation();
            }

            // إخفاء الـ Logo
            if (topLogo != null) {
                // No method here makes topLogo visible again, so the logo shows only until the
                // first hide of any kind.
                topLogo.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }
    }

    /**
     * إخفاء كامل مع مسح تام (بدون آثار)
     */
    private void hideLoadingCompletelyViews() {
        // Full hide after a clean load: progress views become INVISIBLE with empty text and alpha
        // 0, and progressContainer goes GONE. Because alpha stays 0 afterwards, every show method
        // sets it back to 1 before showing.
        try {
            // ====== إيقاف الـ Shimmer تماماً ======
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.clearAnimation();
                shimmerFrameLayout.setVisibility(View.GONE);
            }

            // ====== إظهار الـ WebView ======
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }

            // ====== إخفاء شريط التقدم تماماً ======
            if (progressBar != null) {
                // INVISIBLE keeps the view's space inside its container, which is itself set to
                // GONE below.
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.clearAnimation();
                progressBar.setProgress(0);
                progressBar.animate().alpha(0f).setDuration(0).start();
            }

            // ====== إخفاء النص تماماً ======
            if (progressText != null) {
                progressText.setVisibility(View.INVISIBLE);
                progressText.clearAnimation();
                progressText.setText("");
                progressText.animate().alpha(0f).setDuration(0).start();
            }

            // ====== إخفاء حالة التحميل تماماً ======
            if (statusText != null) {
                statusText.setVisibility(View.INVISIBLE);
                statusText.clearAnimation();
                statusText.setText("");
                statusText.animate().alpha(0f).setDuration(0).start();
            }

            // ====== إخفاء الـ Logo بسرعة ======
            if (topLogo != null) {
                topLogo.setVisibility(View.GONE);
                topLogo.animate().alpha(0f).setDuration(0).start();
            }

            // ====== إخفاء progressContainer ======
            LinearLayout progressContainer = findViewById(R.id.progressContainer);
            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
                progressContainer.animate().alpha(0f).setDuration(0).start();
            }

        } catch (Exception e) {
        }
    }


    /**
     * إخفاء كامل لـ External App
     */
    private void hideLoadingForExternalAppViews() {
        // The same as the full hide, except that the WebView's visibility is not touched, since
        // the external-app overlay never hid it.
        try {
            // إيقاف الـ Shimmer فوراً
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
                shimmerFrameLayout.clearAnimation();
            }

            // إخفاء شريط التقدم
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.clearAnimation();
                progressBar.setProgress(0);
                progressBar.animate().alpha(0f).setDuration(0).start();
            }

            // إخفاء النص
            if (progressText != null) {
                progressText.setVisibility(View.INVISIBLE);
                progressText.clearAnimation();
                progressText.setText("");
                progressText.animate().alpha(0f).setDuration(0).start();
            }

            // إخفاء حالة التحميل
            if (statusText != null) {
                statusText.setVisibility(View.INVISIBLE);
                statusText.clearAnimation();
                statusText.setText("");
                statusText.animate().alpha(0f).setDuration(0).start();
            }

            // إخفاء الـ Logo
            if (topLogo != null) {
                topLogo.setVisibility(View.GONE);
                topLogo.animate().alpha(0f).setDuration(0).start();
            }

            // إخفاء progressContainer إذا موجود
            LinearLayout progressContainer = findViewById(R.id.progressContainer);
            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
                progressContainer.animate().alpha(0f).setDuration(0).start();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Handle activity pause
     */
    @Override
    public void onPause() {
        // pauseTimers stops JavaScript timers for every WebView in the process, not only this one,
        // and the resumeTimers call in onResume restarts them.
        super.onPause();
        try {
            if (webView != null) {
                webView.onPause();
                webView.pauseTimers();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handle activity resume
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (webView != null) {
                webView.onResume();
                webView.resumeTimers();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handle activity destroy
     */
    @Override
    public void onDestroy() {
        // Cancels the timeout and unregisters the network callback before tearing down the
        // WebView, so neither can reach a destroyed view. The WebView is blanked and paused before
        // destroy, then set to null for the code that checks it.
        try {
            if (timeoutRunnable != null) {
                mainHandler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }

            if (networkCallback != null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                }
            }

            if (webView != null) {
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");
                webView.onPause();
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }

            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.stopShimmer();
            }

            // Drops every pending post (auto-hides, stuck check, retries) so none of them runs
            // against the torn-down activity.
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }

        } catch (Exception e) {
        }
        // super runs last, after all the cleanup that still uses the activity.
        super.onDestroy();
    }

    /**
     * Handle back button
     */
    @Override
    public void onBackPressed() {
        // Same rule as the dispatcher callback: step back through WebView history while there is
        // any, otherwise take the default back action; an exception also falls back to the
        // default.
        try {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }
}
