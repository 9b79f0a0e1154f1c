/*
 * Binds a list of History entries into RecyclerView rows, using a layout the caller chooses, and
 * shows a title, subtitle, fallback icon and relative date in each row. The adapter keeps no copy
 * of the list and reads it directly on every count and bind. Each row's view holder passes taps to
 * one shared ClickListener along with the row's adapter position. setClickListener must be called
 * before rows are created, because each holder captures the listener when it is built.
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
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.R;

import java.util.ArrayList;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.ocpsoft.prettytime.PrettyTime;

public class HistoryItemAdapter extends RecyclerView.Adapter<HistoryItemAdapter.HistoryItemViewHolder> {

	/**
	 * The caller's list is held by reference, so a caller that changes it must notify the adapter
	 * itself; getItemCount reads its size live.
	 */
	private final ArrayList<History> data;
	private     HistoryItemViewHolder.ClickListener clickListener;
    private final int               layoutId;
    private final LayoutInflater    inflater;

	public HistoryItemAdapter(Context context, ArrayList<History> data, int layoutId) {
		this.data = data;
        this.layoutId = layoutId;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public void setClickListener(HistoryItemViewHolder.ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onBindViewHolder(@NonNull HistoryItemAdapter.HistoryItemViewHolder holder, int position) {
		History current = data.get(position);
		holder.tv_title.setText(current.getTitle());
		// An expired wallet cash-in is marked by writing "expired" into the shared model object
		// before the subtitle is read, so the change outlives this bind.
		if (current.getType().equals(History.HistoryType.wallet_cash_in) && current.isExpired())
			current.setStatus("expired");
		holder.tv_subtext.setText(current.getSubtitle());

        int defaultImage = current.getImageResourceID();

        // The layout must put a NetworkImageView under R.id.iv_image or this cast throws; only the
        // default and error resource ids are set here, and no URL.
        NetworkImageView iv_img = (NetworkImageView) holder.iv_img;
        iv_img.setDefaultImageResId(defaultImage);
        iv_img.setErrorImageResId(defaultImage);

        // Formats the primary date as an English relative phrase such as "3 days ago"; a new
        // formatter is built on every bind.
        PrettyTime prettyTime = new PrettyTime(Locale.ENGLISH);
        String date = prettyTime.format(current.getPrimaryDate());
        holder.tv_date.setText(date);
	}

	@NonNull
	@Override
	public HistoryItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = inflater.inflate(layoutId, parent, false);
		return new HistoryItemViewHolder(clickListener, view);
	}

	public static class HistoryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ClickListener clickListener;
        public final  ImageView     iv_img;
        public final  AutofitTextView tv_title;
        public final  TextView      tv_subtext;
        public final  TextView      tv_date;
        public final  TextView      tv_separator;
        public final  View          row_layout;

        public HistoryItemViewHolder(ClickListener clickListener, View itemView) {
            super(itemView);
            this.clickListener = clickListener;
            iv_img = itemView.findViewById(R.id.iv_image);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_subtext = itemView.findViewById(R.id.tv_subtitle);
            tv_date = itemView.findViewById(R.id.tv_date);
            tv_separator = itemView.findViewById(R.id.separator);
            row_layout = itemView.findViewById(R.id.layout_row);

            // The whole row view is the tap target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is being
            // removed, so the listener receives -1 in that case; with a null listener the tap does
            // nothing.
            if (clickListener != null) clickListener.itemClicked(view, getAdapterPosition());
        }

        public interface ClickListener {
            void itemClicked(View view, int position);
        }
    }
}
