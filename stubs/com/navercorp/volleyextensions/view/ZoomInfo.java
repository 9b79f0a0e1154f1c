package com.navercorp.volleyextensions.view;

/**
 * Stand-in for the volley-extensions zoom state (the served volley-extensions lacks the zoom
 * classes): the zoom level and pan offset a ZoomableComponent saves and restores.
 */
public class ZoomInfo {
    public final float zoomLevel;
    public final float panX;
    public final float panY;

    public ZoomInfo(float zoomLevel, float panX, float panY) {
        this.zoomLevel = zoomLevel;
        this.panX = panX;
        this.panY = panY;
    }
}
