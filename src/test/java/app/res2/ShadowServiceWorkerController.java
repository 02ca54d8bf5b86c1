/*
 * A Robolectric shadow that makes ServiceWorkerController.getInstance hand back one shared
 * in-memory controller, so code under test can set service worker settings and install a client.
 * Tests then read the stored client and settings back through INSTANCE.
 */
package app.res2;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider: this stands in for the process's service worker controller,
 * keeping the settings and client it is given.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * One controller for the whole process. A test reading client sees whatever the latest
     * setServiceWorkerClient call stored.
     */
    public static final Controller INSTANCE = new Controller();

    /**
     * Replaces the framework's static factory, and every call returns the same INSTANCE.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    public static class Controller extends ServiceWorkerController {
        /**
         * Public so tests can inspect the last client installed. It stays null until
         * setServiceWorkerClient is called.
         */
        public ServiceWorkerClient client;
        /**
         * Created once per controller, so changes made through getServiceWorkerWebSettings stay
         * visible on later calls.
         */
        private final ServiceWorkerWebSettings settings = new Settings();

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    /**
     * Each setter stores its value unchecked and the matching getter returns it.
     */
    static class Settings extends ServiceWorkerWebSettings {
        private int cacheMode;
        /**
         * Defaults are content and file access allowed, network loads not blocked, and cache mode
         * 0.
         */
        private boolean contentAccess = true, fileAccess = true, blockNetworkLoads;

        public void setCacheMode(int mode) { cacheMode = mode; }
        public int getCacheMode() { return cacheMode; }
        public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        public boolean getAllowContentAccess() { return contentAccess; }
        public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        public boolean getAllowFileAccess() { return fileAccess; }
        public void setBlockNetworkLoads(boolean flag) { blockNetworkLoads = flag; }
        public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
