// Stand-in for EasyAndroid's EasyToast (com.haoge.easyandroid.easy), written from this app's calls.
package com.haoge.easyandroid.easy;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.haoge.easyandroid.EasyAndroid;

/** Short toasts on the application context; calls off the main thread are posted to it. */
public final class EasyToast {

    public static final EasyToast DEFAULT = new EasyToast();

    public void show(int resId) {
        show(EasyAndroid.getApplicationContext().getString(resId));
    }

    /** Null or empty messages are ignored. */
    public void show(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(EasyAndroid.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> show(message));
        }
    }
}
