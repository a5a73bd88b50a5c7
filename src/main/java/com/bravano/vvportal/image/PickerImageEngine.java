/*
 * Adapts the picture picker's image engine to plain ImageView loading: each of its entry points
 * reduces to parsing the string as a Uri and calling setImageURI. This covers both file paths and
 * content addresses, with no caching or resizing. One shared INSTANCE is enough because the engine
 * keeps no state.
 */
package com.bravano.vvportal.image;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * Shows the picker's local pictures by their path or content address.
 */
public final class PickerImageEngine implements ImageEngine {
    public static final PickerImageEngine INSTANCE = new PickerImageEngine();

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        imageView.setImageURI(Uri.parse(url));
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        // The long-image view and the completion callback go unused; the picture is set on
        // imageView like any other.
        loadImage(context, url, imageView);
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        loadImage(context, url, imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        loadImage(context, url, imageView);
    }
}
