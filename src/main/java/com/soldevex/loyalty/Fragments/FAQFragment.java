/*
 * Feedback dialog that first lists FAQ entries related to the user's feedback. newInstance stores
 * the question-to-answer map and the feedback in the arguments. onCreateView inflates the base
 * dialog, filters the map into FAQEntry items and lists them in a RecyclerView placed in the
 * content area. When nothing matches, it becomes a plain send-feedback prompt with the list area
 * hidden.
 */
package com.soldevex.loyalty.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevex.loyalty.Adapters.ListAdapters.FAQAdapter;
import com.soldevex.loyalty.Fragments.dialogs.CliqqDialog;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.utils.RecyclerLinearWrapLayoutManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FAQFragment extends CliqqDialog {

    private List<IDisplayableContent> data;

    /**
     * The title and OK label are set on the instance, not stored in the arguments bundle.
     */
    public static FAQFragment newInstance(HashMap<String, String> FAQ, String feedback) {
        Bundle args = new Bundle();
        args.putSerializable("FAQ", FAQ);
        args.putString("feedback", feedback);
        FAQFragment fragment = new FAQFragment();
        fragment.setArguments(args);
        fragment.setDialogTitle("Related topics");
        fragment.setOKmessage("Send feedback");

        return fragment;
    }

    /**
     * Keeps each map entry whose question or answer shares a keyword with the feedback. HashMap
     * iteration gives no fixed order, and count always equals data.size().
     */
    private void generateFAQ(Bundle args) {
        HashMap<String, String> FAQ = (HashMap<String, String>) args.getSerializable("FAQ");
        data = new ArrayList<>();

        int count = 0;
        String feedback = args.getString("feedback");

        if (FAQ != null) {
            String question;
            String answer;
            Set<String> keySet = FAQ.keySet();
            for (String key: keySet) {
                question = key;
                answer = FAQ.get(key);
                if (isRelated(question, answer, feedback)) {
                    data.add(new FAQEntry(question, answer));
                    ++count;
                }
            }
        }

        // With zero matches the title and message change and the divider, content frame and
        // content title are hidden, so layout must already be inflated.
        if (count > 0) {
            setDialogMessage("We found " + count +" FAQ entries that might be related to your feedback. If these don't solve your problem, send the feedback and we'll get right to it!");
        } else {
            setDialogTitle("Send Feedback");
            setDialogMessage("Thank you for spending time to let us know how we can serve you better. Send your feedback and we'll get back to you soon!");
            layout.findViewById(R.id.divider).setVisibility(View.GONE);
            layout.findViewById(R.id.layout_dialog_content).setVisibility(View.GONE);
            layout.findViewById(R.id.tv_dialog_content_title).setVisibility(View.GONE);
            setCancelMessage();
        }

    }

    private boolean isRelated(String question, String answer, String comment) {
        String[] keywords = getResources().getStringArray(R.array.faq_array);
        question = question.toLowerCase();
        answer = answer.toLowerCase();
        comment = comment.toLowerCase();
        for (String keyword : keywords) {
            if (hasOccurences(question, answer, comment, keyword)) {
                // One matching keyword is enough
                return true;
            }
        }

        return false;
    }

    /**
     * The keyword must occur in the feedback and in the question or the answer; a match in the
     * question alone is not enough.
     */
    private boolean hasOccurences(String question, String answer, String comment, String keyword) {
        return (question.contains(keyword) || answer.contains(keyword)) && comment.contains(keyword);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base dialog view must exist before generateFAQ, which hides parts of it when nothing
        // matches.
        layout = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout content = layout != null ? layout.findViewById(R.id.layout_dialog_content) : null;
        // The list is built in code and attached only if the base layout has a content frame.
        RecyclerView topup_list = new RecyclerView(getActivity());

        // Without arguments, data stays null and the adapter receives null.
        if (getArguments() != null) {
            generateFAQ(getArguments());
        }

        FAQAdapter FAQAdapter = new FAQAdapter(getActivity(), data);
        topup_list.setAdapter(FAQAdapter);

        topup_list.setLayoutManager(new RecyclerLinearWrapLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        if (content != null) {
            content.addView(topup_list);
        }

        return layout;
    }

    /**
     * Adapts one question and answer pair to IDisplayableContent: the question is both title and
     * display name, the answer is the subtitle, and there is no image.
     */
    public class FAQEntry implements IDisplayableContent, Serializable {

        private final String question;
        private final String answer;

        public FAQEntry(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }

        @Override
        public String getDisplayName() {
            return getTitle();
        }

        @Override
        public String getSubtitle() {
            return answer;
        }

        @Override
        public String getTitle() {
            return question;
        }

        @Override
        public String getImageURL() {
            return null;
        }
    }
}
