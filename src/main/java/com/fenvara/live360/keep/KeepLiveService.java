/*
 * Foreground service that posts a low-importance notification and calls startForeground as soon as
 * it is created. onStartCommand picks its work from the intent: a null intent starts
 * runBackgroundTask on a new thread, the stop action leaves the foreground and stops the service,
 * and the show-notification action reposts the notification with the TEXT_CONTENT extra as its
 * text. It returns START_STICKY for every intent.
 */
package com.fenvara.live360.keep;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fenvara.intellitrack.R;

/**
 * 前台服务，用于后台App的保活。
 */
public class KeepLiveService extends Service {
    //应用程序名称
    private String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    /**
     * 显示前台服务的通知栏信息
     */
    private void showForegroundNotification(String title, String text, Class<?> activityClass) {
        // 显示状态栏通知
        NotificationManager mNotificationManager;
        // Notification channels exist from Android O; the builder below needs a channel with this
        // same id, or the notification is not shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.fenvara.intellitrack";
            // 用户可以看到的通道描述
            CharSequence name = getString(R.string.app_name);
            // Create the channel object with the notification importance
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setShowBadge(false);

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.fenvara.intellitrack");

        notificationBuilder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title);
        // A null text leaves the content line empty, as onCreate does.
        if (text != null)
            notificationBuilder.setContentText(text);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setAutoCancel(true);
        if (activityClass != null) {
            // Tapping opens activityClass; FLAG_CANCEL_CURRENT drops any earlier PendingIntent
            // with the same request code 0 before making this one.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, activityClass), PendingIntent.FLAG_CANCEL_CURRENT));
        }
        Notification nf = notificationBuilder.build();
        // The same id on each call replaces the shown notification instead of adding another.
        startForeground(200717, nf);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification(getAppName(), null, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // After the system recreates a START_STICKY service whose process was killed, it can call
        // this with a null intent, so this branch handles that restart.
        if (intent == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runBackgroundTask();
                }
            }).start();
        } else if ("com.fenvara.intellitrackstopforeground_action".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
        } else if ("com.fenvara.intellitrackaction_show_notification".equals(intent.getAction())) {
            String content = intent.getStringExtra("TEXT_CONTENT");
            showForegroundNotification(getAppName(), content, null);
        }
        if (intent != null) {
            Log.i("Live360ForeService", "onStartCommand: action=" + intent.getAction());
        }
        return Service.START_STICKY;
    }

    private void runBackgroundTask() {
        //将后台任务放到这里
    }

    private void releaseResources() {
    }

}
