/*
 * Holds the account profile from the server: names, birthday, address, contact details, total
 * points, per-card amounts as maps of key to number, brand point counts and raffle entries. handle
 * does nothing with the context and returns false, so this response takes no action of its own.
 */
package com.soldevex.loyalty.tools.requests.response;

import android.content.Context;

import com.soldevex.loyalty.Exceptions.CliqqException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AccountResponse extends Response {
    public InnerAccount account;

    @Override
    public boolean handle(Context context) throws CliqqException {
        return false;
    }

    public class InnerAccount {
        public String lastName;
        public String middleName;
        public String firstName;
        public Date birthday;
        public String address;
        public BigDecimal totalPoints;
        public List<Map<String,BigDecimal>> cards;
        public List<BrandPoint> brandPoints;
        public List<RaffleEntry> raffleEntries;
        public String gender;
        public String email;
        public Boolean isEmailVerified;
        public Date dateCreated;
    }

    public class BrandPoint {
        public BigDecimal count;
        public String name;
        public String imageUrl;
    }

    public class RaffleEntry {
        public String name;
        public String imageUrl;
        public BigDecimal count;
    }

}
