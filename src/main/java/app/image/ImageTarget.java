/*
 * Declares the single getter that is the whole contract between ImageLoader and the views it
 * fills.
 */
package app.image;

/**
 * A view that ImageLoader fills. The location is the url it shows now; a result for another url
 * is dropped.
 */
public interface ImageTarget {
    String getLocation();
}
