/*
 * Immutable pair of a zoom level and the URL of the image to use from that zoom on.
 */
package floormap;

/**
 * An image of the map for zooms beyond zoom (1 = the fitted base image).
 */
public class ZoomStep {

    public final float zoom;
    public final String imageUrl;

    public ZoomStep(float zoom, String imageUrl) {
        this.zoom = zoom;
        this.imageUrl = imageUrl;
    }
}
