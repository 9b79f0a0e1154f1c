/*
 * Joins several ListAdapters into one list: a position is mapped to a piece by subtracting each
 * earlier piece's count in turn, and item, id, view, view-type and section queries are forwarded
 * with the local offset. Observers added through addAdapter pass child changes on to this
 * adapter's own observers. When every piece is empty and a no-items text is set, one placeholder
 * row is counted and drawn. Filtering works on two contact lists given through setDataForFilter
 * and setContactsAdapter, which must be called before filtering; results are written back into
 * those same lists and their two SimpleAdapters are notified.
 */
package com.soldevex.loyalty.Adapters.ListAdapters.contacts;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class MergeAdapter extends BaseAdapter implements SectionIndexer, Filterable {
    /**
     * Order of insertion is display order, and every position walk below depends on it.
     */
    private final ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();
    private SimpleFilter mFilter;
    /**
     * Full copies of the contact lists, taken on the first filtering pass and kept after that,
     * because publishResults clears and refills the live lists.
     */
    private ArrayList<Map<String, String>> mUnfilteredPhoneContactsData;
    private ArrayList<Map<String, String>> mUnfilteredRecentContactsData;
    private ArrayList<Map<String, String>> phoneContactList;
    private ArrayList<Map<String, String>> recentContactList;
    private String noItemsText;
    private SimpleAdapter phoneContactsAdapter;
    private SimpleAdapter recentContactsAdapter;
    /**
     * Only its length is used, as the number of keys read from mFrom per contact.
     */
    private int[] mTo;
    private String[] mFrom;

    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * The cascade observer makes a child's notifyDataSetChanged reach whatever list holds this
     * adapter.
     */
    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(new CascadeDataSetObserver());
    }

    /**
     * Example: piece counts 1, 3, 5 and position 5: 5 is not below 1, leaving 4; 4 is not below 3,
     * leaving 1; 1 is below 5, so the third piece is returned. A position past the end gives null.
     */
    public ListAdapter getAdapter(int position) {
        for(ListAdapter adapter : pieces) {
            int count = adapter.getCount();
            if(position < count) return adapter;
            position -= count;
        }
        return null;
    }

    /**
     * A piece whose getCount throws is counted as zero.
     */
    public int getCount() {
        int total = 0;

        for(ListAdapter adapter : pieces)
            if(adapter != null)
                try {
                    total += adapter.getCount();
                } catch (Exception e) {
                }

        // Counting one row when all pieces are empty lets getView fall through to the placeholder.
        if(total == 0 && noItemsText != null)
            total = 1;

        return(total);
    }

    @Override
    public Filter getFilter() {
        if(mFilter == null)
            mFilter = new SimpleFilter();
        
        return mFilter;
    }

    /**
     * The placeholder row, and any position past the end, gives null.
     */
    public Object getItem(int position) {
        try {
            for(ListAdapter adapter : pieces) {
                int count = adapter.getCount();
                if(position < count) return adapter.getItem(position);
                position -= count;
            }
        } catch (Exception e) {
        }

        return null;
    }

    public long getItemId(int position) {
        for(ListAdapter adapter : pieces) {
            try {
                int count = adapter.getCount();
                if(position < count) return adapter.getItemId(position);
                position -= count;
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Each piece's view types are numbered after those of all earlier pieces, matching the sum in
     * getViewTypeCount. Example: piece A has 1 type and piece B 2; B's type 1 becomes 1 + 1 = 2.
     */
    public int getItemViewType(int position) {
        int type = 0;

        for(ListAdapter adapter : pieces) {
            try {
                int count = adapter.getCount();
                if(position < count) return type + adapter.getItemViewType(position);
                position -= count;
                type += adapter.getViewTypeCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * A global section index is turned into a piece-local one; pieces that are not SectionIndexers
     * add rows but no sections. Example: A has 3 sections and 10 rows, B has 2 sections; section 4
     * becomes 1 in B, giving 10 plus B's position for section 1. Returns 0 when no piece holds the
     * section.
     */
    public int getPositionForSection(int section) {
        int position = 0;
        for(ListAdapter adapter : pieces) {
            try {
                if(adapter instanceof SectionIndexer) {
                    Object[] sections = ((SectionIndexer)adapter).getSections();
                    int numSections = 0;
                    if(sections != null)
                        numSections = sections.length;

                    if(section < numSections)
                        return position + ((SectionIndexer)adapter).getPositionForSection(section);
                    else if(sections != null)
                        section -= numSections;
                }
                position += adapter.getCount();
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * The reverse walk adds the section counts of skipped indexer pieces; a position inside a
     * piece that is not a SectionIndexer gives section 0.
     */
    public int getSectionForPosition(int position) {
        int section = 0;
        for(ListAdapter adapter : pieces) {
            try {
                int count = adapter.getCount();
                if(position < count) {
                    if(adapter instanceof SectionIndexer)
                        return section + ((SectionIndexer)adapter).getSectionForPosition(position);
                    else
                        return 0;
                } else if(adapter instanceof SectionIndexer) {
                    Object[] sections = ((SectionIndexer)adapter).getSections();
                    if(sections != null)
                        section += sections.length;
                }
                position -= count;
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Sections are joined in piece order so their indexes agree with the two methods above; null
     * when no piece has any.
     */
    public Object[] getSections() {
        ArrayList<Object> sections = new ArrayList();
        for(ListAdapter adapter : pieces)
            if(adapter instanceof SectionIndexer) {
                Object[] curSections = ((SectionIndexer)adapter).getSections();
                if(curSections != null)
                    Collections.addAll(sections, curSections);
            }
        if(sections.size() == 0)
            return null;
        else {
            Object[] ret = sections.toArray(new Object[0]);
            return ret;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        for(ListAdapter adapter : pieces) {
            try {
                int count = adapter.getCount();
                if(position < count)
                    return adapter.getView(position, convertView, parent);
                position -= count;
            } catch (Exception e) {
            }
        }
        // Placeholder for the empty list: 16 dp of padding turned into pixels, e.g. density 2
        // gives 32 px on each side.
        if(noItemsText != null) {
            Context context = parent.getContext();
            final float scale = context.getResources().getDisplayMetrics().density;
            int dpAsPixels = (int) (16 * scale);
            RelativeLayout r = new RelativeLayout(context);
            r.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
            TextView textView = new TextView(context);
            textView.setText(noItemsText);
            r.addView(textView);
            return r;
        } else
            return null;
    }

    public int getViewTypeCount() {
        int total = 0;

        for(ListAdapter adapter : pieces)
            total += adapter.getViewTypeCount();
        return(Math.max(total,1)); // at least one view type, even with no pieces
    }

    /**
     * A row whose item is the string "0" is disabled before any piece is asked; otherwise only a
     * SimpleAdapter piece decides, and an exception is logged, sent to Crashlytics and treated as
     * disabled.
     */
    public boolean isEnabled(int position) {
        try {
            if ("0".equals(getItem(position)))
                return false;

            for(ListAdapter adapter : pieces) {
                int count = adapter.getCount();
                if(position < count && adapter instanceof SimpleAdapter)
                    return(adapter.isEnabled(position));
                position -= count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.recordException(e);
        }
        return false;
    }

    /**
     * Returning false makes the list ask isEnabled for each row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * These adapters are the ones notified after filtering; either may be null and is then
     * skipped.
     */
    public void setContactsAdapter(SimpleAdapter phoneContactsAdapter, SimpleAdapter recentContactsAdapter) {
        this.phoneContactsAdapter = phoneContactsAdapter;
        this.recentContactsAdapter = recentContactsAdapter;
    }

    /**
     * The lists passed here are the live data of the contact adapters and are changed in place by
     * publishResults.
     */
    public void setDataForFilter(
            ArrayList<Map<String, String>> phoneContactList,
            ArrayList<Map<String, String>> recentContactList,
            String[] from, int[] to) {
        this.phoneContactList = phoneContactList;
        this.recentContactList = recentContactList;
        mFrom = from;
        mTo = to;
    }

    public void setNoItemsText(String text) {
        this.noItemsText = text;
    }

    // Contacts adapters combined filter class
    public class SimpleFilter extends Filter {
        /**
         * Private, so the single reused instance comes only from getFilter.
         */
        private SimpleFilter() {}

        @Override
        public FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            MergedFilterResults mergedFilterResults = new MergedFilterResults();
            results.values = mergedFilterResults;

            if (mUnfilteredPhoneContactsData == null)
                mUnfilteredPhoneContactsData = new ArrayList<Map<String, String>>(phoneContactList);

            if (mUnfilteredRecentContactsData == null)
                mUnfilteredRecentContactsData = new ArrayList<Map<String, String>>(recentContactList);

            // An empty or null prefix restores the full snapshots.
            if (prefix == null || prefix.length() == 0) {
                mergedFilterResults.setPhoneContacts(mUnfilteredPhoneContactsData);
                mergedFilterResults.setRecentContacts(mUnfilteredRecentContactsData);
            } else {
                // Matching is a case-insensitive prefix test on each mFrom field; a contact is
                // kept if any field matches. Example: prefix "Jo" becomes "jo", so a name "John
                // Smith" matches while "Mary Jones" matches only if another field starts with
                // "jo".
                String prefixString = prefix.toString().toLowerCase();

                final ArrayList<Map<String, String>> unfilteredValues = mUnfilteredPhoneContactsData;
                int count = unfilteredValues.size();

                final ArrayList<Map<String, String>> newValues = new ArrayList<Map<String, String>>(count);

                // Matching the phone contacts
                for (int i = 0; i < count; i++) {
                    final Map<String, String> h = unfilteredValues.get(i);
                    if (h != null) {
                        int len = mTo.length;
                        String str;
                        boolean foundMatch = false;
                        for (int j = 0; j < len; j++) {
                            str =  h.get(mFrom[j]);
                            str = str.toLowerCase();
                            if (str.startsWith(prefixString)) {
                                foundMatch = true;
                                break;
                            }
                        }
                        if (foundMatch) {
                            newValues.add(h);
                        }
                    }
                }

                prefixString = prefix.toString().toLowerCase();

                final ArrayList<Map<String, String>> unfilteredValuesRecent = mUnfilteredRecentContactsData;
                count = unfilteredValuesRecent.size();

                // Same test as for phone contacts, applied to the recent-contacts snapshot.
                final ArrayList<Map<String, String>> newValuesRecent = new ArrayList<Map<String, String>>(count);

                // Matching the recent contacts
                for (int i = 0; i < count; i++) {
                    final Map<String, String> h = unfilteredValuesRecent.get(i);
                    if (h != null) {
                        int len = mTo.length;
                        String str;
                        boolean foundMatch = false;
                        for (int j = 0; j < len; j++) {
                            str =  h.get(mFrom[j]);
                            str = str.toLowerCase();
                            if (str.startsWith(prefixString)) {
                                foundMatch = true;
                                break;
                            }
                        }
                        if (foundMatch) {
                            newValuesRecent.add(h);
                        }
                    }
                }

                mergedFilterResults.setPhoneContacts(newValues);
                mergedFilterResults.setRecentContacts(newValuesRecent);
            }

            return results;
        }

        /**
         * Runs on the UI thread; clearing and refilling the live lists is why the snapshots are
         * needed to undo a filter.
         */
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            try {
                MergedFilterResults mergedFilterResults = (MergedFilterResults) results.values;
                if (phoneContactList != null) {
                    phoneContactList.clear();
                    phoneContactList.addAll(mergedFilterResults.getPhoneContacts());
                }

                if (recentContactList != null) {
                    recentContactList.clear();
                    recentContactList.addAll(mergedFilterResults.getRecentContacts());
                }

                // Notifying the child adapters reaches this adapter through the cascade observers.
                if (phoneContactsAdapter != null)
                    phoneContactsAdapter.notifyDataSetChanged();

                if (recentContactsAdapter != null)
                    recentContactsAdapter.notifyDataSetChanged();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards each child change or invalidation to this adapter's observers.
     */
    public class CascadeDataSetObserver extends DataSetObserver {
        private CascadeDataSetObserver() {}

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    }
}
