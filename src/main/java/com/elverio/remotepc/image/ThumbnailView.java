/*
 * An ImageView that is its own ImageLoader target. loadImage stores the URL that the loader reads
 * back through getLocation, and it keeps the returned request so the next call can cancel it.
 */
package com.elverio.remotepc.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.image.ImageLoader;
import app.image.ImageRequest;
import app.image.ImageTarget;

/**
 * The image of every list row, song menu and the now-playing bar. A reused row cancels the load
 * it started before, so a late result never lands in the wrong row.
 */
public class ThumbnailView extends ImageView implements ImageTarget {
    private String location;
    private ImageRequest request;

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getLocation() {
        return location;
    }

    public void loadImage(String url, boolean inMemory, boolean onDisk) {
        // Cancels while request and location still describe the old load. On the first call both
        // fields are still null.
        ImageLoader.cancel(request, location);
        location = url;
        // load receives only this view and no URL, so location must already hold the new one.
        request = ImageLoader.load(this, inMemory, onDisk);
    }
}
