// Stand-in for Anko's find extension (org.jetbrains.anko, anko-commons), written from this app's calls.
package org.jetbrains.anko

import android.app.Activity
import android.view.View

/** The view with [id] in this activity's content, cast to [T]; throws if it is absent. */
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T
