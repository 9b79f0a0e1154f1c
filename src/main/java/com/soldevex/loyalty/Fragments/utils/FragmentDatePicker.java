/*
 * Reads and writes the host activity's et_birthDate view directly. When that view is absent, the
 * picker opens on today's date and the chosen date is dropped. The date passes through DateUtils
 * in both directions, so what is written back uses the same format that is read.
 */
package com.soldevex.loyalty.Fragments.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * The birthday picker of the profile screens: opens on the date already in the host's
 * et_birthDate (else today), allows no future date, and writes the chosen date back there in the
 * form DateUtils.birthdayToDate reads.
 */
public class FragmentDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        EditText birthDate = requireActivity().findViewById(R.id.et_birthDate);
        // When birthdayToDate returns null, the calendar keeps today's date.
        Date current = birthDate == null ? null : DateUtils.birthdayToDate(birthDate.getText().toString());
        if (current != null) calendar.setTime(current);
        // Both Calendar and DatePickerDialog count months from zero, so the month passes through
        // unchanged.
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Setting the max date to now makes today the latest date that can be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // getActivity is checked because the callback may arrive after the fragment is detached.
        EditText birthDate = getActivity() == null ? null : getActivity().findViewById(R.id.et_birthDate);
        if (birthDate != null) {
            Calendar calendar = Calendar.getInstance();
            // clear drops the time of day, so the stored value is midnight of the chosen day; for
            // example, 1990, 0, 15 becomes 15 January 1990 00:00.
            calendar.clear();
            calendar.set(year, month, day);
            birthDate.setText(DateUtils.birthdayToString(calendar.getTime()));
        }
    }
}
