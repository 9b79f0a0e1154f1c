/*
 * Binds processed History records into history rows, choosing a credit or debit icon pair, a
 * label, a counterparty line, an amount and a date for each one. onCreateViewHolder inflates the
 * row, and HistoryItemViewHolder looks up its views once. onBindViewHolder reads the record at
 * that position and writes into those views. The icon choice and the counterparty text come from
 * two separate if-else chains, and each chain takes its first matching case. The holder forwards
 * row clicks to the listener it received when it was created.
 */
package com.soldevex.loyalty.Adapters.ListAdapters.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import me.grantland.widget.AutofitTextView;

public class ProcessedCliqqPayHistoryAdapter extends
        RecyclerView.Adapter<ProcessedCliqqPayHistoryAdapter.HistoryItemViewHolder> {
    /**
     * The adapter keeps the caller's list by reference, so the item count and the bound rows
     * follow that list's current contents.
     */
    private final ArrayList<History> data;
    private final int layoutId;
    private final LayoutInflater inflater;
    private HistoryItemViewHolder.ClickListener clickListener;

    public ProcessedCliqqPayHistoryAdapter(Context context, ArrayList<History> data) {
        this.data = data;
        this.layoutId = R.layout.row_processed_peso_plus_history;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holders capture the listener in onCreateViewHolder, so this must be set before rows are
     * first created. Existing holders keep the older listener.
     */
    public void setClickListener(HistoryItemViewHolder.ClickListener callback) {
        this.clickListener = callback;
    }

    /**
     * Scratch text for the non-cliqq counterparty line. It is written and read within a single
     * bind, so the value left between calls carries no meaning.
     */
    private String from;

    @Override
    public void onBindViewHolder(@NonNull HistoryItemViewHolder inventoryItemViewHolder, int position) {
        History pesoHistory = data.get(position);
        // A null record, or one without a type, is skipped entirely, so a recycled holder keeps
        // showing what it last displayed.
        if(pesoHistory != null && pesoHistory.getType() != null) {
            // Expired cash-in rows have their status set to "expired" on the model itself, so the
            // change persists in the shared list. Their icons are the same as for unexpired
            // cash-ins. Later in this method, status is checked only for REJECTED.
            if (pesoHistory.getType().equals(History.HistoryType.wallet_cash_in) && pesoHistory.isExpired()) {
                pesoHistory.setStatus("expired");
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_creditbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
            } else if (pesoHistory.getType().equals(History.HistoryType.wallet_cash_in) && !pesoHistory.isExpired()) {
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_creditbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);

            } else if (pesoHistory.getType().equals(History.HistoryType.wallet_transfer) && pesoHistory.getTitle().equalsIgnoreCase("RECEIVE")) {
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_creditbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
            } else if (pesoHistory.getType().equals(History.HistoryType.wallet_transfer) && pesoHistory.getTitle().equalsIgnoreCase("SEND")) {
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_debitbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
            } else if (pesoHistory.getType().equals(History.HistoryType.wallet_redeem)) {
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_creditbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
            } else if (pesoHistory.getType().equals(History.HistoryType.wallet_request) &&
                    (pesoHistory.getSender() != null && pesoHistory.getSender().isMyNumber())) {
                // For requests, a sender that is the user's own number gives the credit pair, and
                // any other sender gives the debit pair. A request with no sender matches neither
                // test and ends in the final else, so it shows debit.
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_creditbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
            } else if (pesoHistory.getType().equals(History.HistoryType.wallet_request) &&
                    (pesoHistory.getSender() != null && !pesoHistory.getSender().isMyNumber())) {
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_debitbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
            } else if (pesoHistory.getType().equals(History.HistoryType.wallet_request_non_cliqq)) {
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_creditbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
            } else if (pesoHistory.getType().equals(History.HistoryType.wallet_transaction_reversal)) {
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_creditbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_creditplus);
            } else if (pesoHistory.getType().equals(History.HistoryType.wallet_transaction_return)) {
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_debitbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
            } else {
                // Any type not matched above, including wallet_transaction_return-like unknowns,
                // gets the debit pair.
                inventoryItemViewHolder.iv_imageType.setImageResource(R.drawable.ic_debitbrick);
                inventoryItemViewHolder.iv_imagePlusMinus.setImageResource(R.drawable.ic_debitminus);
            }

            // The label comes from the title first. The non-cliqq branch below may replace it with
            // RECEIVE.
            inventoryItemViewHolder.tv_label.setText(pesoHistory.getTitle().toUpperCase());

            // The chain tests in this order: SEND with a recipient, then RECEIVE, then non-cliqq
            // request with a sender, then REQUEST, and otherwise it hides the line. A SEND with no
            // recipient therefore moves on to the later tests and is usually hidden.
            if (pesoHistory.getTitle().trim().equalsIgnoreCase("SEND") && pesoHistory.getRecipient() != null) {
                inventoryItemViewHolder.tv_toFrom.setVisibility(View.VISIBLE);
                inventoryItemViewHolder.tv_toFrom.setText("To: " + pesoHistory.getRecipient().getMobileNumber());
            } else if (pesoHistory.getTitle().trim().equalsIgnoreCase("RECEIVE")) {
                inventoryItemViewHolder.tv_toFrom.setVisibility(View.VISIBLE);
                if (pesoHistory.getSender() != null) {
                    inventoryItemViewHolder.tv_toFrom.setText("From: " + pesoHistory.getSender().getMobileNumber());
                } else {
                    String remarks = "From: " + pesoHistory.getRemarks();
                    // For a receive with no sender, the remark "WalletAPI" hides the line. Any
                    // other remark is shown as "From: " followed by the remark text.
                    if (pesoHistory.getRemarks().equals("WalletAPI")) {
                        inventoryItemViewHolder.tv_toFrom.setVisibility(View.GONE);
                    } else {
                        inventoryItemViewHolder.tv_toFrom.setText(remarks);
                    }
                }
            }

            //non-cliqq number
            else if (pesoHistory.getType().equals(History.HistoryType.wallet_request_non_cliqq) && pesoHistory.getSender() != null) {
                // These rows are shown as RECEIVE whatever their title was, overwriting the label
                // set above.
                inventoryItemViewHolder.tv_toFrom.setVisibility(View.VISIBLE);
                inventoryItemViewHolder.tv_label.setText("RECEIVE");
                // Remarks hold the raw request JSON for these rows, so the number shown is the
                // recipient (requestee) parsed from it.
                from = "From: " + (pesoHistory.getRecipient() != null ? pesoHistory.getRecipient().getMobileNumber() : "");
                inventoryItemViewHolder.tv_toFrom.setText(from);
            } else if (pesoHistory.getTitle().trim().equalsIgnoreCase("REQUEST")) {
                inventoryItemViewHolder.tv_toFrom.setVisibility(View.VISIBLE);
                Contact recipient = pesoHistory.getRecipient();
                Contact sender = pesoHistory.getSender();
                // This follows the same direction rule as the pending list, but a missing contact
                // still sets a bare "From: " or "To: ", so text from a recycled row is
                // overwritten.
                if (recipient != null && recipient.isMyNumber()) {
                    if (sender != null)
                        inventoryItemViewHolder.tv_toFrom.setText("From: " + pesoHistory.getSender().getMobileNumber());
                    else
                        inventoryItemViewHolder.tv_toFrom.setText("From: ");
                } else {
                    if (recipient != null)
                        inventoryItemViewHolder.tv_toFrom.setText("To: " + recipient.getMobileNumber());
                    else
                        inventoryItemViewHolder.tv_toFrom.setText("To: ");
                }
            } else {
                // Hiding the line here matters because holders are recycled and may still carry a
                // visible line from an earlier row.
                inventoryItemViewHolder.tv_toFrom.setVisibility(View.GONE);
            }

            if (pesoHistory.getAmount() != null) {
                // The amount goes through its plain string to a double and is formatted with two
                // decimals in Locale.US; for example, 25.5 becomes "25.50" after the currency
                // sign. When the amount is null, the text is cleared so a recycled row does not
                // show an old amount.
                Double big = Double.parseDouble(pesoHistory.getAmount().toPlainString());
                String newAmount = "\u20b1 " + String.format(Locale.US, "%.2f", big);
                inventoryItemViewHolder.tv_amount.setText(newAmount);
            } else {
                inventoryItemViewHolder.tv_amount.setText("");
            }

            //original Default Phil Time (UTC +08:00)
            SimpleDateFormat formatter = new SimpleDateFormat("M/dd/yy", Locale.ENGLISH);
            // Only the date is shown here: the month without padding, the day padded to two
            // digits, and a two-digit year.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            inventoryItemViewHolder.tv_date.setText(formatter.format(pesoHistory.getDateCreated()));

            // REJECTED rows hide the sign with INVISIBLE, which keeps its space so the row layout
            // does not shift. The else branch restores visibility for holders reused from rejected
            // rows.
            if (pesoHistory.getStatus() != null && pesoHistory.getStatus().equalsIgnoreCase("REJECTED")) {
                inventoryItemViewHolder.iv_imagePlusMinus.setVisibility(View.INVISIBLE);
            } else {
                inventoryItemViewHolder.iv_imagePlusMinus.setVisibility(View.VISIBLE);
            }
        }
    }

    @NonNull
    @Override
    public HistoryItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(this.layoutId, viewGroup, false);
        HistoryItemViewHolder inventoryItemViewHolder = new HistoryItemViewHolder(this.clickListener, view);
        return inventoryItemViewHolder;
    }

    public static class HistoryItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final ClickListener clickListener;

        private TextView tv_label, tv_amount, tv_processDateLabel;
        private ImageView iv_imageType, iv_imagePlusMinus;
        private AutofitTextView tv_toFrom, tv_date;

        public HistoryItemViewHolder(ClickListener clickListener, View itemView) {
            super(itemView);
            this.clickListener = clickListener;
            this.tv_label = itemView.findViewById(R.id.tv_label);
            this.tv_amount = itemView.findViewById(R.id.tv_amount);
            this.tv_toFrom = itemView.findViewById(R.id.tv_toFrom);
            this.tv_date = itemView.findViewById(R.id.tv_date);
            this.tv_processDateLabel = itemView.findViewById(R.id.tv_processDateLabel);
            this.iv_imageType = itemView.findViewById(R.id.iv_imageType);
            this.iv_imagePlusMinus = itemView.findViewById(R.id.iv_imagePlusMinus);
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
