/*
 * The constructor turns on the Cancel button. Costs and types go straight into one
 * FragmentBreakdownBuilder, and that builder runs once, when the dialog's view exists, to place
 * the breakdown fragment into the content area of CliqqDialog's layout.
 */
package com.soldevex.loyalty.Fragments.dialogs;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soldevex.loyalty.Fragments.factory.FragmentBreakdownBuilder;
import com.soldevex.loyalty.R;

/**
 * Asks the user to confirm a payment: the message, then a breakdown of the costs against the
 * balance of the payment type (a FragmentBreakdown), Cancel and OK. The OK listener goes ahead
 * and closes the dialog.
 */
public class BreakdownDialog extends CliqqDialog {

    /**
     * One builder per dialog, which collects costs and types until build runs in onViewCreated.
     */
    private final FragmentBreakdownBuilder breakdown = FragmentBreakdownBuilder.create();

    public BreakdownDialog() {
        setCancelMessage();
    }

    /** A dialog paying with the given balance type. */
    public static BreakdownDialog create(String paymentType) {
        BreakdownDialog dialog = new BreakdownDialog();
        dialog.setPaymentType(paymentType);
        return dialog;
    }

    public void addCost(String title, String price) {
        breakdown.addCost(title, price);
    }

    public void setFeatureType(String type) {
        breakdown.setFeatureType(type);
    }

    public void setPaymentType(String type) {
        breakdown.setType(type);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Using the child fragment manager ties the breakdown fragment to this dialog's lifetime.
        breakdown.build(R.id.layout_dialog_content, getChildFragmentManager());
    }
}
