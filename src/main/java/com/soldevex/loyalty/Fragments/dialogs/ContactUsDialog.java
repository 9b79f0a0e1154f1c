/*
 * Inflates the contact-us layout and wires its single button to start ContactUsActivity from the
 * host activity. Nothing else is set up, so the fragment behaves the same whether it is embedded
 * in a layout or shown as a dialog.
 */
package com.soldevex.loyalty.Fragments.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.misc.ContactUsActivity;

/**
 * A "need help?" block whose button opens the Contact Us screen; shown inside a screen's layout
 * or as a dialog.
 */
public class ContactUsDialog extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_contact_us, container, false);
        layout.findViewById(R.id.btn_contactUs).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), ContactUsActivity.class)));
        return layout;
    }
}
