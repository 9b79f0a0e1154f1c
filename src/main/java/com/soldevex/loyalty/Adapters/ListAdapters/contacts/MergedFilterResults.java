/*
 * Holds the phone and recent contact lists from one filtering pass, carried in
 * FilterResults.values from performFiltering to publishResults. Each setter stores the list
 * reference as given and recounts the combined size.
 */
package com.soldevex.loyalty.Adapters.ListAdapters.contacts;

import java.util.ArrayList;
import java.util.Map;

class MergedFilterResults {
    private ArrayList<Map<String, String>> phoneContacts;
    private ArrayList<Map<String, String>> recentContacts;
    /**
     * Sum of both list sizes, with a null list counted as zero.
     */
    private int count;
    public Object values;

    public MergedFilterResults() {}

    private void updateCount() {
        count = 0;
        if (phoneContacts != null)
            count += phoneContacts.size();
        if (recentContacts != null)
            count += recentContacts.size();
    }

    public ArrayList<Map<String, String>> getPhoneContacts() {
        return phoneContacts;
    }

    public ArrayList<Map<String, String>> getRecentContacts() {
        return recentContacts;
    }

    public void setPhoneContacts(ArrayList<Map<String, String>> contacts) {
        phoneContacts = contacts;
        updateCount();
    }

    public void setRecentContacts(ArrayList<Map<String, String>> contacts) {
        recentContacts = contacts;
        updateCount();
    }
}
