// Stand-in for EasyAndroid's EasyAndroid entry point (com.haoge.easyandroid), written from this app's calls.
package com.haoge.easyandroid;

import android.content.Context;

public final class EasyAndroid {

    private static Context context;

    private EasyAndroid() {
    }

    /** Keeps the application context; a later call (a new Application) replaces it. */
    public static void init(Context context) {
        EasyAndroid.context = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        if (context == null) {
            throw new RuntimeException("Please call [EasyAndroid.init(context)] first");
        }
        return context;
    }
}
