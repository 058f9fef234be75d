// Stand-in for EasyAndroid's MVPView (com.haoge.easyandroid.mvp), written from this app's calls.
package com.haoge.easyandroid.mvp;

import android.app.Activity;

/**
 * The view side of a presenter. Declared in Java so that Kotlin code can read
 * getHostActivity() as the property hostActivity.
 */
public interface MVPView {

    Activity getHostActivity();

    void showLoadingDialog();

    void hideLoadingDialog();

    void toastMessage(String message);

    void toastMessage(int resId);
}
