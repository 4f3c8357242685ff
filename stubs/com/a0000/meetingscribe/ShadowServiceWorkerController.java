package com.a0000.meetingscribe;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device WebView's service-worker controller, which Robolectric lacks: one
 * controller that keeps the client the bridge sets.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Gives null, unlike the real controller, which returns its settings.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
