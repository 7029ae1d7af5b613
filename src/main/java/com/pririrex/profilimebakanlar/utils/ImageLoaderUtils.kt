/*
 * Loads an image from a URL into an ImageView through Glide, with loadImage as the extension
 * shorthand the views call.
 */
package com.pririrex.profilimebakanlar.utils

import android.widget.ImageView
import com.bumptech.glide.Glide

object ImageLoaderUtils {
    fun loadInto(view: ImageView, url: String?) {
        Glide.with(view).load(url).into(view)
    }
}

fun ImageView.loadImage(url: String?) = ImageLoaderUtils.loadInto(this, url)
