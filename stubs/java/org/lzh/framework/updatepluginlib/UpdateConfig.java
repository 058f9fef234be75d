// Stand-in for UpdatePlugin's UpdateConfig (org.lzh.framework.updatepluginlib), written from this app's calls.
package org.lzh.framework.updatepluginlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import org.lzh.framework.updatepluginlib.base.UpdateParser;

import java.lang.ref.WeakReference;

/**
 * Global settings for every {@link UpdateBuilder}: the check URL, the parser for its response,
 * and the application, whose resumed activity hosts the "new version" dialog.
 */
public final class UpdateConfig {

    private static final UpdateConfig CONFIG = new UpdateConfig();

    private Context context;
    private String url;
    private UpdateParser updateParser;
    private WeakReference<Activity> resumed = new WeakReference<>(null);

    private UpdateConfig() {
    }

    public static UpdateConfig getConfig() {
        return CONFIG;
    }

    /** Keeps the application context and starts tracking its resumed activity. */
    public UpdateConfig init(Context context) {
        this.context = context.getApplicationContext();
        ((Application) this.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumed = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumed.get() == activity) {
                    resumed = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return this;
    }

    public UpdateConfig setUrl(String url) {
        this.url = url;
        return this;
    }

    public UpdateConfig setUpdateParser(UpdateParser updateParser) {
        this.updateParser = updateParser;
        return this;
    }

    public Context getContext() {
        return context;
    }

    String getUrl() {
        return url;
    }

    UpdateParser getUpdateParser() {
        return updateParser;
    }

    Activity getResumedActivity() {
        return resumed.get();
    }
}
