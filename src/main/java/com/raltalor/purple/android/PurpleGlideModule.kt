/*
 * Sets app-wide defaults that Glide applies to every image request.
 */
package com.raltalor.purple.android

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.raltalor.purple.android.app.purple.DrawableResources

/**
 * This is the GlideModule that is used to configure Glide for this app.
 */
@GlideModule
class PurpleGlideModule : AppGlideModule() {

    /**
     * One placeholder drawable covers loading, failure and null models. RGB_565 uses two bytes per
     * pixel instead of four but drops alpha, and disallowing hardware bitmaps keeps pixels in
     * readable software memory.
     */
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val requestOptions: RequestOptions =
            RequestOptions()
                .error(DrawableResources.image_placeholder)
                .fallback(DrawableResources.image_placeholder)
                .placeholder(DrawableResources.image_placeholder)
                .format(DecodeFormat.PREFER_RGB_565)
                .disallowHardwareConfig()
        builder.setDefaultRequestOptions(requestOptions)
    }
}
