/*
 * A RecyclerView adapter for a searchable list of billers. Each row shows a label and a network
 * image, with a fallback background picked from the adapter's biller category string. Searching
 * goes through ItemFilter: performFiltering scans originalData for labels containing the query.
 * For each match it also records the label and a category name looked up through DatabaseHelper.
 * publishResults then swaps the list the rows read from and redraws. Row clicks reach the
 * ClickListener that was set when each ViewHolder was created, so setClickListener has to come
 * before the list is first laid out.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class BillerOffersAdapter extends RecyclerView.Adapter<BillerOffersAdapter.BillerOffersViewHolder> implements Filterable {

    /**
     * The full list as passed in, stored without copying. Filtering only reads it, and reset and
     * an empty query fall back to it.
     */
    private final ArrayList<IDisplayableContent> originalData;
    /**
     * The list that rows are bound from and counted in. It starts as the same list object as
     * originalData, is replaced by publishResults and is pointed back at originalData by reset.
     */
    private ArrayList<IDisplayableContent> filteredData;
    private final ItemFilter itemFilter;
    private final LayoutInflater inflater;
    private final int layoutId;
    /**
     * Read only in onCreateViewHolder. Holders created before setClickListener keep the listener
     * that was current at their creation, which may be null.
     */
    private BillerOffersAdapter.BillerOffersViewHolder.ClickListener clickListener;
    // names and categories of the billers matched by the filter
    private ArrayList<String> filteredDataName = new ArrayList<>();
    /**
     * Grows in step with filteredDataName: every match adds one entry to each list, so the same
     * index refers to the same biller in both.
     */
    private ArrayList<String> filteredDataCategory = new ArrayList<>();
    /**
     * Matched by exact, case-sensitive string in onBindViewHolder to pick the fallback image. A
     * value outside the known names gets the collections background.
     */
    private String biller;
    /**
     * Used only by ItemFilter, to read and create BillerCategory rows.
     */
    private DatabaseHelper helper;

    /**
     * Both list fields start as the caller's list itself, so later changes the caller makes to it
     * show in the adapter.
     */
    public BillerOffersAdapter(Context context, ArrayList<IDisplayableContent> data, String biller, DatabaseHelper helper) {
        originalData = data;
        filteredData = data;
        this.layoutId = R.layout.row_biller_offers_catalog;
        // biller category type
        this.biller = biller;
        this.helper = helper;
        inflater = LayoutInflater.from(context);
        itemFilter = new ItemFilter();
    }

    /**
     * Returns whatever rows are currently shown: the filtered list after a search, otherwise the
     * original list.
     */
    public ArrayList<IDisplayableContent> getData() {
        return filteredData;
    }

    @Override
    public Filter getFilter() {
        return itemFilter;
    }

    /**
     * Returns the live list that the filter appends to, not a snapshot.
     */
    public ArrayList<String> getFilteredDataCategory() {
        return filteredDataCategory;
    }

    /**
     * Returns the live list that the filter appends to, not a snapshot.
     */
    public ArrayList<String> getFilteredDataName() {
        return filteredDataName;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than throwing.
        return filteredData != null ? filteredData.size() : 0;
    }

    public void reset() {
        // Only reassigns the field and does not call notifyDataSetChanged, so the caller must
        // notify for the full list to be redrawn.
        filteredData = originalData;
    }

    public void setClickListener(BillerOffersAdapter.BillerOffersViewHolder.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull BillerOffersAdapter.BillerOffersViewHolder holder, int position) {
        int categoryType;

        // The title is set first and then replaced by the display name when that is non-empty. The
        // filter matches on the same label.
        IDisplayableContent offer = filteredData.get(position);
        holder.tv_label.setText(offer.getTitle());
        if (offer.getDisplayName() != null && !offer.getDisplayName().isEmpty()) {
            holder.tv_label.setText(offer.getDisplayName());
        }

        // Clears the image, drawable, pending URL load and background left by the previous
        // binding. Rows are recycled, so without this a reused row could briefly show another
        // biller's picture.
        holder.iv_image.setImageResource(0);
        holder.iv_image.setImageDrawable(null);
        holder.iv_image.setImageUrl(null, ImageCacheManager.getImageLoader());
        holder.iv_image.setErrorImageResId(R.drawable.missing);
        holder.iv_image.setBackgroundResource(0);

        try {
            // Rows without an image path skip the network load and rely on the default image set
            // below.
            if (offer.getImageURL() != null) {
                String image_url = offer.getImageURL();
                String baseUrl = "https://storage.googleapis.com/cdn.7-eleven.com.ph/wallet/images/billers/";
                // The stored value is only a path, which is appended to one fixed base address
                // shared by every row.
                holder.iv_image.setImageUrl(baseUrl + image_url, ImageCacheManager.getImageLoader());
            }

            // Turns the category name into an index for the drawable switch. For example, "Telco"
            // gives 13, which selects the telco background. A string switch throws
            // NullPointerException when biller is null, and that is not caught here.
            switch (biller) {
                case "Aid or Donation":
                    categoryType = 0;
                    break;
                case "Airlines":
                    categoryType = 1;
                    break;
                case "Cable TV":
                    categoryType = 2;
                    break;
                case "Collections":
                    categoryType = 3;
                    break;
                case "Credit Card":
                    categoryType = 4;
                    break;
                case "eCommerce":
                    categoryType = 5;
                    break;
                case "Electricity":
                    categoryType = 6;
                    break;
                case "eMoney":
                    categoryType = 7;
                    break;
                case "Games or Pins":
                    categoryType = 8;
                    break;
                case "Government":
                    categoryType = 9;
                    break;
                case "Insurance":
                    categoryType = 10;
                    break;
                case "Internet":
                    categoryType = 11;
                    break;
                case "Loans":
                    categoryType = 12;
                    break;
                case "Telco":
                    categoryType = 13;
                    break;
                case "Transpo or Toll":
                    categoryType = 14;
                    break;
                case "Tuition":
                    categoryType = 15;
                    break;
                case "Water":
                    categoryType = 16;
                    break;

                default:
                    categoryType = -1;
                    break;

            }

            // Each case uses the same drawable as both placeholder and error image, so a row looks
            // the same while loading and after a failed download.
            switch (categoryType) {
                case 0:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_aiddonation);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_aiddonation);

                    break;
                case 1:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_backgroud_airlines);
                    holder.iv_image.setErrorImageResId(R.drawable.img_backgroud_airlines);

                    break;
                case 2:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_cable);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_cable);

                    break;
                case 3:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_collections);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_collections);

                    break;
                case 4:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_credit);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_credit);

                    break;
                case 5:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_commerce);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_commerce);

                    break;
                case 6:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_electricity);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_electricity);

                    break;
                case 7:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_emoney);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_emoney);

                    break;
                case 8:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_games);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_games);

                    break;
                case 9:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_governement);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_governement);

                    break;
                case 10:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_insurance);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_insurance);

                    break;
                case 11:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_internet);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_internet);

                    break;
                case 12:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_loans);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_loans);

                    break;
                case 13:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_telco);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_telco);

                    break;
                case 14:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_travel);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_travel);

                    break;
                case 15:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_tuition);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_tuition);

                    break;
                case 16:

                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_water);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_water);

                    break;
                default:

                    // Unknown categories (index -1) share the collections background with case 3.
                    holder.iv_image.setDefaultImageResId(R.drawable.img_background_collections);
                    holder.iv_image.setErrorImageResId(R.drawable.img_background_collections);

                    break;
            }

        } catch (java.lang.OutOfMemoryError e) {
            // Only OutOfMemoryError from image handling is caught. It is logged and reported to
            // Crashlytics, and the row keeps whatever was set before the failure.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @NonNull
    @Override
    public BillerOffersAdapter.BillerOffersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = inflater.inflate(layoutId, parent, false);
        return new BillerOffersAdapter.BillerOffersViewHolder(clickListener, view);
    }

    /**
     * Holds one row's views and makes the whole row clickable, reporting the adapter position to
     * the listener.
     */
    public static class BillerOffersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private BillerOffersViewHolder.ClickListener clickListener;
        private final RelativeLayout layout_labels;
        private final AutofitTextView tv_label;
        private final NetworkImageView iv_image;

        public BillerOffersViewHolder(BillerOffersViewHolder.ClickListener clickListener, View itemView) {
            super(itemView);

            this.clickListener = clickListener;

            // The casts assume the inflated layout has these ids with these view types, otherwise
            // a ClassCastException is thrown.
            layout_labels = (RelativeLayout) itemView.findViewById(R.id.layout_labels);
            tv_label = (AutofitTextView) itemView.findViewById(R.id.tv_label);
            iv_image = (NetworkImageView) itemView.findViewById(R.id.iv_image);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row's data
                // is changing, so the listener should check the position before using it.
                clickListener.itemClicked(view, getAdapterPosition());
            }
        }

        public interface ClickListener {
            void itemClicked(View view, int position);
        }

    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread. The database lookups and the appends to the name and category lists therefore happen
     * off the main thread.
     */
    public class ItemFilter extends Filter {

        private ItemFilter() {}

        /**
         * Looks up a BillerCategory by id. If none exists, it saves a new one holding only that
         * id, so later lookups find a row. Any exception is printed and null is returned.
         */
        private BillerCategory fetchCategory(int categoryType) {

            try {

                Dao<BillerCategory, Integer> billerCategoryDao = helper.getDao(BillerCategory.class);
                BillerCategory billerCategory = billerCategoryDao.queryForId(categoryType);

                if (billerCategory == null) {

                    billerCategory = new BillerCategory();
                    billerCategory.setId(categoryType);
                    billerCategoryDao.createOrUpdate(billerCategory);
                }

                return billerCategory;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {

            if (constraint != null && constraint.length() > 0) {
                // Both the query and each label are lowercased, so matching ignores case. For
                // example, the query "ELEC" matches a label "Electric Co".
                constraint = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                // Always searches the full list, so each query starts from all items rather than
                // narrowing the previous result.
                final ArrayList<IDisplayableContent> list = originalData;
                final int count = list.size();

                // Sized to the full list, the largest number of matches possible.
                final ArrayList<IDisplayableContent> nList = new ArrayList<>(list.size());

                IDisplayableContent filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    // Matches the row's label: the display name, or the title when there is none.
                    String label = filterableString.getDisplayName() != null && !filterableString.getDisplayName().isEmpty()
                            ? filterableString.getDisplayName() : filterableString.getTitle();
                    // Items with no label are never matched.
                    if (label != null && label.toLowerCase().contains(constraint)) {
                        nList.add(filterableString);
                        // billers display info

                        filteredDataName.add(label);

                        // Recently paid rows are not Billers and have no subcategory to look up.
                        BillerCategory billerCategory = filterableString instanceof Biller
                                && ((Biller) filterableString).getSubCategory() != null
                                ? fetchCategory(((Biller) filterableString).getSubCategory().getId()) : null;

                        // An empty string stands in when no category is found, so the category
                        // list stays aligned with the name list.
                        if (billerCategory != null) {
                            filteredDataCategory.add(billerCategory.getCategoryName());
                        } else {
                            filteredDataCategory.add("");
                        }

                    }
                }
                filterResults.values = nList;
                filterResults.count = nList.size();
                return filterResults;
            } else {
                // A null or empty query returns the original list itself and adds no entries to
                // the name or category lists.
                FilterResults filterResults = new FilterResults();
                filterResults.values = originalData;
                filterResults.count = originalData.size();
                return filterResults;
            }

        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults results) {
            // The cast holds because both branches of performFiltering put an ArrayList in values.
            // notifyDataSetChanged redraws every row.
            filteredData = (ArrayList<IDisplayableContent>) results.values;
            notifyDataSetChanged();
        }
    }
}
