/*
 * Turns a decoded SVG into a PictureDrawable for Glide. It records the SVG once into a Picture and
 * wraps it, and the drawable replays that recording each time it is drawn.
 */
package com.elvitec.universalremote.util;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

public class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {

    @Override
    public Resource<PictureDrawable> transcode(Resource<SVG> toTranscode, Options options) {
        SVG      svg      = toTranscode.get();
        // The request options are not consulted; the size of the recording comes from the SVG
        // itself.
        Picture  picture  = svg.renderToPicture();
        PictureDrawable pictureDrawable = new PictureDrawable(picture);

        return new SimpleResource<>(pictureDrawable);
    }
}
