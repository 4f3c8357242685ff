/*
 * Checks the back key on the launched activity through Robolectric's shadows. Each press goes
 * through the OnBackPressedDispatcher, and the test reads the JS the activity sent to the WebView
 * along with its result callback. It answers by calling that callback by hand, as the WebView
 * would, and moves the main looper's clock with idleFor to reach the 300 ms wait.
 */
package com.a0000.meetingscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The back key on the started app. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    private MainActivity activity;
    private ShadowWebView webView;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    private void pressBack() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    private static void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void unansweredQuestionLeavesOnTheTimeout() {
        pressBack();
        assertEquals("(window.__onBackPressed && window.__onBackPressed()) === true", webView.getLastEvaluatedJavascript());
        // 299 ms is one short of the 300 ms timeout, so the activity must still be there; the next
        // 1 ms fires the timeout and it finishes.
        waitMs(299);
        assertFalse(activity.isFinishing());
        waitMs(1);
        assertTrue(activity.isFinishing());
        // From Android 12 the system may only move the task back, so a later back press asks JS again.
        ValueCallback<String> first = webView.getLastEvaluatedJavascriptCallback();
        pressBack();
        assertNotSame(first, webView.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void historyGoesBackAndTheAppStays() {
        webView.setCanGoBack(true);
        pressBack();
        waitMs(300);
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void onlyTrueFromJsKeepsTheApp() {
        pressBack();
        // Only the string "true" keeps the app. The "null" that the JS yields when no handler is
        // set leaves at once, without waiting for the timeout.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        waitMs(300);
        assertFalse(activity.isFinishing());
        pressBack();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lateAndOlderAnswersDoNothing() {
        // While busy, a timeout ends in a toast instead of a finish, so the toast count shows
        // which answers took effect. The older callback, superseded by the second press, adds
        // none; the timeout adds one; the newer answer arriving after its timeout adds none.
        AppBusy.setJsBusy(true);
        pressBack();
        ValueCallback<String> older = webView.getLastEvaluatedJavascriptCallback();
        pressBack();
        ValueCallback<String> newer = webView.getLastEvaluatedJavascriptCallback();
        older.onReceiveValue("false");
        assertEquals(0, ShadowToast.shownToastCount());
        waitMs(300);
        assertEquals(1, ShadowToast.shownToastCount());
        newer.onReceiveValue("false");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void busyAppMovesToTheBackground() {
        AppBusy.setJsBusy(true);
        pressBack();
        waitMs(300);
        assertEquals("已退到后台，录音和整理继续跑", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bridgeNotReadyLeavesAtOnce() {
        // Clearing the private bridge field by reflection makes the press finish the activity at
        // once, without asking JS.
        ReflectionHelpers.setField(activity, "bridge", null);
        pressBack();
        assertTrue(activity.isFinishing());
    }
}
