/*
 * Applies a four-value spacing string from JSON to a view, either as layout margins or as padding;
 * the static methods do not use the lazily created shared instance.
 */
package io.evdezo.view;

import android.view.View;
import android.view.ViewGroup;

import io.evdezo.core.json.CoreJSONObject;
import io.evdezo.core.utils.HSLUtils;
import io.evdezo.units.Dimensions;

public final class MarginPaddingHelper {
    public static MarginPaddingHelper instance =  null;

    public MarginPaddingHelper() {
    }

    public static MarginPaddingHelper getInstance() {
        if (instance == null) {
            synchronized (MarginPaddingHelper.class) {
                // Checking again inside the class lock means that racing first callers create only
                // one instance.
                if (instance == null) {
                    instance = new MarginPaddingHelper();
                }
            }
        }
        return instance;
    }

    // "spacing" holds four values in the order top, right, bottom, left
    public static void applyMargin(CoreJSONObject changesBy, View currentView, int top, int bottom) {
        String[] split = changesBy.optString("spacing").split(" ");
        int length = split.length;
        int left = 0;
        int right = 0;
        // Any other count leaves left and right at 0 and keeps the caller's top and bottom values.
        if (length == 4) {
            top = Dimensions.toPixels(split[0]);
            right = Dimensions.toPixels(split[1]);
            bottom = Dimensions.toPixels(split[2]);
            left = Dimensions.toPixels(split[3]);
        }
        // The view's layout params must be MarginLayoutParams, or this cast throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) currentView.getLayoutParams();
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.rightMargin = right;
        layoutParams.bottomMargin = bottom;
        currentView.setLayoutParams(layoutParams);
    }

    public static void applyPadding(View updatingView, CoreJSONObject jsonObject) {
        String startingJSONObject = jsonObject.optString("spacing");
        if (jsonObject.has("spacing")) {
            // Strips every "px" and splits on single spaces, so "4px 8px 4px 8px" gives 4, 8, 4,
            // 8; a part such as "4dp" makes parseInt throw NumberFormatException.
            String[] split = startingJSONObject.replaceAll("px", "").split(" ");

            if (split.length == 4) {
                int top = HSLUtils.dpToPx(Integer.parseInt(split[0]));
                int right = HSLUtils.dpToPx(Integer.parseInt(split[1]));
                int bottom = HSLUtils.dpToPx(Integer.parseInt(split[2]));
                int left = HSLUtils.dpToPx(Integer.parseInt(split[3]));
                // setPadding takes left, top, right, bottom, so the values are reordered from the
                // string's top, right, bottom, left order.
                updatingView.setPadding(left, top, right, bottom);
            }
        }
    }
}
