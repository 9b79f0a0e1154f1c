/*
 * Plain Gson target for an account response: names, contact details, total points, per-card values
 * and lists of raffle entries and brand points; handle returns false without acting.
 */
package com.soldevex.loyalty.tools.httprequest.response;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AccountResponse extends com.soldevex.loyalty.tools.httprequest.response.Response {
    public AccountResponse.InnerAccount account;

    @Override
    public boolean handle(Context context) {
        return false;
    }

    public class InnerAccount {
        public List<RaffleEntry> raffleEntries;
        public String firstName;
        public String lastName;
        public String middleName;
        public BigDecimal totalPoints;
        public String address;
        public Date birthday;
        public String gender;
        public Date dateCreated;
        public String email;
        /**
         * Boxed, so a flag missing from the JSON stays null rather than false.
         */
        public Boolean isEmailVerified;
        /**
         * Each card arrives as a JSON object whose values are numbers, read as a map from key to
         * BigDecimal.
         */
        public List<Map<String, BigDecimal>> cards;
        public List<BrandPoint> brandPoints;
    }

    public class RaffleEntry {
        public BigDecimal count;
        public String name;
        public String imageUrl;
    }

    public class BrandPoint {
        public String name;
        public BigDecimal count;
        public String imageUrl;
    }
}
