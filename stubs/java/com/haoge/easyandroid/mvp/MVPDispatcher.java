// Stand-in for EasyAndroid's MVPDispatcher (com.haoge.easyandroid.mvp), written from this app's calls.
package com.haoge.easyandroid.mvp;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Forwards the host's lifecycle callbacks to every registered presenter. */
public final class MVPDispatcher {

    private final List<MVPPresenter<?>> presenters = new ArrayList<>();

    /** Registers an attached presenter once; repeated adds are ignored. */
    public void addPresenter(MVPPresenter<?> presenter) {
        if (presenter.isViewAttached() && !presenters.contains(presenter)) {
            presenters.add(presenter);
        }
    }

    public void dispatchOnRestoreInstanceState(Bundle savedInstanceState) {
        for (MVPPresenter<?> presenter : presenters) {
            presenter.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void dispatchOnStart() {
        for (MVPPresenter<?> presenter : presenters) {
            presenter.onStart();
        }
    }

    public void dispatchOnResume() {
        for (MVPPresenter<?> presenter : presenters) {
            presenter.onResume();
        }
    }

    public void dispatchOnPause() {
        for (MVPPresenter<?> presenter : presenters) {
            presenter.onPause();
        }
    }

    public void dispatchOnStop() {
        for (MVPPresenter<?> presenter : presenters) {
            presenter.onStop();
        }
    }

    public void dispatchOnActivityResult(int requestCode, int resultCode, Intent data) {
        for (MVPPresenter<?> presenter : presenters) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void dispatchOnSaveInstanceState(Bundle outState) {
        for (MVPPresenter<?> presenter : presenters) {
            presenter.onSaveInstanceState(outState);
        }
    }

    /** Calls onDestroy on each presenter, then detaches and unregisters it. */
    public void dispatchOnDestroy() {
        for (MVPPresenter<?> presenter : presenters) {
            presenter.onDestroy();
            presenter.detach();
        }
        presenters.clear();
    }
}
