/*
 * Fills rows of one history layout from a list that mixes payment and remittance transactions,
 * picking how to render each row by the item's runtime type. Each row gets a label, a creation
 * time in a fixed GMT+8 zone, a peso amount and an expiry line written as relative time. Each
 * holder receives the click listener that is set at the moment the holder is created, and it
 * reports clicks with the item's adapter position.
 */
package com.soldevex.loyalty.Adapters.ListAdapters.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.Models.History.RemittanceTransactions;
import com.soldevex.loyalty.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import me.grantland.widget.AutofitTextView;

import org.ocpsoft.prettytime.PrettyTime;

public class SevenConnectHistoryAdapter extends RecyclerView.Adapter<SevenConnectHistoryAdapter.HistoryItemViewHolder> {

    /**
     * Kept by reference, so getItemCount and onBindViewHolder read the caller's own list; after
     * changing it the caller has to notify the adapter.
     */
    private final ArrayList<Object> data;
    /**
     * Read only in onCreateViewHolder, so a listener set after rows already exist reaches only
     * holders created later; set it before the list is first laid out.
     */
    private HistoryItemViewHolder.ClickListener clickListener;

    private final int layoutId;
    private final LayoutInflater inflater;

    public SevenConnectHistoryAdapter(Context c, ArrayList<Object> data) {
        this.data = data;
        layoutId = R.layout.row_seven_connect_history;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getItemCount() {
        return  data.size();
    }

    public void setClickListener(HistoryItemViewHolder.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull com.soldevex.loyalty.Adapters.ListAdapters.history.SevenConnectHistoryAdapter.HistoryItemViewHolder holder, int position) {
        // Fields whose value is missing are cleared, so a recycled row shows nothing stale.
        Object object = data.get(position);

        if (object instanceof PaymentTransactions) {
            final PaymentTransactions trans = (PaymentTransactions) object;

            if (trans.getTitle() != null) {
                holder.tv_label.setText(trans.getTitle().toUpperCase());
            } else {
                holder.tv_label.setText("");
            }
            // 24-hour time with no leading zero on the hour, then month/day/two-digit year; the
            // fixed GMT+8 zone keeps the shown time the same whatever the device's zone.
            SimpleDateFormat formatter = new SimpleDateFormat("H:mm:ss M/dd/yy", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));

            if (trans.getDateCreated() != null){
                holder.tv_generated.setText(formatter.format(trans.getDateCreated()));
            } else {
                holder.tv_generated.setText("");
            }

            if (trans.getAmount() != null){
                // The amount goes through its plain string to a double and is printed with two
                // decimals under the US locale, so the separator is always a dot; an amount of
                // 150.5 shows as "₱ 150.50".
                Double priceDouble = Double.parseDouble(trans.getAmount().toPlainString());
                String price = "₱ " + String.format(Locale.US,"%.2f", priceDouble);
                holder.tv_amount.setText(price);
            } else {
                holder.tv_amount.setText("");
            }

            holder.tv_expiryDate.setVisibility(View.VISIBLE);
            // The expiry shows only when both expiry and status are present and the status,
            // compared without case, is EXPIRED or anything other than POSTED or INVALID. A POSTED
            // or INVALID status hides it, and so does a missing expiry or status.
            if (trans.getExpDate() != null && trans.getStatus() != null && trans.getStatus().equalsIgnoreCase("EXPIRED")){
                // PrettyTime words the date relative to now, for example "3 days ago" for a past
                // expiry.
                String expDate = "Expiry: " + new PrettyTime(Locale.ENGLISH).format(trans.getExpDate());
                holder.tv_expiryDate.setText(expDate);
            }else if (trans.getExpDate() != null && trans.getStatus() != null && !trans.getStatus().equalsIgnoreCase("POSTED") && !trans.getStatus().equalsIgnoreCase("INVALID")){
                String expDate = "Expiry: " + new PrettyTime(Locale.ENGLISH).format(trans.getExpDate());
                holder.tv_expiryDate.setText(expDate);
            }else {
                // The expiry is made visible again whenever a row is bound to an item that shows it.
                holder.tv_expiryDate.setVisibility(View.GONE);
            }

        }else if (object instanceof RemittanceTransactions){
            final RemittanceTransactions trans = (RemittanceTransactions) object;

            // Every remittance row gets this fixed label, whatever the item holds.
            holder.tv_label.setText("Pera Padala");

            SimpleDateFormat formatter = new SimpleDateFormat("H:mm:ss M/dd/yy", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));

            if (trans.getDateCreated() != null){
                holder.tv_generated.setText(formatter.format(trans.getDateCreated()));
            } else {
                holder.tv_generated.setText("");
            }

            // The shown total is amount plus service fee, with a missing part counted as zero:
            // amount 1000 and fee 25 give "₱ 1025.00". The text is blank only when both are
            // missing.
            if (trans.getServiceFee() != null || trans.getAmount() != null){
                String amount = trans.getAmount() == null ? "0.0" : trans.getAmount().toPlainString();
                String fee = trans.getServiceFee() == null ? "0.0" : trans.getServiceFee().toPlainString();
                Double total = Double.parseDouble(amount) + Double.parseDouble(fee);
                String totalString = "₱ " + String.format(Locale.US,"%.2f", total);
                holder.tv_amount.setText(totalString);
            } else {
                holder.tv_amount.setText("");
            }

            // Shows the expiry when present, and clears its text otherwise.
            if (trans.getExpiryDate() != null){
                String expDate = "Expiry: " + new PrettyTime(Locale.ENGLISH).format(trans.getExpiryDate());
                holder.tv_expiryDate.setText(expDate);
                holder.tv_expiryDate.setVisibility(View.VISIBLE);
            } else {
                // Visibility is not touched here, so the row keeps whatever state its previous
                // binding left.
                holder.tv_expiryDate.setText("");
            }
        }
    }

    @NonNull
    @Override
    public HistoryItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row its layout parameters from the
        // parent, while RecyclerView does the attaching itself.
        View view = inflater.inflate(layoutId, parent, false);
        com.soldevex.loyalty.Adapters.ListAdapters.history.SevenConnectHistoryAdapter.HistoryItemViewHolder holder =
                new com.soldevex.loyalty.Adapters.ListAdapters.history.SevenConnectHistoryAdapter.HistoryItemViewHolder(clickListener, view);
        return holder;
    }

    /**
     * Holds the four text views of one row, looked up once at creation so that binding does no
     * view searches, and forwards row clicks to the listener given at creation.
     */
    public static class HistoryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView  tv_label;
        private AutofitTextView tv_expiryDate;
        private TextView tv_amount;
        private AutofitTextView tv_generated;

        private final HistoryItemViewHolder.ClickListener clickListener;

        public HistoryItemViewHolder(ClickListener clickListener, View itemView) {
            super(itemView);
            this.clickListener = clickListener;
            this.tv_label = itemView.findViewById(R.id.tv_label);
            this.tv_generated = itemView.findViewById(R.id.tv_generated);
            this.tv_expiryDate = itemView.findViewById(R.id.tv_expiryDate);
            this.tv_amount = itemView.findViewById(R.id.tv_amount);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the item was just
                // removed or the data is changing, so a listener that indexes the list with it
                // needs to check for that value.
                clickListener.itemClicked(view, getAdapterPosition());
            }
        }

        public interface ClickListener {
            /**
             * Called when the view is clicked.
             *
             * @param v view that is clicked
             * @param position of the clicked item
             */
            void itemClicked(View v, int position);
        }
    }
}
