/*
 * Exercises the plugin's start, stop and setBusy methods and the RecordingService they drive.
 * Robolectric only records startService and stopService calls, so hostStartsService takes the
 * recorded intent and builds the service by hand. The tests then inspect its notification channel,
 * its foreground notification and the shared AppBusy flags. The notification permission is either
 * granted up front or answered through onRequestPermissionsResult.
 */
package com.a0000.meetingscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** start, the service, stop and setBusy, called from JS through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch();
    }

    /** The host creates and starts the service from the intent that start sent. */
    private ServiceController<RecordingService> hostStartsService() {
        // getNextStartedService consumes the recorded intent, so each start can be picked up once.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as a first start
        // would.
        return Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void deniedNotificationsStillStartTheService() {
        AppHost.send(activity, "1", "start", "{}");
        // Without the permission, start first asks for it and answers only after the result. The
        // test therefore waits on the looper for the request, denies it, and then reads the
        // answer.
        PermissionsRequest request = AppHost.await(() -> shadowOf(activity).getLastRequestedPermission());
        assertEquals(NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(AppHost.answer(activity).contains("\"data\":{\"running\":true}"));
        hostStartsService();
    }

    @Test
    public void startWithNotificationsGrantedRunsTheServiceInTheForeground() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        assertTrue(AppHost.call(activity, "1", "start", "{}").contains("\"data\":{\"running\":true}"));
        RecordingService service = hostStartsService().get();
        // A later onStartCommand with a null intent, as on a restart by the system, must still
        // return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("meeting_recording");
        assertEquals("录音状态", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("会议纪要正在录音", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("锁屏或切到其它应用也会继续录音", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The running service makes the app count as busy, so the back key moves the task back
        // after the 300 ms wait instead of finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void stopEndsTheServiceAndClearsBusy() {
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        AppHost.call(activity, "1", "start", "{}");
        ServiceController<RecordingService> service = hostStartsService();
        assertTrue(AppHost.call(activity, "2", "stop", "{}").contains("\"data\":{\"running\":false}"));
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stop intent is only recorded, so destroy is run by hand. Afterwards neither busy
        // flag is set and the foreground state is stopped.
        service.destroy();
        assertFalse(AppBusy.isBusy());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void setBusyAnswersTheMergedFlag() {
        // totalBusy merges the JS flag with the service flag. A missing busy option counts as
        // false, and setting the service flag directly keeps totalBusy true while JS reports not
        // busy.
        assertTrue(AppHost.call(activity, "1", "setBusy", "{\"busy\":true}").contains("\"data\":{\"busy\":true,\"totalBusy\":true}"));
        assertTrue(AppHost.call(activity, "2", "setBusy", "{}").contains("\"data\":{\"busy\":false,\"totalBusy\":false}"));
        AppBusy.setServiceRunning(true);
        assertTrue(AppHost.call(activity, "3", "setBusy", "{\"busy\":false}").contains("\"data\":{\"busy\":false,\"totalBusy\":true}"));
    }
}
