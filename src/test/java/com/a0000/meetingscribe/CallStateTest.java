/*
 * Drives the call-state methods of the RecordingKeepAlive plugin as the web app would, by setting
 * the shadow AudioManager's mode and reading the JS the bridge evaluates. The before-hook
 * registers a callState listener under callback id "listener", so pushed events can be told apart
 * from method answers by their callbackId.
 */
package com.a0000.meetingscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** getCallState, and watchCallState / stopWatch with callState events, called from JS through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class CallStateTest {
    private final AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch();
        AppHost.send(activity, "listener", "addListener", "{\"eventName\":\"callState\"}");
    }

    /** Lets one poll run with the audio mode given; the JS last evaluated then. */
    private String pollWith(int mode) {
        audio.setMode(mode);
        // Advancing 2000 ms runs the poll that falls due in that span. When the poll pushes
        // nothing, the result is the JS evaluated before, which the tests compare against.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void ringingInCallAndCommunicationAreCalls() {
        // In AudioManager, modes 0 to 3 are normal, ringtone, in-call and in-communication; only
        // mode 0 must report inCall false, and the mode number is echoed back.
        for (int mode = 0; mode <= 3; mode++) {
            audio.setMode(mode);
            assertTrue(AppHost.call(activity, "c" + mode, "getCallState", "{}")
                .contains("\"data\":{\"inCall\":" + (mode != 0) + ",\"mode\":" + mode + "}"));
        }
    }

    @Test
    public void watchReportsACallAfterTwoPollsAndTheHangUpAtOnce() {
        String watching = AppHost.call(activity, "1", "watchCallState", "{}");
        assertTrue(watching.contains("\"data\":{\"watching\":true,\"inCall\":false}"));
        // A single in-call poll pushes nothing, and a normal poll in between resets the count.
        // Only the second in-call poll in a row sends the event to the listener.
        assertEquals(watching, pollWith(2));
        assertEquals(watching, pollWith(0));
        assertEquals(watching, pollWith(2));
        String call = pollWith(2);
        assertTrue(call.contains("\"callbackId\":\"listener\"") && call.contains("\"data\":{\"inCall\":true,\"mode\":2}"));
        assertTrue(AppHost.call(activity, "2", "watchCallState", "{}").contains("\"data\":{\"watching\":true,\"inCall\":true}"));
        // Going back to mode 0 is pushed on the first poll.
        assertTrue(pollWith(0).contains("\"data\":{\"inCall\":false,\"mode\":0}"));
    }

    @Test
    public void stopWatchAndDestructionEndThePolling() {
        AppHost.call(activity, "1", "watchCallState", "{}");
        String stopped = AppHost.call(activity, "2", "stopWatch", "{}");
        assertTrue(stopped.contains("\"data\":{\"watching\":false}"));
        pollWith(2);
        assertEquals(stopped, pollWith(2));
        String watching = AppHost.call(activity, "3", "watchCallState", "{}");
        activity.getBridge().onDestroy();
        pollWith(2);
        assertEquals(watching, pollWith(2));
    }
}
