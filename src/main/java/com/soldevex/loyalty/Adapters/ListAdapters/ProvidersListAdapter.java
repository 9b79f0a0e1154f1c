/*
 * Shows one image tile per IDisplayableContent item. For each tile, a bundled placeholder drawable
 * is chosen from the item's title, and then a category image is loaded over the network through
 * Volley's NetworkImageView. Unlike the offers adapter, the switch key is each item's own title,
 * trimmed and lowercased, rather than one value fixed for the whole adapter. While a tile is
 * pressed, a touch listener tints it gray. Clicks travel from each ProvidersListViewHolder to the
 * ClickListener the adapter held when that holder was created.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;

import java.util.ArrayList;

public class ProvidersListAdapter extends RecyclerView.Adapter<ProvidersListAdapter.ProvidersListViewHolder> {
    /**
     * This is the caller's list itself, read directly by getItemCount and onBindViewHolder.
     */
    final private ArrayList<IDisplayableContent> data;
    final private LayoutInflater inflater;
    /**
     * The inflated layout must contain a view with id iv_provider, and that view must be a
     * NetworkImageView for the cast in onBindViewHolder to succeed.
     */
    final private int layoutId;
    /**
     * Kept only so the touch listener can resolve the tint color when a tile is pressed.
     */
    final private Context context;
    /**
     * Copied into each holder at creation, so setClickListener has to be called before rows are
     * created.
     */
    private ProvidersListViewHolder.ClickListener clickListener;


    public ProvidersListAdapter(Context context, ArrayList<IDisplayableContent> data, int layoutId) {
        this.data = data;
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }


    @Override
    @NonNull
    public ProvidersListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the XML layout params and leaves
        // attaching the view to RecyclerView.
        View view = inflater.inflate(layoutId, parent, false);

        return new ProvidersListViewHolder(clickListener, view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holders that already exist keep the listener they were created with.
     */
    public void setClickListener(ProvidersListViewHolder.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(@NonNull ProvidersListViewHolder holder, int position) {
        // getTitle must not return null, since the switch below calls toLowerCase on it.
        IDisplayableContent provider = data.get(position);
        // The holder stores the view as a plain ImageView, so it is cast back here to reach the
        // Volley methods. A layout whose iv_provider is not a NetworkImageView throws
        // ClassCastException at this line.
        NetworkImageView imageView = (NetworkImageView) holder.iv_provider;


        // These calls clear what the recycled view showed for its previous row.
        imageView.setImageResource(0);
        imageView.setImageDrawable(null);
        imageView.setErrorImageResId(R.drawable.missing);
        imageView.setBackgroundResource(0);

        // Tint the image while it is pressed
        imageView.setOnTouchListener((v, event) -> {
            // MULTIPLY blends the light gray into the image's colors while the finger is down.
            // ACTION_UP removes the filter again.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((NetworkImageView) v).setColorFilter(ContextCompat.getColor(context, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((NetworkImageView) v).setColorFilter(null);
            }
            // Returning false leaves the touch unconsumed, so the listener only adds the tint and
            // does not take over the view's own touch handling.
            return false;
        });

        // The title is trimmed before matching, so " Globe " and "globe" select the same case.
        // Each case uses one drawable for both the default and the error image.
        switch (provider.getTitle().toLowerCase().trim()) {
            case "smart":
                imageView.setDefaultImageResId(R.drawable.img_smart);
                imageView.setErrorImageResId(R.drawable.img_smart);
                break;
            case "globe":
                imageView.setDefaultImageResId(R.drawable.img_globe);
                imageView.setErrorImageResId(R.drawable.img_globe);
                break;
            case "sun":
                imageView.setDefaultImageResId(R.drawable.img_sun);
                imageView.setErrorImageResId(R.drawable.img_sun);
                break;
            case "level up":
                imageView.setDefaultImageResId(R.drawable.img_levelup_2);
                imageView.setErrorImageResId(R.drawable.img_levelup_2);
                break;
            case "wi-tribe":
                imageView.setDefaultImageResId(R.drawable.missing);
                imageView.setErrorImageResId(R.drawable.missing);
                break;
            case "allserve":
                imageView.setDefaultImageResId(R.drawable.img_allserve_2);
                imageView.setErrorImageResId(R.drawable.img_allserve_2);
                break;
            case "cherry credits":
                imageView.setDefaultImageResId(R.drawable.img_cherry_2);
                imageView.setErrorImageResId(R.drawable.img_cherry_2);
                break;
            case "cignal":
                imageView.setDefaultImageResId(R.drawable.img_cignal_2);
                imageView.setErrorImageResId(R.drawable.img_cignal_2);
                break;
            case "sky cable prepaid":
                imageView.setDefaultImageResId(R.drawable.missing);
                imageView.setErrorImageResId(R.drawable.missing);
                break;
            case "game club":
                imageView.setDefaultImageResId(R.drawable.img_gameclub_2);
                imageView.setErrorImageResId(R.drawable.img_gameclub_2);
                break;
            case "garena":
                imageView.setDefaultImageResId(R.drawable.img_garena_2);
                imageView.setErrorImageResId(R.drawable.img_garena_2);
                break;
            case "eset":
                imageView.setDefaultImageResId(R.drawable.img_eset_2);
                imageView.setErrorImageResId(R.drawable.img_eset_2);
                break;
            case "paymaya":
                imageView.setDefaultImageResId(R.drawable.img_paymaya);
                imageView.setErrorImageResId(R.drawable.img_paymaya);
                break;
            case "gcash":
                imageView.setDefaultImageResId(R.drawable.img_gcash);
                imageView.setErrorImageResId(R.drawable.img_gcash);
                break;
            case "coins.ph":
                imageView.setDefaultImageResId(R.drawable.img_coinsph);
                imageView.setErrorImageResId(R.drawable.img_coinsph);
                break;
            case "touch mobile":
                imageView.setDefaultImageResId(R.drawable.img_tm);
                imageView.setErrorImageResId(R.drawable.img_tm);
                break;
            case "abs-cbn":
                imageView.setDefaultImageResId(R.drawable.img_abscbn);
                imageView.setErrorImageResId(R.drawable.img_abscbn);
                break;
            case "talk and text":
                imageView.setDefaultImageResId(R.drawable.img_tnt);
                imageView.setErrorImageResId(R.drawable.img_tnt);
                break;
            // An unknown title gets the generic missing drawable for both the placeholder and any
            // failed load.
            default:
                imageView.setDefaultImageResId(R.drawable.missing);
                imageView.setErrorImageResId(R.drawable.missing);
                break;
        }

        // The loads start once this row's defaults are set, so a recycled view shows none of the
        // old row's. A null URL cancels any load still pending for a recycled view, so a late
        // response from the old row cannot overwrite this one.
        imageView.setImageUrl(null, ImageCacheManager.getImageLoader());
        if (provider.getImageURL() != null) {
            // The item's image name is appended to the category image base path, regardless of the
            // title matched above.
            String urlToLoad = "https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/categories/" + provider.getImageURL();
            // Escaping runs on the full URL, after the name has been appended. For example, "Pay
            // Bills.png" becomes "Pay%20Bills.png".
            urlToLoad = urlToLoad.replaceAll(" ", "%20");
            // When getImageURL is null, no load starts and the default drawable set above stays
            // shown.
            imageView.setImageUrl(urlToLoad, ImageCacheManager.getImageLoader());
        }


    }

    /**
     * Holds the tile's image view and forwards taps on the whole row to the adapter's listener.
     */
    public static class ProvidersListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final private ImageView iv_provider;
        private ClickListener clickListener;

        public ProvidersListViewHolder(ClickListener clickListener, View view) {
            super(view);
            this.clickListener = clickListener;
            this.iv_provider = view.findViewById(R.id.iv_provider);
            // The click handler sits on the root row view, not on the image alone.
            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or a layout is pending.
                clickListener.itemClicked(v, getAdapterPosition());
            }
        }

        /**
         * Implemented by the hosting screen; position is the adapter index of the tapped tile.
         */
        public interface ClickListener {
            public void itemClicked(View view, int position);
        }
    }
}
