// Stand-in for EasyAndroid's MVPPresenter (com.haoge.easyandroid.mvp), written from this app's calls.
package com.haoge.easyandroid.mvp;

import android.content.Intent;
import android.os.Bundle;

/**
 * Presenter bound to its view from construction until {@link MVPDispatcher#dispatchOnDestroy()}
 * detaches it. The lifecycle hooks are called by {@link MVPDispatcher} and do nothing by default.
 */
public class MVPPresenter<V extends MVPView> {

    private V view;

    public MVPPresenter(V view) {
        this.view = view;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    public void detach() {
        view = null;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
