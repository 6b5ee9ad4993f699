package com.elvitec.universalremote.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type that GlideRequests keeps as its defaults. Glide's compiler writes this class
 * beside an annotated module; the app's module is registered without it (see SvgModule).
 */
public class GlideOptions extends RequestOptions {
}
