package com.navercorp.volleyextensions.view;

/**
 * Zoom that keeps the pivot point fixed on screen, unlike Zoomable.zoomTo, which leaves
 * translation alone.
 */
interface Scalable {

    /**
     * Set the zoom level of to the provided value. At the same time adjust
     * translation so that the point [pivotX, pivotY] does not move and stays
     * as one of the corners of the widget.
     *
     * @param zoomLevel zoom level that needs to set.
     * @param pivotX pivot point on x axis.
     * @param pivotY pivot point on y axis.
     */
    public void scaleTo(float zoomLevel, float pivotX, float pivotY);

}
