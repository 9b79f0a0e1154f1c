package com.navercorp.volleyextensions.view;

/**
 * Interface that provides a few methods to react to
 * zooming and panning interactions.
 */
public interface Zoomable {

    /**
     * Set the zoom level of to the provided value. This method
     * does NOT change translation.
     *
     * @param factor zoom factor
     * @param focusX focus point -} used for zoom direction
     * @param focusY focus point -} used for zoom direction
     */
    public void zoomTo(float factor, float focusX, float focusY);

    /**
     * Translate the content at the provided pan offset
     * to the provided location.
     *
     * @param dx new x position
     * @param dy new y position
     */
    public void panTo(float dx, float dy);

}
