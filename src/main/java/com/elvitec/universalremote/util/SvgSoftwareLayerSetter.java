/*
 * Glide request listener for SVG picture drawables. When a drawable is ready it switches the
 * target ImageView to a software layer, and if loading fails it removes the layer again. Both
 * callbacks return false, so Glide still hands the drawable or the error placeholder to the target
 * itself.
 */
package com.elvitec.universalremote.util;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

public class SvgSoftwareLayerSetter implements RequestListener<PictureDrawable> {

    @Override
    public boolean onLoadFailed(
        GlideException e,
        Object model,
        Target<PictureDrawable> target,
        boolean isFirstResource
    ) {
        // The cast assumes the request loads into an ImageView; any other kind of target throws
        // ClassCastException here.
        ImageView view = ((ImageViewTarget<?>) target).getView();

        view.setLayerType(View.LAYER_TYPE_NONE, null);

        return false;
    }

    @Override
    public boolean onResourceReady(
        PictureDrawable resource,
        Object model,
        Target<PictureDrawable> target,
        DataSource dataSource,
        boolean isFirstResource
    ) {
        ImageView view = ((ImageViewTarget<?>) target).getView();

        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        return false;
    }
}
