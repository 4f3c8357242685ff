package com.a0000.meetingscribe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Objects;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The host's part under Robolectric: the launcher's start and the web app's calls through androidBridge. */
final class AppHost {
    private AppHost() {}

    /** Starts the activity that the manifest names for the launcher, with a WebView installed, as a new process. */
    static MainActivity launch() throws Exception {
        // AppBusy keeps its flags in static state, which can outlive one test; clear them so every
        // launch starts idle.
        AppBusy.setServiceRunning(false);
        AppBusy.setJsBusy(false);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0";
        // Registers a current WebView package and version for the app's start to find.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context app = RuntimeEnvironment.getApplication();
        // Uses the manifest's launcher entry, so a launcher pointing elsewhere shows up here; with
        // no launcher entry this throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(launcher.getComponent().getClassName());
        // asSubclass fails unless the launcher activity is MainActivity; setup() takes it through
        // create, start and resume.
        return (MainActivity) Robolectric.buildActivity(activity.asSubclass(MainActivity.class), launcher).setup().get();
    }

    /** Calls a plugin method as the web app does; the answer is the JS that the bridge evaluates next. */
    static String call(MainActivity activity, String callbackId, String method, String options) {
        send(activity, callbackId, method, options);
        return answer(activity);
    }

    /**
     * Sends without waiting. options is put in as raw JSON text, and callbackId and method are not
     * escaped, so they must not contain quotes.
     */
    static void send(MainActivity activity, String callbackId, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"RecordingKeepAlive\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Runs the main looper until the plugin thread's answer has reached the WebView. */
    static String answer(MainActivity activity) {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // An answer that repeats the previous JS exactly counts as no answer.
        String before = webView.getLastEvaluatedJavascript();
        return await(() -> Objects.equals(before, webView.getLastEvaluatedJavascript()) ? null : webView.getLastEvaluatedJavascript());
    }

    /** Runs the main looper, while the plugin thread works, until {@code what} is there. */
    static <T> T await(Supplier<T> what) {
        // 500 rounds with 10 ms sleeps give about 5 s of real time; null if nothing arrives.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null) return value;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return null;
    }
}
