/*
 * Starts the app the way the launcher would. It resolves the package's MAIN/LAUNCHER intent
 * through the manifest, loads the named class and starts it as MainActivity. It then checks the
 * start state: the portal URL, a hidden action bar, JavaScript on, the user-agent suffix, both
 * clients, a visible shimmer, one network callback and the install-packages permission request.
 */
package com.norvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, and the README's start command: starts the app the way Android does, from the
 * manifest's launcher entry, and prints what it opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherEntryStartsMainActivityOnThePortal() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.norvevik.app");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        // Loading the class by the resolved name shows that the manifest's launcher entry points
        // at it; asSubclass fails if the class does not extend MainActivity.
        Class<?> activityClass = Class.forName(info.activityInfo.name);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        MainActivity activity = (MainActivity) Robolectric
                .buildActivity(activityClass.asSubclass(MainActivity.class), launcher).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();

        // Printed before the assertions, so the start state shows even when one of them fails.
        System.out.println("Started " + activityClass.getName() + "; action bar shown: "
                + activity.getSupportActionBar().isShowing() + "; WebView asked for " + url
                + "; overlay: shimmer " + shown(activity, R.id.shimmerFrameLayout)
                + ", logo " + shown(activity, R.id.topLogo)
                + ", progress " + shown(activity, R.id.progressContainer));

        assertEquals("https://portal-site.example/", url);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" HeavenApp/1.0"));
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MainWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MainWebChromeClient);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shimmerFrameLayout).getVisibility());
        // Exactly one network callback is registered by the end of start.
        assertEquals(1, shadowOf(ConnectivityManager.class.cast(activity
                .getSystemService(Context.CONNECTIVITY_SERVICE))).getNetworkCallbacks().size());
        // The first started intent is the permission request, which asks for
        // REQUEST_INSTALL_PACKAGES first.
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permission.getAction());
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES, permission
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and it is attached to a
     * window.
     */
    private static String shown(MainActivity activity, int id) {
        return activity.findViewById(id).isShown() ? "shows" : "hidden";
    }
}
