/*
 * Shows News items in rows built from row_news, and opens a detail screen for a tapped news item,
 * passing it as the "news" extra.
 */
package com.soldevex.loyalty.Adapters.ListAdapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.soldevex.loyalty.Models.Lists.News;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.screens.news.NewsDetailsActivity;

import java.util.List;

public class NewsAdapter extends AbstractListAdapter {

	public NewsAdapter(Context ctx, List<IDisplayableContent> data) {
		super(ctx, data);
	}

	@Override
	public void onClick(ListViewHolder holder, IDisplayableContent displayable) {
		// Taps on items that are not News are ignored.
		if (displayable instanceof News) {
			News news = (News) displayable;
			Intent i = new Intent(getContext(), NewsDetailsActivity.class);
			i.putExtra("news", news);
			getContext().startActivity(i);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull final ListViewHolder holder, final int position) {
		try {

            // Positions at or past the list size leave the row untouched.
            if (data != null && data.size() > position) {
                IDisplayableContent content = data.get(position);

                // Any failure here, including a non-News item failing this cast, is logged and the
                // row falls back to the base class binding; an OutOfMemoryError from image loading
                // is only printed.
                News news = (News)content;
                String title = content.getTitle();
                String blurb = news.getBlurb();

                holder.setTitleNews(title);
                holder.setSubtitleNews(blurb);
                holder.setImage(content.getImageURL(), R.drawable.redeem_default_news);

            }
        } catch (Exception e) {
            Log.e("NewsAdapter", null, e);
			super.onBindViewHolder(holder, position);
		} catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
	}

	@Override
	public int getLayout() {
		return R.layout.row_news;
	}
}
