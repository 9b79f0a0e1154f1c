/*
 * Shows balances as rows of R.layout.row_estamp. It overrides the base binding so that only
 * Balance items are drawn and brand-point balances get a suffixed title. Taps do nothing.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.content.Context;

import androidx.annotation.NonNull;

import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;

import java.util.List;

public class BalanceAdapter extends AbstractListAdapter {

    public BalanceAdapter(Context context, List<IDisplayableContent> data) {
        super(context, data);
    }

    @Override
    public void onBindViewHolder(@NonNull AbstractListAdapter.ListViewHolder holder, int position) {
        // Also checks position against the list size. Items that are not a Balance leave the row
        // as it was bound before.
        if (data != null && data.size() > position) {
            IDisplayableContent displayable = data.get(position);
            if (displayable instanceof Balance) {
                Balance balance = (Balance) displayable;
                String title = "";
                // brand_points balances get " e-Stamps" appended, so a title "Gold" shows as "Gold
                // e-Stamps"; other base types keep the plain title.
                if (balance.getBaseType() == Balance.BaseType.brand_points) {
                    title += " e-Stamps";
                }
                holder.setTitle(balance.getTitle() + title);
                holder.setSubtitle(balance.getSubtitle());
                try {
                    // Uses the brand-stamp icon instead of R.drawable.missing as both placeholder
                    // and error image.
                    holder.setImage(balance.getImageURL(), R.drawable.ic_notif_brandstamp);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.row_estamp;
    }

    @Override
    public void onClick(AbstractListAdapter.ListViewHolder viewHolder, IDisplayableContent displayable) {
        // do nothing
    }
}
