/*
 * Binds a list of IDisplayableContent items into RecyclerView rows that each show a text label and
 * an image loaded over the network. The adapter is built for one provider string and one type
 * string. For every row, onBindViewHolder lowercases the provider to pick an image base path and a
 * bundled placeholder drawable. It then appends the item's space-escaped image name and passes the
 * URL to the Volley image loader from ImageCacheManager. Row clicks go from each
 * ProvidersOffersViewHolder to the ClickListener the adapter held when that holder was created, so
 * setClickListener has to run before the list first lays out its rows.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class ProviderOffersAdapter extends RecyclerView.Adapter<ProviderOffersAdapter.ProvidersOffersViewHolder> {
    /**
     * This is the caller's list itself, not a copy: getItemCount and onBindViewHolder read it
     * directly, so the caller's changes appear once the adapter is notified.
     */
    final private ArrayList<IDisplayableContent> data;
    final private LayoutInflater inflater;
    /**
     * The inflated layout must contain an AutofitTextView with id tv_label and a NetworkImageView
     * with id iv_image, because the holder looks both up by those ids.
     */
    final private int layoutId;
    /**
     * Each holder copies this reference when it is created, so replacing it later does not reach
     * holders that already exist.
     */
    private ProvidersOffersViewHolder.ClickListener clickListener;
    /**
     * This is read only in the default branch of the provider switch. "buy_load", "buy_pins" and
     * "e_money" each select a base path, and null, empty or any other value keeps the e_money
     * path.
     */
    private String type;
    /**
     * This must be non-null, because every bind calls toLowerCase on it. It is lowercased but not
     * trimmed, so "Smart" matches a case label while "Smart " falls through to the default branch.
     */
    private String provider;


    public ProviderOffersAdapter(Context context, ArrayList<IDisplayableContent> data, int layoutId, String provider, String type) {
        this.data = data;
        this.type = type;
        this.layoutId = layoutId;
        this.provider = provider;
        this.inflater = LayoutInflater.from(context);
    }


    @Override
    @NonNull
    public ProvidersOffersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's XML layout params apply, while
        // RecyclerView attaches the view itself.
        View view = inflater.inflate(layoutId, parent, false);

        // The listener is captured here, so a holder made before setClickListener was called keeps
        // a null listener and ignores clicks.
        return new ProvidersOffersViewHolder(clickListener, view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Only holders created after this call receive the new listener, so call it before the adapter
     * is attached or before rows are first created.
     */
    public void setClickListener(ProvidersOffersViewHolder.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ProvidersOffersViewHolder holder, int position) {
        // This local variable shadows the provider field. The switch below explicitly uses
        // this.provider, the adapter-wide string, while this variable is the row's item.
        IDisplayableContent provider = data.get(position);

        // The title is written first and is replaced only when the display name is non-null and
        // non-empty. For example, a title of "A" with a display name of "" leaves the label as
        // "A".
        holder.tv_label.setText(provider.getTitle());
        if (provider.getDisplayName() == null || provider.getDisplayName().isEmpty()) {

        } else {
            holder.tv_label.setText(provider.getDisplayName());
        }



        // These three calls clear any image or background left over from the row this recycled
        // view showed before, so the new placeholder or download starts from a blank view.
        holder.iv_image.setImageResource(0);
        holder.iv_image.setImageDrawable(null);
        holder.iv_image.setBackgroundResource(0);
        // When the image name is null, the named cases below start no load and only set the
        // placeholder drawables.
        String pro =  provider.getImageURL();
        if (pro != null && !pro.isEmpty()) {
            // Spaces are percent-encoded so the name is valid inside the URL. For example, "Load
            // 100.png" becomes "Load%20100.png". replaceAll treats the single space as a literal
            // pattern.
            pro = pro.replaceAll(" ", "%20");
        }


        // Every named case has the same shape: it sets the URL for one of three base paths, then
        // sets one bundled drawable as both the default and the error image. Only an exact
        // lowercase match on the adapter's provider string selects a case.
        switch (this.provider.toLowerCase()) {
            case "smart":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/load/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_smartlineitem);
                holder.iv_image.setErrorImageResId(R.drawable.img_smartlineitem);
                break;
            case "globe":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/load/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_globelineitem);
                holder.iv_image.setErrorImageResId(R.drawable.img_globelineitem);
                break;
            case "sun":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/load/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_sunlineitem);
                holder.iv_image.setErrorImageResId(R.drawable.img_sunlineitem);
                break;
            case "level up":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/epins/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_levelup);
                holder.iv_image.setErrorImageResId(R.drawable.img_levelup);
                break;
            case "wi-tribe":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/epins/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_witribe);
                holder.iv_image.setErrorImageResId(R.drawable.img_witribe);
                break;
            case "allserve":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/epins/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_allserve);
                holder.iv_image.setErrorImageResId(R.drawable.img_allserve);
                break;
            case "cherry credits":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/epins/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_cherry);
                holder.iv_image.setErrorImageResId(R.drawable.img_cherry);
                break;
            case "cignal":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/epins/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_cherry);
                holder.iv_image.setErrorImageResId(R.drawable.img_cherry);
                break;
            case "sky cable prepaid":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/epins/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_skycable);
                holder.iv_image.setErrorImageResId(R.drawable.img_skycable);
                break;
            case "game club":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/epins/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_gameclub);
                holder.iv_image.setErrorImageResId(R.drawable.img_gameclub);
                break;
            case "garena":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/epins/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_garena);
                holder.iv_image.setErrorImageResId(R.drawable.img_garena);
                break;
            case "eset":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/epins/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_eset);
                holder.iv_image.setErrorImageResId(R.drawable.img_eset);
                break;
            case "paymaya":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/emoney/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_smartlineitem);
                holder.iv_image.setErrorImageResId(R.drawable.img_smartlineitem);
                break;
            case "gcash":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/emoney/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_globelineitem);
                holder.iv_image.setErrorImageResId(R.drawable.img_globelineitem);
                break;
            case "coins.ph":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/emoney/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_gameclub);
                holder.iv_image.setErrorImageResId(R.drawable.img_gameclub);
                break;
            case "touch mobile":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/load/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_touchmobilelineitem);
                holder.iv_image.setErrorImageResId(R.drawable.img_touchmobilelineitem);
                break;
            case "abs-cbn":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/load/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_abscbnlineitem);
                holder.iv_image.setErrorImageResId(R.drawable.img_abscbnlineitem);
                break;
            case "talk and text":
                if( pro != null) {
                    holder.iv_image.setImageUrl("https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/load/" + pro, ImageCacheManager.getImageLoader());
                }
                holder.iv_image.setDefaultImageResId(R.drawable.img_talkandtextlineitem);
                holder.iv_image.setErrorImageResId(R.drawable.img_talkandtextlineitem);
                break;
            // For an unrecognised provider, the base path is chosen from the type field instead,
            // and the placeholder is fixed.
            default:
                // When getImageURL is non-null, pro holds the same name with its spaces escaped,
                // so the URLs built below never end in "null".
                if (provider.getImageURL() != null) {
                    // The e_money path is the starting value, and it stays in place when type is
                    // null, empty or not one of the three values checked below.
                    String urlToLoad = "https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/emoney/" + pro ;
                    if (type != null) {
                        if (!type.isEmpty()) {
                            if (type.equals("buy_load")) {
                                urlToLoad = "https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/load/" + pro ;
                            } else if (type.equals("buy_pins")) {
                                urlToLoad = "https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/epins/" + pro ;
                            }
                            else if (type.equals("e_money")) {
                                urlToLoad = "https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/emoney/" + pro ;
                            }
                        }
                    }
                    holder.iv_image.setImageUrl(urlToLoad, ImageCacheManager.getImageLoader());
                }


                holder.iv_image.setDefaultImageResId(R.drawable.img_globelineitem);
                holder.iv_image.setErrorImageResId(R.drawable.img_globelineitem);
                break;
        }



    }

    /**
     * Holds the label and image views for one row and forwards taps on the whole row to the
     * adapter's listener.
     */
    public static class ProvidersOffersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final private NetworkImageView iv_image;
        final private AutofitTextView tv_label;
        private ClickListener clickListener;

        public ProvidersOffersViewHolder(ClickListener clickListener, View view) {
            super(view);
            this.clickListener = clickListener;
            this.tv_label = view.findViewById(R.id.tv_label);
            this.iv_image = view.findViewById(R.id.iv_image);
            // The click handler is attached to the root row view, so a tap anywhere in the row
            // reports the row's position.
            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
                // removed or a layout is pending, so a listener that indexes into the list needs
                // to check for -1.
                clickListener.itemClicked(v, getAdapterPosition());
            }
        }

        /**
         * Implemented by the screen hosting the list; position is the adapter index of the tapped
         * row.
         */
        public interface ClickListener {
            public void itemClicked(View view, int position);
        }
    }
}
