/*
 * MainActivity implements this and may return null.
 */
package com.soldevex.loyalty.interfaces;

/** A screen that hands its barcode or QR code fragment the value to draw. */
public interface BarcodeDataHolder {

    String getBarcodeData();
}
