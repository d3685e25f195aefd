// Stand-in for GeckoView (not served by any registry here): the settings a runtime is created with.
package org.mozilla.geckoview;

import android.app.Service;

public final class GeckoRuntimeSettings {
    private boolean useContentProcess;
    private boolean remoteDebugging;
    private boolean consoleOutput;
    private Class<? extends Service> crashHandler;

    public static final class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder useContentProcessHint(boolean use) {
            settings.useContentProcess = use;
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            settings.remoteDebugging = enabled;
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            settings.consoleOutput = enabled;
            return this;
        }

        public Builder crashHandler(Class<? extends Service> handler) {
            settings.crashHandler = handler;
            return this;
        }

        /**
         * The values set are only stored, with no getters and no effect on any runtime;
         * GeckoView's settings expose them, as getRemoteDebuggingEnabled does.
         */
        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
