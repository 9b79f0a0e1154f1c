/*
 * Shows the payment card from the card_cliqqpayment layout and reuses the wallet balance cache
 * keys; refreshing does nothing because the card makes no request.
 */
package com.soldevex.loyalty.Fragments.card;

import com.soldevex.loyalty.R;

public class FragmentPaymentsCard extends FragmentCard {
    @Override
    public String getCacheBalance() {
        return "wallet_balance";
    }

    @Override
    public String getCacheLastUpdatedKey() {
        return "wallet_last_updated";
    }

    @Override
    public int getLayoutID() {
        return R.layout.card_cliqqpayment;
    }

    @Override
    public void onRefresh() {
        //NO API CALL NEEDED
    }
}
