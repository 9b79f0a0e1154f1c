/*
 * Three paths lead to another app: the hotline opens the dialer, the e-mail line opens a blank
 * mail, and Send runs a chain of fetch, then dialog, then mail. parseFAQ cuts the fetched page
 * into question and answer pairs, and the typed feedback travels with them into FAQFragment, whose
 * OK button sends the mail. open is the one place that starts another app and reports when none
 * can.
 */
package com.soldevex.loyalty.screens.misc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.soldevex.loyalty.Fragments.FAQFragment;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contact Us, hosted by ContactUsActivity: the hotline and e-mail address, and a feedback form.
 * Before feedback is sent, the FAQ page is fetched and FAQFragment lists the entries related to
 * it; its "Send feedback" button hands the text to the user's e-mail app, addressed to customer
 * service.
 */
public class FragmentContactUs extends Fragment {

    /** A question is a heading of the FAQ page, its answer what follows up to the next heading. */
    private static final Pattern FAQ_ENTRY = Pattern.compile(
            "<h[1-6][^>]*>(.*?)</h[1-6]>(.*?)(?=<h[1-6]|$)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Read only when Send is tapped, and set again on each onCreateView.
     */
    private EditText et_feedback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_contact_us, container, false);
        et_feedback = layout.findViewById(R.id.et_feedback);

        ((TextView) layout.findViewById(R.id.tv_hotline)).setText(R.string.contact_us_hotline);
        ((TextView) layout.findViewById(R.id.tv_email)).setText(R.string.contact_us_email);
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        layout.findViewById(R.id.tv_hotline).setOnClickListener(v ->
                open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.contact_us_hotline)))));
        // The e-mail line skips the FAQ step and opens a mail with an empty body.
        layout.findViewById(R.id.tv_email).setOnClickListener(v -> sendFeedback(""));
        layout.findViewById(R.id.btn_send).setOnClickListener(v -> showRelatedTopics());
        return layout;
    }

    private void showRelatedTopics() {
        // Trimmed first, so text of only spaces counts as empty.
        final String feedback = et_feedback.getText().toString().trim();
        if (feedback.isEmpty()) {
            DialogUtils.displayDialog(getActivity(), "Send Feedback", "Please tell us your concern first.");
            return;
        }
        // Without the FAQ page (no connection) the dialog still opens, as a plain send prompt.
        CliqqAPI.getInstance(requireContext().getApplicationContext()).getFAQ(
                page -> showFAQ(parseFAQ(page), feedback),
                error -> showFAQ(new HashMap<>(), feedback));
    }

    private void showFAQ(HashMap<String, String> faq, String feedback) {
        // The FAQ answer can arrive after the fragment was removed or its activity began
        // finishing, and no dialog is shown then.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        FAQFragment dialog = FAQFragment.newInstance(faq, feedback);
        dialog.setOkListener(v -> {
            // The dialog closes before the mail app starts; allowing state loss avoids an
            // exception if the state was already saved.
            dialog.dismissAllowingStateLoss();
            sendFeedback(feedback);
        });
        dialog.show(getParentFragmentManager(), "FAQ");
    }

    /** Question (plain text) to answer (as HTML) for each entry of the FAQ page. */
    static HashMap<String, String> parseFAQ(String page) {
        HashMap<String, String> faq = new HashMap<>();
        if (page == null) {
            return faq;
        }
        Matcher matcher = FAQ_ENTRY.matcher(page);
        while (matcher.find()) {
            String question = StringUtils.fromHtml(matcher.group(1)).toString().trim();
            String answer = matcher.group(2).trim();
            // A heading whose text is empty once the tags are stripped, or one followed at once by
            // another heading, is dropped.
            if (!question.isEmpty() && !answer.isEmpty()) {
                faq.put(question, answer);
            }
        }
        return faq;
    }

    private void sendFeedback(String feedback) {
        // ACTION_SENDTO with a mailto URI reaches only e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_us_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_subject));
        intent.putExtra(Intent.EXTRA_TEXT, feedback);
        open(intent);
    }

    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DialogUtils.displayDialog(getActivity(), "Contact Us", "No app on this phone can do this.");
        }
    }
}
