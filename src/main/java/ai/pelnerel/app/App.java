/*
 * Restores the saved routing config from preferences when the app process starts, then starts a
 * remote refresh with no callback.
 */
package ai.pelnerel.app;

import android.app.Application;

public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.initFromPrefs(this);
        AppConfig.refreshRemoteConfigAsync(this, null);
    }
}
