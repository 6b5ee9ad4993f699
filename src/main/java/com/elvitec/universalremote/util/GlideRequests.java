/*
 * Subclass of Glide's RequestManager that makes every builder it hands out a GlideRequest and
 * stores its default options as GlideOptions. The as method is the one place where builders are
 * created. The superclass's asBitmap, asDrawable, asGif, asFile, load and download methods all
 * build through it, which is why the casts in their overrides succeed. Options that reach
 * setRequestOptions are converted to GlideOptions before they are stored.
 */
package com.elvitec.universalremote.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
  public GlideRequests(Glide glide,
                         Lifecycle lifecycle,
                         RequestManagerTreeNode treeNode,
                         Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every builder this manager creates starts here, bound to the shared glide instance and to
     * this manager's context.
     */
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
      return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * Merges the options into this manager's defaults, and requests built afterwards start from
     * the merged defaults.
     */
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(RequestOptions requestOptions) {
      return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }


    /**
     * Replaces the defaults outright instead of merging into them.
     */
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(RequestOptions requestOptions) {
      return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
      return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    /**
     * The as method chosen fixes the type the request decodes to: Bitmap, GifDrawable or Drawable.
     */
    @Override
    public GlideRequest<Bitmap> asBitmap() {
      return (GlideRequest) super.asBitmap();
    }

    @Override
    public GlideRequest<GifDrawable> asGif() {
      return (GlideRequest) super.asGif();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
      return (GlideRequest) super.asDrawable();
    }

    /**
     * These load shortcuts all build Drawable requests; call asBitmap, asGif or as first to get a
     * different result type.
     */
    @Override
    public GlideRequest<Drawable> load(Bitmap bitmap) {
      return (GlideRequest) super.load(bitmap);
    }

    @Override
    public GlideRequest<Drawable> load(Drawable drawable) {
      return (GlideRequest) super.load(drawable);
    }

    @Override
    public GlideRequest<Drawable> load(String string) {
      return (GlideRequest) super.load(string);
    }

    @Override
    public GlideRequest<Drawable> load(Uri uri) {
      return (GlideRequest) super.load(uri);
    }

    @Override
    public GlideRequest<Drawable> load(File file) {
      return (GlideRequest) super.load(file);
    }

    @Override
    public GlideRequest<Drawable> load(Integer resourceId) {
      return (GlideRequest) super.load(resourceId);
    }

    @Override
    @Deprecated
    public GlideRequest<Drawable> load(URL url) {
      return (GlideRequest) super.load(url);
    }

    @Override
    public GlideRequest<Drawable> load(byte[] model) {
      return (GlideRequest) super.load(model);
    }

    @Override
    public GlideRequest<Drawable> load(Object model) {
      return (GlideRequest) super.load(model);
    }

    /**
     * All three return File requests; download sets the model at once, while downloadOnly and
     * asFile still need a load call.
     */
    @Override
    public GlideRequest<File> downloadOnly() {
      return (GlideRequest) super.downloadOnly();
    }

    @Override
    public GlideRequest<File> download(Object model) {
      return (GlideRequest) super.download(model);
    }

    @Override
    public GlideRequest<File> asFile() {
      return (GlideRequest) super.asFile();
    }

    /**
     * Options that are already GlideOptions are stored unchanged. Any other RequestOptions has its
     * settings applied to a new GlideOptions first, so the stored defaults always have that type.
     */
    @Override
    protected void setRequestOptions(RequestOptions toSet) {
      if (toSet instanceof GlideOptions) {
        super.setRequestOptions( toSet);
      } else {
        super.setRequestOptions(new GlideOptions().apply(toSet));
      }
    }
}
