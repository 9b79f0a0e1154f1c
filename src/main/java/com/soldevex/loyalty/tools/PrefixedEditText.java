/*
 * Reserves room on the left for a prefix by widening the left padding, then paints the prefix into
 * that room on each draw. Until setPrefix runs the prefix is empty and nothing is drawn.
 */
package com.soldevex.loyalty.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that shows a fixed prefix (the "+63" of the mobile number) before its text. The
 * prefix is drawn, not typed: getText() holds only what the user entered.
 */
public class PrefixedEditText extends AppCompatEditText {

    private String prefix = "";
    /**
     * -1 until the first setPrefix; after that, the original left padding, where the prefix is
     * drawn.
     */
    private int textStart = -1;

    public PrefixedEditText(Context context) {
        super(context);
    }

    public PrefixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefixedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
        // Captured only once, so calling setPrefix again replaces the added width instead of
        // adding to it.
        if (textStart < 0) textStart = getPaddingLeft();
        // Measured with a trailing space so the typed text starts a gap after the prefix.
        int prefixWidth = (int) getPaint().measureText(this.prefix + " ");
        setPadding(textStart + prefixWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!prefix.isEmpty()) {
            // getLineBounds returns the first line's baseline, so the prefix lines up with the
            // typed text; adding getScrollX cancels the canvas's scroll so the prefix stays put
            // while long text scrolls sideways.
            canvas.drawText(prefix, textStart + getScrollX(), getLineBounds(0, null), getPaint());
        }
    }
}
