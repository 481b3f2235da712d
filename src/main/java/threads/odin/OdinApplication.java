/*
 * Supplies WorkManager with a default configuration, which WorkManager.getInstance uses to
 * initialise itself on demand when the workers enqueue work.
 */
package threads.odin;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Lets WorkManager initialise itself on first use (this build merges no library manifests, so
 * WorkManager's own start-up provider is not declared).
 */
public class OdinApplication extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
