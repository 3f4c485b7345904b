/*
 * Feeds WebView load progress into the activity's overlay and ignores it after a timeout. When
 * progress sits between 11 and 19 percent, it arms one 10-second check that forces 100 percent and
 * a full hide if the load is still stuck there; reaching 20 percent disarms it. It also watches
 * for the tap marker logged by the injected page script and shows the internal-link overlay.
 */
package com.norvevik.app;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient for the main WebView
 */
class MainWebChromeClient extends WebChromeClient {
    final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        if(activity.isTimeoutReached){
            return;
        }

        activity.updateProgress(newProgress);

        // معالجة حالة توقف التقدم بين 10% و20%
        if(newProgress > 10 && newProgress < 20 && !activity.isProgressStuckDetected){
             // The flag marks the check as armed, so later values in the range don't post a second
             // one, and it is what checkProgressStuck tests. Example: progress 15 with no update
             // reaching 20 within 10 s leads to updateProgress(100).
             activity.isProgressStuckDetected = true;

            // حساب استثنائي - بعد 10 ثوان، نعتبر أن التحميل اكتمل
            activity.mainHandler.postDelayed(() -> {
                checkProgressStuck();
            }, 10000); // 10 ثوان
        }

        // إذا تجاوز التقدم 20%، إعادة تعيين أعلام "التقدم العالق"
        if(newProgress >= 20){
             activity.isProgressStuckDetected = false;
        }

        // Queues a full hide 200 ms after 100 percent, ahead of the 300 ms one from
        // updateProgress.
        if(newProgress == 100){
            // محاولة إخفاء التحميل
            activity.mainHandler.postDelayed(() -> {
                hideLoadingAfterFullProgress();
            }, 200);
        }
    }

    private void checkProgressStuck(){
        if(activity.isLoading && !activity.isTimeoutReached &&
                activity.isProgressStuckDetected){
            // التقدم عالق بين 10% و20% لأكثر من 10 ثوان
            activity.updateProgress(100); // أجبر 100%

            // محاولة إخفاء التحميل
            activity.mainHandler.postDelayed(() -> {
                hideLoadingAfterFullProgress();
            }, 300);
        }
    }
    private void hideLoadingAfterFullProgress(){
        activity.hideLoadingCompletely();
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = consoleMessage.message();
        if(message != null && message.contains("Heaven: Element clicked - showing loading")){
            activity.showLoadingForInternalLink();
        }
        return super.onConsoleMessage(consoleMessage);
    }

}
