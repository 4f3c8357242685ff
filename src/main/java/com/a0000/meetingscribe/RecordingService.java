/*
 * Keeps recording alive as a foreground service with an ongoing, low-priority notification that
 * reopens the main activity when tapped. onStartCommand ensures the channel exists, builds the
 * notification, promotes the service to foreground and sets the shared busy flag that the back-key
 * handler checks; onDestroy clears that flag and removes the notification.
 */
package com.a0000.meetingscribe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * 录音前台 Service：录音期间显示常驻通知，提升进程优先级避免被杀。
 */
public class RecordingService extends Service {

    public static final String CHANNEL_ID = "meeting_recording";
    public static final int NOTIF_ID = 1001;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and only runs through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later the channel must exist before startForeground posts on it; the
        // null check makes repeated starts skip re-creation.
        createChannel();

        // 点通知回到主界面
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT makes a later start reuse and refresh the pending intent with
        // request code 0 instead of creating another.
        int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("会议纪要正在录音")
                .setContentText("锁屏或切到其它应用也会继续录音")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIF_ID, notification);
        }

        // The intent argument is never read, so a sticky restart that delivers a null intent takes
        // the same path.
        AppBusy.setServiceRunning(true);
        // START_STICKY：进程被系统杀死后由系统重启本 Service
        return START_STICKY;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "录音状态", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("录音进行中时显示的状态通知");
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A failing stopForeground is swallowed so that super.onDestroy still runs.
        AppBusy.setServiceRunning(false);
        try {
            stopForeground(true);
        } catch (Throwable ignore) {}
        super.onDestroy();
    }
}
