/*
 * Displays Notification items in rows built from row_notification and turns a tap into the
 * matching screen or dialog. Binding fills in the title, subtitle, relative date and an icon whose
 * drawable id is stored in the image URL string, then checkState styles the row by its read state.
 * On tap, onClick picks a target Activity by notification type, and for history notifications by
 * history type. Wallet requests go through getRequest, which shows an accept/reject dialog.
 * Exceptions are printed, and the outer tap and bind handlers also record them to Firebase
 * Crashlytics.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Notification;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.coupons.CouponsDetailsActivity;
import com.soldevex.loyalty.screens.news.NewsDetailsActivity;
import com.soldevex.loyalty.screens.rewards.CliqqShopDetailsActivity;
import com.soldevex.loyalty.screens.rewards.RewardsDetailsActivity;
import com.soldevex.loyalty.screens.wallet.WalletPinActivity;
import com.soldevex.loyalty.screens.wifi.AddWifiActivity;
import com.soldevex.loyalty.tools.DialogUtils;

import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class NotificationAdapter extends AbstractListAdapter {

	public NotificationAdapter(Context ctx, List<IDisplayableContent> data) {
		super(ctx, data);
		ProgressDialog progressDialog = new ProgressDialog(ctx);
		progressDialog.setTitle("Processing Request");
		progressDialog.setMessage("Loading... Processing Request. Please wait...");
		progressDialog.setCancelable(false);
	}

	/**
	 * One Crashlytics handle per adapter, used to record exceptions caught while binding rows and
	 * handling taps.
	 */
	public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

	/**
	 * Read rows get a transparent background and keep the icon set during binding. Unread rows get
	 * a white background and have their icon set again, with R.drawable.notif_request as the
	 * fallback when the image URL is not a number: for example, "abc" throws NumberFormatException
	 * and leaves notif_request.
	 */
	private void checkState(ListViewHolder holder, Notification displayable) {
		if (displayable.isRead()) {
			holder.getLayout().setBackgroundColor(
					ContextCompat.getColor(getContext(), android.R.color.transparent));
		} else {
			holder.getLayout().setBackgroundColor(
					ContextCompat.getColor(getContext(), android.R.color.white));
			int icon = R.drawable.notif_request;
			try {
				icon = Integer.parseInt(displayable.getImageURL());
			} catch (NumberFormatException ignored) { }

			try {
				holder.iv_img.setDefaultImageResId(icon);
				holder.iv_img.setImageResource(icon);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}

	private void getRequest(final History history) {
		try {
			// Only a pending request addressed to the user's own number gets the three-button
			// dialog; any other request shows a plain info dialog. A null status throws here and
			// the outer catch swallows it, so no dialog appears.
			if (history.getRecipient() != null && history.getRecipient().isMyNumber() && history.getStatus().equals("pending")) {
				// Accept and reject both open WalletPinActivity with request code 1 and the same
				// extras, differing only in the "action" value, "confirmed" or "rejected"; the
				// result comes back to the hosting Activity's onActivityResult.
				DialogInterface.OnClickListener OKListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							Intent intent = new Intent(NotificationAdapter.this.getContext(), WalletPinActivity.class);
							intent.putExtra("action", "confirmed");
							intent.putExtra("referenceNumber", history.getId());
							intent.putExtra("history", history);
							intent.putExtra("toDo", "action for request");
							((Activity)NotificationAdapter.this.getContext()).startActivityForResult(intent, 1);
						}catch(Exception e) {
							// Reached if the context is not an Activity, because the cast above
							// then throws ClassCastException, or if building the intent fails.
							DialogUtils.displayDialog(getContext(), "Error", "Sorry an error occurred");
						}
					}
				};
				DialogInterface.OnClickListener DeclineListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							Intent intent = new Intent(NotificationAdapter.this.getContext(), WalletPinActivity.class);
							intent.putExtra("action", "rejected");
							intent.putExtra("referenceNumber", history.getId());
							intent.putExtra("history", history);
							intent.putExtra("toDo", "action for request");
							((Activity)NotificationAdapter.this.getContext()).startActivityForResult(intent, 1);
						}catch(Exception e) {
							DialogUtils.displayDialog(getContext(), "Error", "Sorry an error occurred");
						}
					}
				};
				// CANCEL does nothing beyond the dialog's own dismissal.
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				};

				AlertDialog.Builder builder = DialogUtils
						.createDialogWihNeutral(getContext(), history.getTitle(), history.getSubtitle(), "ACCEPT", "REJECT", "CANCEL", OKListener, DeclineListener, cancelListener);
				if (builder != null) builder.show();
			} else {
				try {
					Dialog i_dialog = DialogUtils.createInfoDialog(getContext(), history.getTitle(), history.getSubtitle());
					if (i_dialog != null) i_dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(ListViewHolder holder, IDisplayableContent content) {
		// The intent starts as null and each branch that opens a screen assigns it; branches that
		// show dialogs, and types with no match, leave it null so nothing is started.
		Intent intent = null;
		try {
            // This cast sits outside the inner catch, so content that is not a Notification throws
            // ClassCastException out of onClick and no screen is started.
            Notification notification = (Notification)content;

            try {

                if (notification == null) throw new NullPointerException("Clicked on a notification, but there was no notification entry found.");

                final Notification.NotificationType notificationType = notification.getNotifType();

                if (Notification.NotificationType.history.equals(notificationType)){
                    // A history notification is expected to always carry a history object.
                    final History history = notification.getHistory();
                    if (history == null) throw new NullPointerException("User had a history related notification but did not have a history object attached.");

                    if (History.HistoryType.received_gifts.equals(history.getType())) {
                        // User clicked a received gift notification

                        if (history.getAccountOffer() == null) throw new NullPointerException("User clicked a gift notification, but there was no reference to an account offer. The history's ID is: " + history.getId());

                        final AccountOffer accountOffer = history.getAccountOffer();
                        // A gift offer opens the coupon screen when it is a coupon and the rewards
                        // screen otherwise; both receive it as "account_offer".
                        if (!accountOffer.getOffer().isCoupon()) {
                            intent = new Intent(getContext(), RewardsDetailsActivity.class);
                        } else {
                            intent = new Intent(getContext(), CouponsDetailsActivity.class);
                        }

                        intent.putExtra("account_offer", accountOffer);
                    } else if (History.HistoryType.wallet_request.equals(history.getType())) {

                        // Alternate routine for wallet requests. Clicking on it opens a dialog that asks the user if they
                        // want to accept or deny the request.
                        getRequest(history);
                    } else {
                        try {
                            Dialog info_dialog = DialogUtils.createInfoDialog(getContext(), notification.getTitle(), notification.getSubtitle());
                            if (info_dialog != null) info_dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }  else if (Notification.NotificationType.news.equals(notificationType)) {

                    // User clicked on a "news" notification

                    intent = new Intent(getContext(), NewsDetailsActivity.class);
                    intent.putExtra("news", notification.getNews());
                } else if (Notification.NotificationType.wifi.equals(notificationType)) {

                    // User clicked on a wifi notification
                    intent = new Intent(getContext(), AddWifiActivity.class);
                } else if (Notification.NotificationType.persistent.equals(notificationType)) {

                    // Persistent notifications are routed by the runtime type of their reference:
                    // an AccountOffer opens rewards details, an AccountCliqqShopItem opens shop
                    // details, and anything else, including null, opens nothing.
                    Object o = notification.getReference();
                    if (o != null && o instanceof AccountOffer) {
                        intent = new Intent(getContext(), RewardsDetailsActivity.class);
                        intent.putExtra("account_offer", (AccountOffer) o);
                    } else if (o != null && o instanceof AccountCliqqShopItem) {
                        intent = new Intent(getContext(), CliqqShopDetailsActivity.class);
                        intent.putExtra("account_cliqq_shop_item", (AccountCliqqShopItem) o);
                    }
                }
            } catch (Exception e) {
                // Catches failures of the explicit null checks above, such as a history
                // notification without a history or a gift without an account offer, and prints
                // and records them.
                e.printStackTrace();
                crashlytics.recordException(e);
            }


        } finally {
            // The finally block ensures that the intent is launched even if an exception occurs
            if (intent != null) getContext().startActivity(intent);
        }
	}

	@Override
	public void onBindViewHolder(@NonNull final ListViewHolder holder, final int position) {
		try {

            // Positions at or past the list size leave the row as it is.
            if (data != null && data.size() > position) {
                IDisplayableContent content = data.get(position);
                // Content that is not a Notification throws here and is caught by the outer
                // handler, so the row stays unbound.
                Notification displayable = (Notification)content;

                holder.setTitle(displayable.getTitle());
                holder.setSubtitle(displayable.getSubtitle());
                try {
                    // The row layout must hold a TextView under R.id.tv_date; a missing view or a
                    // date that cannot be formatted is swallowed and the date text is left
                    // unchanged.
                    TextView tv_date = holder.getLayout().findViewById(R.id.tv_date);
                    PrettyTime prettyTime = new PrettyTime(Locale.ENGLISH);
                    String date = prettyTime.format(displayable.getPrimaryDate());
                    tv_date.setText(date);
                } catch (Exception e) { }

                // The image URL holds a drawable resource id.
                try {
                    // A non-numeric image URL throws NumberFormatException here, which is printed
                    // and leaves the icon as it was; checkState then supplies the notif_request
                    // fallback, but only for unread rows.
                    int icon = Integer.parseInt(displayable.getImageURL());
                    holder.iv_img.setDefaultImageResId(icon);
                    holder.iv_img.setImageResource(icon);
                }
                catch(OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                }

                // Runs after the icon step, so for unread rows the icon set by checkState is the
                // one that remains.
                checkState(holder, displayable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.recordException(e);
        }
	}

	@Override
	public int getLayout() {
		return R.layout.row_notification;
	}

}
