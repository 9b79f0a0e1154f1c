/*
 * Binds a list of payment transactions into history rows of a RecyclerView, using
 * HistoryItemAdapter.HistoryItemViewHolder holders and passing the click listener into each holder
 * when it is created. Entries without a pay id act as section headers. A header's row layout is
 * always hidden, and its status shows as a separator only when the next entry is a real
 * transaction. Real entries fill the title, the subtitle, an image loaded through the shared image
 * loader, and a relative time.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.ocpsoft.prettytime.PrettyTime;

public class PaymentTransactionItemAdapter extends RecyclerView.Adapter<HistoryItemAdapter.HistoryItemViewHolder> {

    /**
     * Copied into each holder in onCreateViewHolder, so a later call to setClickListener only
     * reaches holders created after it.
     */
    private HistoryItemAdapter.HistoryItemViewHolder.ClickListener clickListener;
    private final ArrayList<PaymentTransactions> data;
    private final LayoutInflater inflater;
    private final int layoutId;

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setClickListener(HistoryItemAdapter.HistoryItemViewHolder.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public PaymentTransactionItemAdapter(Context context, ArrayList<PaymentTransactions> data, int layout){
        this.data = data;
        layoutId = layout;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryItemAdapter.HistoryItemViewHolder holder, int position) {
        // Example: for [header Pending, tx, header Done, header Old], Pending shows its separator
        // because a transaction follows. Done is hidden because another header follows, and Old is
        // hidden because it is last.
        PaymentTransactions d = data.get(position);
        Boolean noEntries = false;
        if (position+1 < data.size()) {
            PaymentTransactions e = data.get(position + 1);
            if (e.getPayId() == null) noEntries = true;
        } else if (d.getPayId()==null) noEntries = true;
        if (d.getPayId()==null) {
            if (!noEntries){
                holder.tv_separator.setVisibility(View.VISIBLE);
                holder.tv_separator.setText(d.getStatus());
            }else holder.tv_separator.setVisibility(View.GONE);
            holder.row_layout.setVisibility(View.GONE);

        }else {
            holder.tv_separator.setVisibility(View.GONE);
            holder.row_layout.setVisibility(View.VISIBLE);
            holder.tv_title.setText(d.getTitle());
            holder.tv_subtext.setText(d.getSubtitle());
            // The cast requires the layout's iv_image view to be a NetworkImageView.
            NetworkImageView ni_img = (NetworkImageView) holder.iv_img;
            // A null getImageUrl clears the image, and a value without http gets a fixed storage
            // base put in front of it. Any other value keeps the URL from getImageURL.
            String url = d.getImageURL();
            if (d.getImageUrl() ==null) url = null;
            else if (d.getImageUrl() !=null&&!d.getImageUrl().contains("http")) url = "http://storage.googleapis.com/cdn.store.example/cliqq/"+d.getImageUrl();

            ni_img.setImageUrl(url,ImageCacheManager.getImageLoader());
            ni_img.setDefaultImageResId(R.drawable.missing);
            ni_img.setErrorImageResId(R.drawable.missing);

            // The creation date goes through DateUtils to a string and back to a Date, and then
            // PrettyTime turns it into relative English text such as 3 hours ago.
            PrettyTime prettyTime = new PrettyTime(Locale.ENGLISH);
            String s = DateUtils.dateToString(d.getDateCreated());
            Date d1 = DateUtils.stringToDate(s);
            String ts = prettyTime.format(d1);
            holder.tv_date.setText(ts);
        }


    }

    @Override
    @NonNull
    public HistoryItemAdapter.HistoryItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v = inflater.inflate(layoutId, parent, false);
        return new HistoryItemAdapter.HistoryItemViewHolder(clickListener,v);
    }

    /**
     * Holder that looks up the row views and forwards each tap, with its adapter position, to the
     * listener. Taps are ignored when the listener is null.
     */
    public static class HistoryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final TextView tv_subtext;
        public final TextView tv_date;
        public final TextView tv_separator;
        public final ImageView iv_img;
        public final AutofitTextView tv_title;
        private final HistoryItemAdapter.HistoryItemViewHolder.ClickListener clickListener;

        public HistoryItemViewHolder(HistoryItemAdapter.HistoryItemViewHolder.ClickListener clickListener, View itemView) {
            super(itemView);

            this.clickListener = clickListener;

            iv_img = (ImageView) itemView.findViewById(R.id.iv_image);
            tv_title = (AutofitTextView) itemView.findViewById(R.id.tv_title);
            tv_subtext = (TextView) itemView.findViewById(R.id.tv_subtitle);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_separator = (TextView) itemView.findViewById(R.id.separator);
            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            if(clickListener != null) {
                clickListener.itemClicked(v, getAdapterPosition());
            }
        }

        public interface ClickListener {
            void itemClicked(View v, int position);
        }


    }

}
