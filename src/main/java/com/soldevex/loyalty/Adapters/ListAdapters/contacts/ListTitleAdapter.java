/*
 * Supplies one bold, all-caps header row for a section of a merged list, shown only while the
 * section adapter it watches has items. getCount asks that adapter on every call, so the header
 * appears or disappears as the section fills or empties.
 */
package com.soldevex.loyalty.Adapters.ListAdapters.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListTitleAdapter extends BaseAdapter {
    private final Context context;
    private final String text;
    private BaseAdapter parentAdapter;

    public ListTitleAdapter(Context context, String text, BaseAdapter parentAdapter) {
        this.context = context;
        this.text = text;

        // With no section adapter the field stays null, so getCount always reports the header.
        if(parentAdapter != null)
            this.parentAdapter = parentAdapter;
    }

    @Override
    public int getCount() {
        // The title is hidden when its section is empty or the section count fails
        try {
            if(parentAdapter != null && parentAdapter.getCount() == 0)
                return 0;
            return 1;
        } catch (Exception e) { }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A new layout and TextView are built on every call and convertView is ignored, so no view
        // is reused.
        LinearLayout layout = new LinearLayout(context);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setAllCaps(true);
        textView.setTypeface(null, Typeface.BOLD);
        // The size is 16 raw pixels, not density-scaled units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);

        layout.addView(textView);
        return layout;
    }
}
