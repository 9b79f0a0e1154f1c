/*
 * Lists cards showing only each item's title in the row_erccard layout. Tapping a row does
 * nothing.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.content.Context;

import androidx.annotation.NonNull;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;

import java.util.List;

public class ErcCardAdapter extends AbstractListAdapter {

    public ErcCardAdapter(Context context, List<IDisplayableContent> items) {
        super(context, items);
    }

    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
        // Positions past the end of the list, or a null list, leave the row unbound instead of
        // throwing.
        if (data != null && data.size() > position) {
            IDisplayableContent content = data.get(position);
            holder.setTitle(content.getTitle());
        }
    }

    @Override
    public int getLayout() {
        return R.layout.row_erccard;
    }

    @Override
    public void onClick(ListViewHolder holder, IDisplayableContent displayableContent) {

    }
}
