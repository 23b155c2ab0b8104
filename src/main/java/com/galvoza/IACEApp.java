/*
 * Sets up process-wide services when the app starts and hands them out through a static instance.
 * onCreate stores that instance, builds the Volley request queue, analytics logger, connection
 * manager and notification channels, then starts a background thread whose handler keeps
 * re-syncing TrueTime with an NTP host. getCurrentTimeMillis reads that synced clock or falls back
 * to the device clock. The app registers itself for activity callbacks so onActivityStarted can
 * keep a weak reference to the latest started BaseActivity. scheduleJob and isJobScheduled share
 * jobId to manage one periodic background job, and onTerminate stops the connection manager and
 * the timer thread.
 */
package com.galvoza;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import app.analytics.AnalyticsLogger;
import app.chart.ConnectionManager;
import app.device.BaseActivity;
import logging.Logger;
import com.android.volley.toolbox.Volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.instacart.library.truetime.TrueTime;
import com.galvoza.base.services.cloud.BackgroundJobService;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;

public class IACEApp extends Application implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = IACEApp.class.getSimpleName();
    private RequestQueue requestQueue;
    /**
     * Assigned in onCreate, so it stays null until the application object has been created.
     */
    private static IACEApp instance;
    private AnalyticsLogger analyticsLogger;
    private ConnectionManager connectionManager;
    private HandlerThread timerThread;
    private Handler timerHandler;
    /**
     * The same ID is used to schedule the job and to look it up, so both methods refer to a single
     * job.
     */
    public final int jobId = 101;
    /**
     * Weak so this field does not keep a finished activity in memory; it is null before any
     * activity starts or when the last started activity is not a BaseActivity.
     */
    private WeakReference<BaseActivity> currentActivity;

    public static synchronized IACEApp getInstance() {
        return IACEApp.instance;
    }

    public <T> void addToRequestQueue(String tag, Request<T> request) {
        // A null or empty tag falls back to TAG, so cancelAll(TAG) also cancels requests added
        // without a tag.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    /**
     * Cancels every queued request whose tag equals object; does nothing if the queue was never
     * created.
     */
    public void cancelAll(Object object) {
        if (requestQueue != null) {
            requestQueue.cancelAll(object);
        }
    }

    /**
     * Runs on every start; re-creating an existing channel ID does not reset settings the user has
     * changed, such as importance.
     */
    void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on API 26+

            NotificationChannel important = new NotificationChannel("IMPORTANT", "Important", NotificationManager.IMPORTANCE_HIGH);
            important.setDescription("Important messages about Devices");

            NotificationChannel marketing = new NotificationChannel("MARKETING", "Marketing", NotificationManager.IMPORTANCE_DEFAULT);
            marketing.setDescription("Messages about New devices");
            marketing.enableVibration(true);
            marketing.enableLights(true);
            marketing.setLightColor(Color.RED);
            // The first value is a delay, then on and off times alternate: wait 100 ms, vibrate
            // 200 ms, pause 300 ms.
            marketing.setVibrationPattern(new long[]{100, 200, 300});

            NotificationChannel general = new NotificationChannel("GENERAL", "General", NotificationManager.IMPORTANCE_DEFAULT);
            general.setDescription("General Messages");

            NotificationChannel music = new NotificationChannel("MUSIC", "LED Music", NotificationManager.IMPORTANCE_DEFAULT);
            music.setDescription("LED Music Channel");

            // Register the channels with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(important);
            notificationManager.createNotificationChannel(marketing);
            notificationManager.createNotificationChannel(general);
            notificationManager.createNotificationChannel(music);
        }
    }

    public WeakReference<BaseActivity> getCurrentActivity() {
        return currentActivity;
    }

    public RequestQueue getRequestQueue() {
        // Creates the queue lazily if it is still null; onCreate normally creates it first.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public AnalyticsLogger getAnalyticsLogger() {
        return analyticsLogger;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public String getCurrentUser() {
        return app.device.AppStore.getUserId(this);
    }

    /**
     * Uses NTP-synced time once the timer handler has initialized TrueTime, and the device clock
     * if it has not or if now() throws. Both results are epoch milliseconds, so the UTC zone does
     * not change the returned number.
     */
    public long getCurrentTimeMillis() {
        if (TrueTime.isInitialized()) {
            try {
                return TrueTime.now().getTime();
            } catch (Exception e) {
                return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            }
        }
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
    }

    public boolean isJobScheduled(Context context) {
        boolean hasBeenScheduled = false;

        // Looks up the scheduler through the given context and scans its pending jobs for jobId.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == jobId) {
                hasBeenScheduled = true;
                break;
            }
        }

        return hasBeenScheduled;
    }

    public void scheduleJob() {
        ComponentName componentName = new ComponentName(this, BackgroundJobService.class);
        JobInfo info = new JobInfo.Builder(jobId, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15 * 60 * 1000)
                .build();

        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling with an ID that is already pending replaces that job instead of adding a
        // second one.
        scheduler.schedule(info);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug("onActivityCreated trigger = %s", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

        try {
            // The cast throws for any activity that is not a BaseActivity; the catch then sets the
            // field to null so callers never get a stale earlier activity.
            this.currentActivity = new WeakReference<>((BaseActivity) activity);
        } catch (ClassCastException ex) {
            this.currentActivity = null;
            Logger.error("Activity not instance of base");
        }

        Logger.debug("onActivityStarted trigger = %s", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of setup so objects built below can already call getInstance.
        IACEApp.instance = this;
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        analyticsLogger = AnalyticsLogger.getInstance(this);
        // Registered during onCreate so onActivityStarted also sees the first activity.
        registerActivityLifecycleCallbacks(this);
        createNotificationChannels();
        connectionManager = new ConnectionManager(this);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        Iconify.with(new FontAwesomeModule());

        timerThread = new HandlerThread("TrueTimerThread");
        timerThread.start();
        // Runs on the timer thread's looper so the NTP network call stays off the main thread. For
        // example, a failed sync posts the next attempt after 5,000 ms and a successful one after
        // 1,800,000 ms.
        timerHandler = new Handler(timerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Re-sync with the NTP host; retry after 5 s on failure, otherwise every 30 min
                try {
                    // Dropping the cached result makes each pass ask the NTP host again.
                    TrueTime.clearCachedInfo();
                    TrueTime.build().withNtpHost("time.google.com").withLoggingEnabled(true).initialize();
                } catch (Exception ex) {
                    Logger.error(ex.toString());
                    sendEmptyMessageDelayed(0, 5000);
                    return;
                }
                sendEmptyMessageDelayed(0, 30 * 60 * 1000);
            }
        };
        // Starts the first sync right away; later runs are posted by handleMessage.
        timerHandler.sendEmptyMessage(0);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated environments, not on production devices.
        if (this.connectionManager != null) {
            this.connectionManager.shutdown();
        }

        if (this.timerHandler != null) {
            // A null token removes every pending message, so no re-sync is queued for a thread
            // that is about to quit.
            this.timerHandler.removeCallbacksAndMessages(null);
        }

        if (this.timerThread != null) {
            this.timerThread.quitSafely();
        }

        super.onTerminate();
    }
}
