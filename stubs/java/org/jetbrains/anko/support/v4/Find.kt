// Stand-in for Anko's support Fragment find extension (org.jetbrains.anko.support.v4, anko-support-v4-commons), written from this app's calls.
package org.jetbrains.anko.support.v4

import android.support.v4.app.Fragment
import android.view.View

/** The view with [id] in this fragment's view, cast to [T]; throws if the view or the id is absent. */
inline fun <reified T : View> Fragment.find(id: Int): T = view?.findViewById<View>(id) as T
