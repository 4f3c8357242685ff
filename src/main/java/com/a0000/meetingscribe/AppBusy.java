package com.a0000.meetingscribe;

/**
 * 跨类的"全局忙碌"旗标：
 *  - Service 录音时设 true（onStartCommand 设、onDestroy 清）
 *  - JS 侧的忙碌状态通过 setJsBusy 设置
 */
public final class AppBusy {
    private AppBusy() {}

    /**
     * volatile so a write from one thread, such as the JS bridge or the Service, is seen by the
     * back-key handler on the main thread.
     */
    private static volatile boolean serviceRunning = false;
    private static volatile boolean jsBusy = false;

    public static void setServiceRunning(boolean v) {
        serviceRunning = v;
    }

    public static void setJsBusy(boolean v) {
        jsBusy = v;
    }

    /** 任何一个为 true 即视为忙碌 */
    public static boolean isBusy() {
        return serviceRunning || jsBusy;
    }
}
