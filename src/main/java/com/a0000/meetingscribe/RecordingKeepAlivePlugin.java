/*
 * Bridges JavaScript calls to a foreground recording service and to call-state detection. start
 * asks for the notification permission on Android 13 and later, then starts RecordingService
 * whether or not it is granted, and stop stops it. Call state comes from the AudioManager mode,
 * either as a one-off query or through a main-thread poller that debounces the reading and emits
 * callState events only when it changes. The watch fields are shared between the synchronized
 * start and stop methods and the poller, which rechecks them under the same lock before it
 * reschedules.
 */
package com.a0000.meetingscribe;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * JS 桥：启动 / 停止录音前台保活服务，并更新 busy 标志，
 * 以及查询 / 监听通话状态。
 */
@CapacitorPlugin(
    name = "RecordingKeepAlive",
    permissions = {
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
    }
)
public class RecordingKeepAlivePlugin extends Plugin {

    /**
     * start：请求通知权限（Android 13+） → 启动前台服务。
     */
    @PluginMethod
    public void start(PluginCall call) {
        // Only API 33 and above has a runtime notification permission, so older devices go
        // straight to doStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                // The pending call continues in notifCallback once the user answers, so returning
                // here leaves the promise unresolved until then.
                requestPermissionForAlias("notifications", call, "notifCallback");
                return;
            }
        }
        doStart(call);
    }

    @PermissionCallback
    private void notifCallback(PluginCall call) {
        doStart(call); // 即使权限被拒也照常启动服务
    }

    private void doStart(PluginCall call) {
        Intent intent = new Intent(getContext(), RecordingService.class);
        try {
            // From API 26 an app must use startForegroundService, which requires the service to
            // call startForeground soon after starting; below that plain startService is enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(getContext(), intent);
            } else {
                getContext().startService(intent);
            }
            // Starting a service is asynchronous, so running true only means the request was
            // handed off without throwing.
            JSObject ret = new JSObject();
            ret.put("running", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("前台服务启动失败：" + e.getMessage());
        }
    }

    /**
     * stop：停止前台服务。
     */
    @PluginMethod
    public void stop(PluginCall call) {
        try {
            Intent intent = new Intent(getContext(), RecordingService.class);
            // Stopping a service that is not running does nothing, so repeated stops still resolve
            // with running false.
            getContext().stopService(intent);
            JSObject ret = new JSObject();
            ret.put("running", false);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("前台服务停止失败：" + e.getMessage());
        }
    }

    /**
     * setBusy：实时更新 JS 业务层 busy 标志，并返回合并后的 totalBusy。
     */
    @PluginMethod
    public void setBusy(PluginCall call) {
        // getBoolean can yield null, and comparing against Boolean.TRUE turns both null and a
        // missing key into false.
        boolean busy = Boolean.TRUE.equals(call.getBoolean("busy", false));
        AppBusy.setJsBusy(busy);
        JSObject ret = new JSObject();
        ret.put("busy", busy);
        ret.put("totalBusy", AppBusy.isBusy());
        call.resolve(ret);
    }

    /**
     * 读取当前音频模式：0=NORMAL, 1=RINGING, 2=IN_CALL, 3=COMMUNICATION。
     * 读取失败时返回 0。
     */
    private int currentAudioMode() {
        try {
            AudioManager am = (AudioManager)
                getContext().getSystemService(android.content.Context.AUDIO_SERVICE);
            // A missing AudioManager or any thrown error falls back to MODE_NORMAL, which
            // detectInCall reads as not in a call.
            return am != null ? am.getMode() : AudioManager.MODE_NORMAL;
        } catch (Throwable t) { return AudioManager.MODE_NORMAL; }
    }

    /** IN_CALL(2) / COMMUNICATION(3) 视为通话中；RINGING(1) 也算（来电响铃）。 */
    private boolean detectInCall() {
        int mode = currentAudioMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_RINGTONE;
    }

    /** 一次性查询当前通话状态。 */
    @PluginMethod
    public void getCallState(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("inCall", detectInCall());
        ret.put("mode", currentAudioMode());
        call.resolve(ret);
    }

    // —— 通话状态事件监听 ——
    // 这里通过 2s 轮询 AudioManager.getMode() 来检测 inCall/挂断。

    private android.os.Handler callHandler;
    private Runnable callPoller;
    private boolean watching = false;
    private boolean lastInCall = false;
    private int streak = 0;          // 同一个 inCall 信号连续出现次数（去抖：2 次才翻转）
    private static final long POLL_MS = 2000L;
    private static final int DEBOUNCE_TICKS = 2;

    /**
     * 开始监听通话状态。回调事件 callState：
     *   { inCall: true/false, mode: 0/1/2/3 }
     * 上一个 watcher 已运行时直接返回当前状态。
     */
    @PluginMethod
    public void watchCallState(PluginCall call) {
        startCallWatch();
        JSObject ret = new JSObject();
        ret.put("watching", true);
        // On a fresh start this is the reset false; if a watch was already running, startCallWatch
        // returned early and this is its current debounced value.
        ret.put("inCall", lastInCall);
        call.resolve(ret);
    }

    @PluginMethod
    public void stopWatch(PluginCall call) {
        stopCallWatch();
        JSObject ret = new JSObject();
        ret.put("watching", false);
        call.resolve(ret);
    }

    private synchronized void startCallWatch() {
        if (watching) return;
        watching = true;
        streak = 0;
        lastInCall = false;
        // The poller runs on the main looper, so each tick and its notifyListeners happen on the
        // UI thread.
        callHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        callPoller = new Runnable() {
            @Override public void run() {
                boolean raw = detectInCall();
                // 连续 DEBOUNCE_TICKS 次都看见 raw=true 才当成真的 inCall；
                // 任一次看见非 inCall 立即清零。
                streak = raw ? streak + 1 : 0;
                // For example, with POLL_MS 2000 and DEBOUNCE_TICKS 2, the first tick runs at
                // once; if it and the tick two seconds later both read IN_CALL, streak reaches 2
                // and one inCall true event fires. A single NORMAL reading afterwards drops streak
                // to 0 and fires inCall false on that same tick.
                boolean inCall = streak >= DEBOUNCE_TICKS;
                if (inCall != lastInCall) {
                    lastInCall = inCall;
                    JSObject d = new JSObject();
                    d.put("inCall", inCall);
                    d.put("mode", currentAudioMode());
                    notifyListeners("callState", d);
                }
                // Rechecking watching, and that this is still the current poller, under the lock that
                // start and stop take on the plugin thread, stops the loop from rescheduling itself
                // if stopCallWatch (and a new watch) ran while this tick was executing or queued.
                synchronized (RecordingKeepAlivePlugin.this) {
                    if (watching && callPoller == this && callHandler != null) {
                        callHandler.postDelayed(this, POLL_MS);
                    }
                }
            }
        };
        callHandler.post(callPoller);
    }

    private synchronized void stopCallWatch() {
        watching = false;
        // removeCallbacks drops a queued tick, and clearing callPoller makes a tick that is
        // already running fail its identity check, so it does not repost.
        if (callHandler != null && callPoller != null) {
            callHandler.removeCallbacks(callPoller);
        }
        callPoller = null;
        streak = 0;
        lastInCall = false;
    }

    @Override
    protected void handleOnDestroy() {
        // Stopping the watch first keeps the poller from firing events after the plugin is torn
        // down.
        stopCallWatch();
        super.handleOnDestroy();
    }
}
