/*
 * Generates the OrmLite table configuration file that the app loads at runtime instead of scanning
 * model annotations. Run main as a standalone program. It resolves an output path relative to the
 * working directory, prints that path, and has OrmLiteConfigUtil write one table entry for each
 * class in the classes array.
 */
package com.soldevex.loyalty.tools.ormlite;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.Account.Config;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.DailyDeals.AccountDeals;
import com.soldevex.loyalty.Models.DailyDeals.DailyDeals;
import com.soldevex.loyalty.Models.DailyDeals.RedeemedDeals;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.Models.History.RemittanceTransactions;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.BillerCategory;
import com.soldevex.loyalty.Models.Lists.BillerReceiptRemarks;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.Lists.Field;
import com.soldevex.loyalty.Models.Lists.News;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.Lotto.Lotto;
import com.soldevex.loyalty.Models.Notification;
import com.soldevex.loyalty.Models.RecentBiller;
import com.soldevex.loyalty.Models.RequiredPoints;
import com.soldevex.loyalty.Models.balances.Balance;

import java.io.File;

class DatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Each class listed here gets a table config entry. The set matches the tables the database
     * helper creates, so a new model class belongs here as well as in the helper's create, drop
     * and clear lists, and this tool must be rerun afterwards.
     */
    private static final Class<?>[] classes = new Class[] {
            Account.class, Balance.class, History.class, Contact.class,
            Notification.class, RequiredPoints.class, Biller.class,
            BillerCategory.class, AccountOffer.class, Field.class, News.class,
            Offer.class, Config.class, DailyDeals.class, AccountDeals.class, RedeemedDeals.class, Lotto.class, PaymentTransactions.class, AccountV2.class, CliqqShopItem.class, AccountCliqqShopItem.class, RecentBiller.class, RemittanceTransactions.class, BillerReceiptRemarks.class
    };
    
    public static void main(String[] args) throws Exception {
        
        // Change the relative path of the file to the native raw directory
        File file = new File("app/src/main/res/raw/ormlite_config.txt");
        // The path is relative, so the file lands under whatever directory the program was started
        // from. Printing the absolute path shows where it was actually written.
        System.out.println(file.getAbsolutePath());
        // The helper reads this file back through its raw resource id, so it must end up in the
        // res/raw directory to be used.
        writeConfigFile(file, classes);
    }

}
