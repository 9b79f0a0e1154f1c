/*
 * Watches for Back before the input method sees it and clears the field's focus when the key is
 * released.
 */
package com.soldevex.loyalty.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An amount field that gives up its focus when the keyboard is closed with Back, so the screens'
 * focus-loss listeners (which report the entered amount) run then too.
 */
public class SBEditText extends AppCompatEditText {

    public SBEditText(Context context) {
        super(context);
    }

    public SBEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SBEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release counts, so one press clears focus once; onKeyPreIme sees the key while
        // the keyboard is still up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
        }
        // The base method's result is returned, so this override consumes nothing and Back goes on
        // as usual.
        return super.onKeyPreIme(keyCode, event);
    }
}
