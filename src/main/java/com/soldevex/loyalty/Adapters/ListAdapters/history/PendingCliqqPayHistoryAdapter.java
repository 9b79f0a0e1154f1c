/*
 * Binds a list of History records into the rows of a pending-history list. onCreateViewHolder
 * inflates a row and gives it the current click listener, and HistoryItemViewHolder looks up its
 * text views once. onBindViewHolder then fills those views from the record at that position. Rows
 * titled REQUEST show a counterparty number, and other rows show a relative expiry time when the
 * record has one. A click travels from the row view through the holder to the ClickListener,
 * together with the adapter position.
 */
package com.soldevex.loyalty.Adapters.ListAdapters.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import me.grantland.widget.AutofitTextView;

import org.ocpsoft.prettytime.PrettyTime;

public class PendingCliqqPayHistoryAdapter extends
        RecyclerView.Adapter<PendingCliqqPayHistoryAdapter.HistoryItemViewHolder> {

    /**
     * The adapter keeps the caller's list by reference, so the item count and the bound content
     * follow whatever that list holds.
     */
    private final ArrayList<History> data;
    private final int layoutId;
    private final LayoutInflater inflater;
    private HistoryItemViewHolder.ClickListener clickListener;

    public PendingCliqqPayHistoryAdapter(Context context, ArrayList<History> data) {
        this.data = data;
        this.layoutId = R.layout.row_pending_peso_plus_history;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Each holder takes the listener when it is created, so this must be called before rows are
     * first laid out. Holders created earlier keep the listener they were given, which may be
     * null.
     */
    public void setClickListener(HistoryItemViewHolder.ClickListener callback) {
        this.clickListener = callback;
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryItemViewHolder inventoryItemViewHolder, int position) {
        History pesoHistory = data.get(position);

        if(pesoHistory.getTitle() != null) {
            inventoryItemViewHolder.tv_label.setText(pesoHistory.getTitle().toUpperCase());
        }

        if(pesoHistory.getStatus() != null){
            inventoryItemViewHolder.tv_status.setText(pesoHistory.getStatus().toUpperCase());
        }

        //original Default Phil Time (UTC +08:00)
        SimpleDateFormat formatter = new SimpleDateFormat("H:mm:ss M/dd/yy", Locale.ENGLISH);
        // The pattern prints the hour without padding, then minutes and seconds, then
        // month/day/two-digit year.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        if(pesoHistory.getDateCreated() != null){
            inventoryItemViewHolder.tv_generated.setText(formatter.format(pesoHistory.getDateCreated()));
        }

        if(pesoHistory.getAmount() != null) {
            // The amount goes through its plain string to a double and is printed with two
            // decimals under Locale.US, so the separator is always a dot; for example, 1500
            // becomes "1500.00" after the currency sign.
            Double big= Double.parseDouble(pesoHistory.getAmount() .toPlainString());
            String newAmount = "\u20b1 " + String.format(Locale.US, "%.2f", big);
            inventoryItemViewHolder.tv_amount.setText(newAmount);
        }

        // The title match ignores case and surrounding spaces, so " request " also counts. Such
        // rows swap the expiry line for the counterparty line.
        if(pesoHistory.getTitle() != null && pesoHistory.getTitle().trim().equalsIgnoreCase("REQUEST")) {
            inventoryItemViewHolder.tv_toFrom.setVisibility(View.VISIBLE);
            inventoryItemViewHolder.tv_expiryDate.setVisibility(View.GONE);

            // When the recipient is the user's own number, the row shows who asked ("From:" plus
            // the sender). Otherwise it shows whom the user asked ("To:" plus the recipient). A
            // missing contact leaves the text as it was.
            if(pesoHistory.getRecipient() != null && pesoHistory.getRecipient().isMyNumber()) {
                if(pesoHistory.getSender() != null)  {
                    inventoryItemViewHolder.tv_toFrom.setText("From: " + pesoHistory.getSender().getMobileNumber());
                }
            } else {
                if(pesoHistory.getRecipient() != null)  {
                    inventoryItemViewHolder.tv_toFrom.setText("To: " + pesoHistory.getRecipient().getMobileNumber());
                }
            }
        } else {
            if (pesoHistory.getExpiryDateTime() != null) {
                inventoryItemViewHolder.tv_expiryDate.setVisibility(View.VISIBLE);
                inventoryItemViewHolder.tv_toFrom.setVisibility(View.GONE);
                // PrettyTime turns the expiry into a phrase relative to the moment of binding,
                // such as "3 days from now". The text stays the same until the row is bound again.
                PrettyTime p = new PrettyTime(Locale.ENGLISH);
                String relative = p.format(pesoHistory.getExpiryDateTime());
                inventoryItemViewHolder.tv_expiryDate.setText("Expires " + relative);
            }
        }
    }

    @NonNull
    @Override
    public HistoryItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Passing false lets RecyclerView attach the row itself, while the parent still supplies
        // the layout params.
        View view = inflater.inflate(this.layoutId, viewGroup, false);
        HistoryItemViewHolder inventoryItemViewHolder = new HistoryItemViewHolder(this.clickListener, view);
        return inventoryItemViewHolder;
    }

    public static class HistoryItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ClickListener clickListener;

        private TextView tv_label;
        private AutofitTextView tv_status, tv_toFrom, tv_generated, tv_expiryDate, tv_amount;

        public HistoryItemViewHolder(ClickListener clickListener, View itemView) {
            super(itemView);
            this.clickListener = clickListener;
            this.tv_label = itemView.findViewById(R.id.tv_label);
            this.tv_status = itemView.findViewById(R.id.tv_status);
            this.tv_toFrom = itemView.findViewById(R.id.tv_toFrom);
            this.tv_generated = itemView.findViewById(R.id.tv_generated);
            this.tv_expiryDate = itemView.findViewById(R.id.tv_expiryDate);
            this.tv_amount = itemView.findViewById(R.id.tv_amount);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.itemClicked(view, getAdapterPosition());
            }
        }

        public interface ClickListener {
            public void itemClicked(View view, int position);
        }
    }

}
