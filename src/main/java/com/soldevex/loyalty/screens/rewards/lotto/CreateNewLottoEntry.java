/*
 * Lets the user pick lotto numbers for a reward from a grid of numbered buttons and shows the
 * picks in a strip of slots. onCreate reads the reward and the button count from the intent.
 * initialize then builds the grid, adding the reward's given number when it falls on the grid,
 * before setupSelectedLottoEntries draws the strip, so that number fills the first slot. Each grid
 * click toggles a number in lottoEntries and redraws the strip. Submit passes the list to
 * VerifyNewLottoEntry only when every slot is filled, and close returns to the rewards catalog
 * with the reward.
 */
package com.soldevex.loyalty.screens.rewards.lotto;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.rewards.RewardsCatalogActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.DialogUtils;

import java.util.ArrayList;

public class CreateNewLottoEntry extends CliqqActivity implements View.OnClickListener {

    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Chosen numbers in the order picked. The given number is included, so it counts toward
     * numbersToSelect.
     */
    private final ArrayList<Integer> lottoEntries = new ArrayList<>();
    /**
     * Total slots, given number included, parsed from the reward.
     */
    private int numbersToSelect;
    private int numberOfButtons;
    /**
     * Column counts tried in order; the first that divides numberOfButtons wins, and since 1
     * divides any count the loop always picks one.
     */
    private final int[] divisor = {7, 5, 3, 2, 1};
    private ImageButton btn_close;
    private Button btn_submit;
    private Offer reward;
    private TextView scrollToRight;

    /**
     * Lays out numbers 1 to numberOfButtons in rows. Examples: 25 buttons give 5 columns by 5
     * rows, 42 give 7 by 6, 9 give 3 by 3, and 11 give 1 column of 11 rows.
     */
    private void initialize() {
        LinearLayout layout = findViewById(R.id.layout_for_buttons);
        int nColumns = 5, nRows = 5;
        for(int i: divisor){
            Boolean test = numberOfButtons % i == 0;
            if(test){
                nColumns = i;
                nRows = numberOfButtons / i;
                break;
            }
        }

        // Gap taken off each button's share of the width: 5 for 7 columns, 10 for 5, and 50 for
        // any other count.
        int margin_inner_size = 50;
        switch (nColumns){
            case 7:
                margin_inner_size = 5;
                break;
            case 5:
                margin_inner_size = 10;
                break;
        }

        double screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels * 0.70;
        double screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels * 0.60;
        // Sizes come from the raw display metrics. Example with 1080x1920 pixels and 5 columns:
        // buttonSize = floor(756 / 5 - 10) = 141, and paddingHeight = floor((1152 / 5 - 141.2) / 2
        // - 5) = 39. A negative padding falls back to 10.
        int buttonSize = (int) Math.floor((screenWidth / (double) nColumns) - margin_inner_size);
        int paddingHeight = (int) Math.floor((((screenHeight / (double)  nRows) - ((screenWidth / (double) nColumns) - margin_inner_size)) / 2) - 5);
        paddingHeight = (paddingHeight >= 0 ) ? paddingHeight : 10;

         // Calculate margin between columns
        double widthOfButtons = nColumns * buttonSize;
        double unCompressedButtonsWidth = Resources.getSystem().getDisplayMetrics().widthPixels * 0.80;
        // Spreads what is left of 80% of the display width across the columns. In the same
        // example, floor((864 - 5 * 141) / 5) = 31px goes before every column except the first.
        int marginBetweenColumns = (int) Math.floor(((unCompressedButtonsWidth) - widthOfButtons) / (double) nColumns);

        for (int i = 0; i < nRows; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            for (int j = 0; j < nColumns; j++) {
                Button btn = new Button(CreateNewLottoEntry.this);
                // Numbers are 1-based and run row by row, so row 1, column 0 of a 5-column grid is
                // 6.
                int index = (i * nColumns) + (j+1);

                // The given number's button is disabled and its number added up front, so a click
                // can never deselect it. A given number of 0 matches no button, because indexes
                // start at 1.
                if (index == reward.getGivenNumber()) {
                    btn.setClickable(false);
                    btn.setEnabled(false);
                    lottoEntries.add(reward.getGivenNumber());
                }
                btn.setTextColor(getResources().getColor(R.color.lotto_fineprint));
                btn.setText("" + index);

                //if j = 0, it is the first column, so don't set a left margin
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
                if(j == 0){
                    params.setMargins(0, paddingHeight, 0, paddingHeight);
                }else{
                    params.setMargins(marginBetweenColumns, paddingHeight, 0, paddingHeight);
                }

                btn.setLayoutParams(params);
                btn.setTag(index);
                btn.setBackgroundResource(R.drawable.lotto_button);
                btn.setOnClickListener(CreateNewLottoEntry.this);
                row.addView(btn);
            }
            layout.addView(row);
        }
    }

    /**
     * Shows how many numbers the user still picks: one less than numbersToSelect when the reward
     * has a non-zero given number, so 6 slots with a given number read CHOOSE 5.
     */
    private void setNumbersToSelectLabel(){
        TextView tv_numbers_to_choose = findViewById(R.id.tv_numbers_to_choose);
        int number = numbersToSelect;
        if(reward != null && reward.getGivenNumber() != 0){
            number -= 1;
        }
        tv_numbers_to_choose.setText("CHOOSE "+number+" LUCKY NUMBERS:");
    }

    /**
     * Rebuilds the strip from scratch on each call. It holds numbersToSelect disabled slot
     * buttons, filled in lottoEntries order, with the rest tagged "empty" and a thin separator
     * between neighbours.
     */
    private void setupSelectedLottoEntries() {
        LinearLayout l;
        l = findViewById(R.id.layout_for_selected_buttons);
        l.removeAllViews();

        int entry_width = (int) getResources().getDimension(R.dimen._50sdp);
        double separator_width = 1;
        // Separator height follows the display, for example 1920 * 0.12 / 1.5 = 153.6, which the
        // cast below cuts to 153px.
        double separator_height = (Resources.getSystem().getDisplayMetrics().heightPixels * .12) / 1.5 ;

        // Check for scrolling
        HorizontalScrollView horizontalScrollView = findViewById(R.id.sv_selectedbuttons);
        ViewTreeObserver vto = horizontalScrollView.getViewTreeObserver();
        // After layout, content wider than the scroller shows the scroll hint. Otherwise the strip
        // is re-centred with wrap-content width, once: new layout params lay it out again, which
        // would call the listeners (one is added on every redraw) again without end.
        vto.addOnGlobalLayoutListener(() -> {
            int extraSpace = (horizontalScrollView.getMeasuredWidth() - horizontalScrollView.getChildAt(0).getWidth());
            if(extraSpace < 0){
                scrollToRight = findViewById(R.id.tv_scroll_label);
                scrollToRight.setVisibility(View.VISIBLE);
            }else if (((FrameLayout.LayoutParams) l.getLayoutParams()).gravity != Gravity.CENTER) {
                FrameLayout.LayoutParams paramsH = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                l.setLayoutParams(paramsH);
            }
        });

        for (int j = 0; j < numbersToSelect; j++) {
            // build entry buttons
            Button entry = new Button(this);
            entry.setId(j);
            if(j < lottoEntries.size()){
                entry.setTag(lottoEntries.get(j));
                entry.setText(String.valueOf(lottoEntries.get(j)));

                // The given number keeps its own drawable; other filled slots alternate even and
                // odd drawables by slot position, not by the number itself.
                if(lottoEntries.get(j) == reward.getGivenNumber()){
                    entry.setBackgroundResource(R.drawable.lotto_given_button);
                }else if(j %2 == 0){
                    entry.setBackgroundResource(R.drawable.lotto_selected_even_button);
                }else{
                    entry.setBackgroundResource(R.drawable.lotto_selected_odd_button);
                }

            }else{
                entry.setTag("empty");
                entry.setBackgroundResource(R.drawable.lotto_empty_button);
            }

            entry.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            entry.setTextColor(getResources().getColor(R.color.lotto_fineprint));
            LinearLayout.LayoutParams entry_params = new LinearLayout.LayoutParams(entry_width, entry_width);
            entry.setLayoutParams(entry_params);
            entry.setEnabled(false);
            l.addView(entry);

            // No separator follows the last slot, so n slots get n - 1 separators.
            if(j != numbersToSelect-1) {
                // build separator
                View separator = new View(this);
                TableRow.LayoutParams separatorParam = new TableRow.LayoutParams((int) separator_width, (int) separator_height);
                separator.setLayoutParams(separatorParam);
                separator.setBackgroundColor(Color.rgb(50,50,50));
                // The params are read back, given 40px side margins, and set again.
                separatorParam = (TableRow.LayoutParams) separator.getLayoutParams();
                separatorParam.setMargins(40,0,40,0);
                separator.setLayoutParams(separatorParam);
                l.addView(separator);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view.equals(btn_close)){
            // CLEAR_TOP with SINGLE_TOP returns to a catalog activity already in the task, closing
            // those above it, instead of starting another one.
            Intent intent = new Intent(CreateNewLottoEntry.this, RewardsCatalogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("reward", reward);
            startActivity(intent);
        }else if(view.equals(btn_submit)) {
            // The size check counts the given number; the error message subtracts it again so the
            // figure matches the label.
            if(lottoEntries.size() == numbersToSelect) {
                Intent intent = new Intent(CreateNewLottoEntry.this, VerifyNewLottoEntry.class);
                intent.putExtra("entries", lottoEntries);
                intent.putExtra("reward", reward);
                startActivity(intent);
            }else{
                int entries = numbersToSelect;
                if(reward != null && reward.getGivenNumber() != 0){
                    entries -= 1;
                }
                DialogUtils.displayDialog(this, "Error", "Must choose "+entries+" numbers to complete this entry.");
            }
        }else if(view.getTag() != "Submit"){
            // Grid buttons reach here with their Integer number as tag.
            int tag = (int) view.getTag();
            if(lottoEntries.size() > 0){
                Boolean exist = false;

                // A number already chosen is removed by position and its button reset. Otherwise
                // it is added only while slots remain, so clicking a new number on a full
                // selection changes nothing.
                for (int i = 0; i < lottoEntries.size(); i++){
                    if(lottoEntries.get(i) == tag){
                        view.setBackgroundResource(R.drawable.lotto_button);
                        lottoEntries.remove(i);
                        exist = true;
                        break;
                    }
                }

                if(!exist && lottoEntries.size() < numbersToSelect) {
                    view.setBackgroundResource(R.drawable.selected_lotto_button);
                    lottoEntries.add(tag);
                }
            }else{
                lottoEntries.add(tag);
                view.setBackgroundResource(R.drawable.selected_lotto_button);
            }
            setupSelectedLottoEntries();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_lotto_entry_v2);
        initializeAppBar(CreateNewLottoEntry.this);

        Intent intent = getIntent();
        // The reward arrives under "data" but is passed on under "reward".
        reward = (Offer) intent.getSerializableExtra("data");

        // parseInt runs outside the try, so a non-numeric count throws NumberFormatException out
        // of onCreate. numberOfButtons falls back to 25 when the extra is missing.
        numbersToSelect = Integer.parseInt(reward.getNumberToSelect());
        numberOfButtons = intent.getIntExtra("numberOfButtons", 25);
        setNumbersToSelectLabel();

        // initialize must run before setupSelectedLottoEntries because it adds the given number
        // that the strip shows. A failure here is printed and its message logged to Crashlytics,
        // leaving the screen partly built.
        try {
            initialize();
            setupSelectedLottoEntries();

            btn_close = findViewById(R.id.btn_close);
            if(btn_close != null){
                btn_close.setOnClickListener(this);
            }

            btn_submit = findViewById(R.id.btn_submit);
            if(btn_submit != null){
                btn_submit.setOnClickListener(this);
            }
        }catch(Exception e){
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
    }
}
