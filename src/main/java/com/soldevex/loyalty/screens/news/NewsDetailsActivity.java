/*
 * Shows one news item passed in the launching intent under "news" and reports how long the screen
 * was open. In onCreate a Timer adds one to counter on the UI thread every second, onStop sends
 * the item's title and that count as an event through NetcoreUtils, and onDestroy cancels the
 * timer. If the extra is missing, MainActivity is started and setup stops before the timer or any
 * view is touched.
 */
package com.soldevex.loyalty.screens.news;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.toolbox.NetworkImageView;
import com.soldevex.loyalty.Models.Lists.News;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.MainActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.StringUtils;
import com.soldevex.loyalty.tools.TagHandler;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import me.grantland.widget.AutofitTextView;

public class NewsDetailsActivity extends CliqqActivity {
    /**
     * Seconds since onCreate, read in onStop; the timer is cancelled only in onDestroy, so it
     * keeps counting while the screen is stopped and each onStop reports the running total since
     * creation.
     */
    public int counter = 0;

    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_details);
        this.initializeAppBar(this);

        News news = (News)getIntent().getSerializableExtra("news");
        // Leaving early means timer stays null, which is why onDestroy checks it before
        // cancelling.
        if(news == null) {
            MainActivity.start(this);
            return;
        }

        // Timer Object
        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The increment is posted to the UI thread, so counter is only written on the same
                // thread where onStop reads it.
                runOnUiThread(() -> {
                    counter++;//increments by 1 every second.

                });
            }}, 0, 1000);//runs after 0 milliseconds(immediately) and then repeats every 1000 milliseconds(1 sec).

        TextView tv_title = (AutofitTextView) findViewById(R.id.tv_title);
        TextView tv_blurb = findViewById(R.id.tv_blurb);
        TextView tv_subtitle = findViewById(R.id.tv_subtitle);
        TextView tv_dateUpdated = findViewById(R.id.tv_dateUpdated);
        NetworkImageView iv_image = findViewById(R.id.iv_image);

        TagHandler tagHandler = new TagHandler();

        // Each view is null-checked, so a layout variant that lacks one of these views still shows
        // the rest.
        if(tv_title != null)
            tv_title.setText(StringUtils.fromHtml(news.getTitle(), tagHandler));
        if(tv_blurb != null)
            tv_blurb.setText(StringUtils.fromHtml(news.getBlurb(), tagHandler));
        if(tv_subtitle != null)
            tv_subtitle.setText(StringUtils.fromHtml(news.getDescription(), tagHandler));
        if(tv_dateUpdated != null)
            tv_dateUpdated.setText(DateUtils.displayGeneralDate(news.getDateLastUpdated()));

        String imageURL = news.getImageURL();
        // An empty URL is turned into null, so empty and missing URLs go down the same path and
        // neither gets the enlarge-on-click listener below.
        if(imageURL != null && imageURL.isEmpty()) imageURL = null;

        if(iv_image != null) {
            iv_image.setImageUrl(imageURL, ImageCacheManager.getImageLoader());
            iv_image.setDefaultImageResId(R.drawable.redeem_default_news);
            iv_image.setErrorImageResId(R.drawable.redeem_default_news);
            if(imageURL != null) {
                // imageURL is reassigned above, so the lambda needs this effectively final copy.
                final String dialogImageURL = imageURL;
                iv_image.setOnClickListener(v -> {
                    AlertDialog.Builder imageDialog = DialogUtils.createImageDialogBuilder(NewsDetailsActivity.this, dialogImageURL);
                    if(imageDialog != null)
                        imageDialog.create().show();
                });
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_news_info, menu);
        return true;
    }

   /**
    * Sends a "Promotion_View" event whose properties are the title and the time text, e.g. "12
    * seconds".
    */
   private void clevertapEventHandler(String newsTitle, String timeSpent){
        HashMap<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("news_title", newsTitle);
        eventProperties.put("time_spent_browsing", timeSpent);

       NetcoreUtils netcoreUtils = new NetcoreUtils();
       netcoreUtils.trackEvent("Promotion_View",eventProperties);
   }

    @Override
    public void onStop() {
        // The item is read from the intent again, and the event is skipped when it is absent.
        News news = (News)getIntent().getSerializableExtra("news");
        if(news != null)
            clevertapEventHandler(news.getTitle(),counter+" seconds");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if(timer != null)
            timer.cancel();
        super.onDestroy();
    }

}
