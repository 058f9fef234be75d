/*
 * Gives NineGridView one ImageView per url, each loaded by Glide with the options and crossfade
 * transition the caller passes in. The count is the size of the url list, and NineGridView itself
 * caps it at nine.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.adapter

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.ralrotix.propertymanagement.ui.neighborhood.widgets.NineGridView

/**
 * Loads each url of a NineGridView with Glide, using the given options and transition.
 */
class NineImageAdapter(
    private val context: Context,
    private val options: RequestOptions,
    private val transition: DrawableTransitionOptions,
    private val urls: List<String>
) : NineGridView.ImageAdapter {

    override fun getCount(): Int = urls.size

    override fun getView(position: Int, convertView: ImageView?): ImageView {
        // A cell handed back by NineGridView is reused as it is; only a newly created ImageView
        // gets CENTER_CROP. Glide's into() replaces any load still pending on that view.
        val imageView = convertView ?: ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        Glide.with(context).load(urls[position]).apply(options).transition(transition).into(imageView)
        return imageView
    }
}
