/*
 * Base RecyclerView adapter that shows a list of IDisplayableContent items as rows with an image,
 * a title and a subtitle. Subclasses supply the row layout through getLayout and the tap action
 * through the abstract onClick. onCreateViewHolder inflates that layout into a ListViewHolder, and
 * onBindViewHolder fills it from the item at the row's position. The inner holder looks up its
 * views once, forwards taps back to the adapter, and offers the setters that subclasses call while
 * binding. Setter failures, including null text or views missing from the layout, are caught and
 * sent to Crashlytics rather than thrown.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;

import java.net.URL;
import java.util.List;

import me.grantland.widget.AutofitTextView;

abstract class AbstractListAdapter extends RecyclerView.Adapter<AbstractListAdapter.ListViewHolder> {

    /**
     * Shared Crashlytics instance; the holder's catch blocks report through the same object.
     */
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Items backing the rows, indexed by adapter position and held by reference. May be null, in
     * which case getItemCount is 0 and onBindViewHolder binds nothing.
     */
    public final List<IDisplayableContent> data;
    public final LayoutInflater inflater;

    /**
     * Returns the context the inflater was built from, so subclasses need no separate context
     * field.
     */
    public Context getContext() {
        return inflater.getContext();
    }

    public AbstractListAdapter(Context context, List<IDisplayableContent> data) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        // Adds the concrete subclass name to the Crashlytics log, so a later crash report shows
        // which list adapter was in use.
        crashlytics.log("ListAdapter type: " + this.getClass().getSimpleName());
    }

    @NonNull
    @Override
    public AbstractListAdapter.ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row layout's own layout params apply.
        View view = inflater.inflate(getLayout(), parent, false);
        return new AbstractListAdapter.ListViewHolder(inflater.getContext(), view);
    }

    @Override
    public void onBindViewHolder(@NonNull AbstractListAdapter.ListViewHolder holder, int position) {
        if (data != null) {
            IDisplayableContent element = data.get(position);
            // Default binding uses R.drawable.missing as placeholder and error image; subclasses
            // that override binding can pick their own.
            holder.setImage(element.getImageURL(), R.drawable.missing);
            holder.setTitle(element.getTitle());
            holder.setSubtitle(element.getSubtitle());
        }
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * Called when the user clicks the row.
     *
     * @param viewHolder the clicked row.
     */
    private void onClick(ListViewHolder viewHolder, int rowIndex) {
        // Resolves the row index to its item and hands both to the subclass. If the tap arrives
        // while the position is unknown (RecyclerView.NO_POSITION, -1) or data is null, the lookup
        // throws, the exception is printed and the tap is ignored.
        try {
            onClick(viewHolder, this.data.get(rowIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When extended, use this method to bind the event of clicking the row.
     *
     * @param viewHolder    the clicked row
     * @param displayable   the content shown in the clicked row.
     */
    public abstract void onClick(ListViewHolder viewHolder, IDisplayableContent displayable);

    /**
     * When extended, use this method to provide the resource for the layout.
     *
     * @return the layout ID of the row of the list.
     */
    public abstract int getLayout();

    /**
     * the holder for the view.
     */
    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View layout;
        public NetworkImageView iv_img;
        public final AutofitTextView tv_title;
        public final TextView tv_subtitle;
        public final TextView tv_separator;
        public final View layout_product;
        public Context context;

        /**
         * Looks up every view once. Any id missing from the row layout leaves that field null, and
         * the setters absorb the resulting exception. The whole row is the click target.
         */
        public ListViewHolder(Context context, View view) {
            super(view);
            this.layout = view;
            this.context = context;
            layout.setOnClickListener(this);
            this.tv_title = view.findViewById(R.id.tv_title);
            this.tv_separator = view.findViewById(R.id.separator);
            this.tv_subtitle = view.findViewById(R.id.tv_subtitle);
            this.layout_product = view.findViewById(R.id.layout_product);
            try {
                // The image view is optional: rows without iv_image skip this setup. It starts
                // transparent with no URL and uses R.drawable.missing as both default and error
                // image until setImage replaces them. OutOfMemoryError is caught too, so a
                // low-memory failure leaves the row without an image instead of ending the app.
                this.iv_img = view.findViewById(R.id.iv_image);
                if (this.iv_img != null) {
                    this.iv_img.setDefaultImageResId(R.drawable.missing);
                    this.iv_img.setErrorImageResId(R.drawable.missing);
                    this.iv_img.setImageResource(android.R.color.transparent);
                    this.iv_img.setImageUrl(null, ImageCacheManager.getImageLoader());
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the subtitle's line height in pixels. The fallback 18 is returned when reading
         * fails, for example when the layout has no tv_subtitle and the field is null.
         */
        public int getSpannableSubtitleHeight() {
            try {
                return this.tv_subtitle.getLineHeight();
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
            return 18;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place in the adapter, not necessarily the
            // position it was last bound at.
            AbstractListAdapter.this.onClick(this, getAdapterPosition());
        }

        public View getLayout() {
            return layout;
        }

        public void setImage(String url, int defaultImage) {
            try {

                // Placeholder and error image are set on every call because a recycled holder may
                // have been bound with a different default. setImageResource(0) clears the
                // previous row's picture before the new load starts.
                if (this.iv_img != null) {
                    this.iv_img.setDefaultImageResId(defaultImage);
                    this.iv_img.setErrorImageResId(defaultImage);
                    this.iv_img.setImageResource(0);
                    try {
                        new URL(url);
                        this.iv_img.setImageUrl(url, ImageCacheManager.getImageLoader());
                    } catch (OutOfMemoryError | Exception e) {
                        this.iv_img.setImageUrl(null, ImageCacheManager.getImageLoader());
                        this.iv_img.setImageDrawable(null);
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        /**
         * The three visibility methods switch a row between a header (setSeparator: separator
         * shown, product layout gone), a product row (hideSeparator) and a row showing neither
         * (hideOffer).
         */
        public void hideSeparator() {
            try {
                this.tv_separator.setVisibility(View.GONE);
                this.layout_product.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        public void hideOffer() {
            try {
                this.tv_separator.setVisibility(View.GONE);
                this.layout_product.setVisibility(View.GONE);
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        public void setSeparator(String separator) {
            try {
                // A null separator is turned into an exception so it gets reported, and the views
                // keep their current state.
                if (separator == null)
                    throw new NullPointerException("Could not set title of an entry in the list to null.");
                this.tv_separator.setText(separator);
                this.tv_separator.setVisibility(View.VISIBLE);
                this.layout_product.setVisibility(View.GONE);
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        public void setTitle(String title) {
            try {
                // Null is rejected the same way: it is reported, and the title keeps whatever text
                // the recycled row already had.
                if (title == null)
                    throw new NullPointerException("Could not set title of an entry in the list to null.");
                this.tv_title.setText(StringUtils.fromHtml(title));
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        /**
         * Strips tags line by line, then drops everything up to the first remaining '>', so a tag
         * cut off across lines is also removed. "&nbsp;" and "&amp;" are deleted, not turned into
         * characters; other entities stay.
         */
        private String removeHtml(String toRemove) {
            return toRemove.replaceAll("<(.*?)\\>", "")
                    .replaceAll("<(.*?)\\\n", "")
                    .replaceFirst("(.*?)\\>", "")
                    .replaceAll("&nbsp;", "")
                    .replaceAll("&amp;", "");
        }

        /**
         * Plain-text variant for news items: tags are stripped by removeHtml rather than rendered
         * through StringUtils.fromHtml.
         */
        public void setTitleNews(String title) {
            try {
                if (title == null)
                    throw new NullPointerException("Could not set title of an entry in the list to null.");
                this.tv_title.setText(removeHtml(title));
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        public void setSubtitle(String subtitle) {
            try {
                if (subtitle == null)
                    throw new NullPointerException("Could not set subtitle of an entry in the list to null.");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.tv_subtitle.setText(StringUtils.fromHtml(subtitle), TextView.BufferType.SPANNABLE);
                } else {
                    this.tv_subtitle.setText(StringUtils.fromHtml(subtitle), TextView.BufferType.SPANNABLE);
                }
                // Clears compound drawables so a recycled row that was bound with
                // setSubtitleWithRightDrawable does not keep its icon.
                this.tv_subtitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }


        /**
         * Draws the icon to the right of the subtitle at its intrinsic size. A null drawable
         * removes any icon left over from an earlier binding.
         */
        public void setSubtitleWithRightDrawable(String subtitle, Drawable rightDrawable) {
            try {
                if (subtitle == null)
                    throw new NullPointerException("Could not set subtitle of an entry in the list to null.");
                this.tv_subtitle.setText(StringUtils.fromHtml(subtitle));
                if (rightDrawable != null) {
                    this.tv_subtitle.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
                } else {
                    this.tv_subtitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        /**
         * News variant of setSubtitle: shows removeHtml output as plain text and clears any
         * compound drawable.
         */
        public void setSubtitleNews(String subtitle) {
            try {
                if (subtitle == null)
                    throw new NullPointerException("Could not set subtitle of an entry in the list to null.");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.tv_subtitle.setText(removeHtml(subtitle));
                } else {
                    this.tv_subtitle.setText(removeHtml(subtitle));
                }
                this.tv_subtitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        /**
         * Sets already styled text as given, with no HTML parsing, and clears compound drawables.
         */
        public void setSpannableSubtitle(Spannable subtitle) {
            try {
                if (subtitle == null)
                    throw new NullPointerException("Could not set subtitle of an entry in the list to null.");
                this.tv_subtitle.setText(subtitle);
                this.tv_subtitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        /**
         * Same as the overload above, but the caller picks the buffer type; for example, SPANNABLE
         * lets the text's spans be changed after it is set.
         */
        public void setSpannableSubtitle(SpannableStringBuilder subtitle, TextView.BufferType bufferType) {
            try {
                if (subtitle == null)
                    throw new NullPointerException("Could not set subtitle of an entry in the list to null.");
                this.tv_subtitle.setText(subtitle, bufferType);
                this.tv_subtitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }


    }
}
