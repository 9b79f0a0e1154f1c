/*
 * Lists FAQ entries using the row_faq layout. Binding comes from AbstractListAdapter, and a tap
 * opens FaqsDetailsActivity carrying the entry's title and subtitle as intent extras.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.content.Context;
import android.content.Intent;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.misc.FaqsDetailsActivity;

import java.util.List;

public class FAQAdapter extends AbstractListAdapter {

    public FAQAdapter(Context context, List<IDisplayableContent> items) {
        super(context, items);
    }

    @Override
    public void onClick(ListViewHolder holder, IDisplayableContent displayableContent) {
        // Only the title and subtitle strings are passed, under the keys "title" and "subtitle",
        // so the details screen can only show those two values.
        Intent intent = new Intent(getContext(), FaqsDetailsActivity.class);
        intent.putExtra("title", displayableContent.getTitle());
        intent.putExtra("subtitle", displayableContent.getSubtitle());
        getContext().startActivity(intent);
    }

    @Override
    public int getLayout() {
        return R.layout.row_faq;
    }
}
