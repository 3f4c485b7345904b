/*
 * Routes navigations and turns page start, page finish and main-frame errors into the activity's
 * loading, retry and error handling. For each navigation it shows the internal-link overlay on
 * site URLs, then handleUrl decides whether the WebView loads it. An error cancels the timeout,
 * hides the overlay and then shows the network dialog, schedules a retry with a growing delay, or
 * shows the error page. A failure flag keeps the finish that follows a failed page from counting
 * as success.
 */
package com.norvevik.app;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient for the main WebView
 */
class MainWebViewClient extends WebViewClient {
    final MainActivity activity;
    // Set by a main-frame error and cleared when the next page starts; the WebView still reports
    // the failed page as finished.
    private boolean mainFrameFailed;

    public MainWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        if (activity.isInternalUrl(url)) {
            // لإظهار التحميل:
            activity.showLoadingForInternalLink();
        }

        return activity.handleUrl(url);
    }
    /**
     * Deprecated overload used on older platforms; it applies the same routing.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(activity.isInternalUrl(url)){activity.showLoadingForInternalLink();}
        return activity.handleUrl(url);
    }


    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Sub-resource failures are ignored; main-frame ones go to the legacy overload.
        if (request.isForMainFrame()) {
            String description = error.getDescription().toString();
            onReceivedError(view, error.getErrorCode(), description, request.getUrl().toString());
        }
    }
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        mainFrameFailed = true;

        if(activity.timeoutRunnable != null){
             activity.mainHandler.removeCallbacks(activity.timeoutRunnable);
             activity.timeoutRunnable = null;
        }

        // إخفاء التحميل فوراً
        activity.hideLoading();

        // التحقق من الإنترنت
        if(!activity.isNetworkAvailable() ||
                (description != null && description.contains("ERR_INTERNET_DISCONNECTED")) ||
                (description != null && description.contains("net::ERR_INTERNET_DISCONNECTED"))){

            activity.showNetworkError();
            return;
        }

        // Only timeout, connect and host-lookup errors are retried, after 2, 4 and then 6 seconds;
        // other codes, or a fourth failure, show the error page.
        if(activity.retryCount < MainActivity.MAX_RETRIES &&
                (errorCode == ERROR_TIMEOUT ||
                        errorCode == ERROR_CONNECT ||
                        errorCode == ERROR_HOST_LOOKUP)) {

             activity.retryCount++;

            activity.mainHandler.postDelayed(() -> {
                retryLoad(failingUrl);
            }, 2000 * activity.retryCount);

        } else {
             activity.showErrorPage(view, description);
        }
    }
    private void retryLoad(String failingUrl) {
        // Skipped if a timeout fired in the meantime or the activity was destroyed.
        if(activity.webView != null && !activity.isTimeoutReached){
             activity.webView.loadUrl(failingUrl);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mainFrameFailed = false;
        activity.showLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if(activity.timeoutRunnable != null){
             activity.mainHandler.removeCallbacks(activity.timeoutRunnable);
             activity.timeoutRunnable = null;
        }

        // After a timeout or a main-frame error, the finish must not hide the network dialog's
        // state, save the session or reset the retry count.
        if(!activity.isTimeoutReached && !mainFrameFailed){
             activity.hideLoadingCompletely();

             activity.saveSession(url);
             activity.retryCount = 0;
             activity.optimizePage(view);
             activity.addClickEffects(view);
        }
    }

}
