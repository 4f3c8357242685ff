/*
 * Checks that launching through the manifest's launcher intent brings up the Capacitor bridge with
 * the RecordingKeepAlive plugin. It also checks that the local start page is loaded and that the
 * androidBridge JavaScript interface is added, the one the other tests post their messages
 * through.
 */
package com.a0000.meetingscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: the launcher starts MainActivity and the Capacitor bridge comes up with the plugin. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheBridgeWithThePlugin() throws Exception {
        MainActivity activity = AppHost.launch();
        Bridge bridge = activity.getBridge();
        ShadowWebView webView = shadowOf(bridge.getWebView());
        assertNotNull(bridge.getPlugin("RecordingKeepAlive"));
        assertEquals("https://localhost", webView.getLastLoadedUrl());
        assertNotNull(webView.getJavascriptInterface("androidBridge"));
        // The printed line only reports what was found; the assertions above decide the result.
        System.out.println("Started " + activity.getLocalClassName() + " (" + activity.getTitle() + "): plugin "
            + bridge.getPlugin("RecordingKeepAlive").getId() + " registered, " + webView.getLastLoadedUrl()
            + " loaded, androidBridge added");
    }
}
