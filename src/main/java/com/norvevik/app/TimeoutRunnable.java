package com.norvevik.app;

/**
 * Timeout handler for the page load
 */

 class TimeoutRunnable implements Runnable {
    final MainActivity activity;

    @Override
    public void run() {
        // Counts only if a load is still running. The flag then makes progress updates, retries
        // and page-finished handling stand down.
        if(activity.isLoading){
            activity.isTimeoutReached = true;

            // الانتقال إلى الـ Main Thread
            activity.runOnUiThread(this::onTimeout);
        }
    }

    private void onTimeout() {
        // 1. إخفاء التحميل فوراً
        activity.hideLoading();
        // 2. إظهار خطأ شبكة مع Dialog
        activity.showNetworkError();
    }

    public TimeoutRunnable(MainActivity activity) {
        this.activity = activity;
    }
}
