package com.norvevik.app;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Network callback to monitor connection
 */

class MainNetworkCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Connectivity callbacks arrive off the UI thread, so each one switches to it before touching
     * views or state.
     */
    final MainActivity activity;

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // لا نظهر Toast عند إعادة الاتصال
        activity.runOnUiThread(this::reloadIfBlank);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        // لا نظهر Toast عند انقطاع الاتصال
        activity.runOnUiThread(this::handleLost);
    }

    /**
     * Reload WebView if page is blank
     */
    private void reloadIfBlank() {
        // Reloads only when nothing was ever loaded (no URL) and no load is running.
        if (!activity.isLoading && activity.webView != null &&
                activity.webView.getUrl() == null) {
            activity.loadWebsite(); // ← إعادة تحميل الموقع
        }
    }

    /**
     * Handle network loss
     */
    private void handleLost() {
        // إذا كان التحميل مستمر، نرجع خطأ الشبكة
        if (activity.isLoading) {
            // Only an in-progress load is interrupted; a page already shown stays as it is.
            activity.hideLoading();
            activity.showNetworkError();
        }
    }

    public MainNetworkCallback(MainActivity activity) {
        super();
        this.activity = activity;
    }
}
