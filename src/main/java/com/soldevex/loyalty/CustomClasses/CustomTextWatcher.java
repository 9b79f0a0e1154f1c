/*
 * Reacts when text length reaches exactly ten characters, in one of two modes chosen by the
 * constructor used. Built with an activity and a prefixed field, it hides the keyboard once that
 * field holds ten characters. Built with a dialog, it enables the dialog's positive button only
 * while the edited text has ten characters.
 */
package com.soldevex.loyalty.CustomClasses;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;

import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.PrefixedEditText;

public class CustomTextWatcher implements TextWatcher {

    private PrefixedEditText textView;
    private AlertDialog dialog;
    private Activity activity;


    public CustomTextWatcher(Activity activity, PrefixedEditText textView) {
        this.activity = activity;
        this.textView = textView;
    }

    public CustomTextWatcher(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        if (textView != null) {
            // Checks the field's own text rather than s, and does nothing at any length other than
            // ten.
            if(textView.getText().length() == 10) {
                KeyboardUtils.hideKeyboard(activity);
            }
        }else{
            if(dialog != null) {
                if (s.length() == 10) {
                    // AlertDialog creates its buttons only when shown, so this needs the dialog to
                    // be showing before edits arrive.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        }
    }
}
