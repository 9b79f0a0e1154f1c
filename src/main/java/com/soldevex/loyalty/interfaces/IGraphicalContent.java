/*
 * One getter that gives the picture's location as a string.
 */
package com.soldevex.loyalty.interfaces;

/** Content that has a picture. */
public interface IGraphicalContent {

    String getImageURL();
}
