package com.navercorp.volleyextensions.view;

/**
 * A zoomable view whose zoom state can be saved and restored as a ZoomInfo.
 */
public interface ZoomableComponent extends Zoomable, Restorable<ZoomInfo> {

    /**
     * @return gets the scale level of the component that implements this.
     */
    public float getZoomLevel();
}
