/*
 * Forwards each of Glide's bitmap target events to ImageWatcher's LoadCallback one to one, and
 * drops every event when the callback is null. As a SimpleTarget, it asks Glide for the image at
 * its original size.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.others

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import ch.ielse.view.imagewatcher.ImageWatcher
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Hands a Glide bitmap load over to ImageWatcher's load callback.
 */
class GlideSimpleTarget(private val loadCallback: ImageWatcher.LoadCallback?) : SimpleTarget<Bitmap>() {

    /**
     * The transition is ignored, and the bitmap is handed over unchanged.
     */
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        loadCallback?.onResourceReady(resource)
    }

    override fun onLoadStarted(placeholder: Drawable?) {
        loadCallback?.onLoadStarted(placeholder)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        loadCallback?.onLoadFailed(errorDrawable)
    }
}
