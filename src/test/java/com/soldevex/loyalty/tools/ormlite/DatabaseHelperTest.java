/*
 * Imports server JSON into the ORMLite tables through each response's createOrUpdate, then reads
 * the rows back through the helper's DAOs and the catalogue loader. Each test opens its own
 * DatabaseHelper on the Robolectric application and closes it afterwards. The tests cover
 * re-importing the biller catalogue, storing a new bill payment and working out CliqqShop prices.
 */
package com.soldevex.loyalty.tools.ormlite;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.History.PaymentTransactions;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.Lists.Field;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.httprequest.response.AccountCliqqShopResponse;
import com.soldevex.loyalty.tools.httprequest.response.BillerResponse;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.CreateTransactionForBillerResponse;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.GetTransactionListResponse;
import com.soldevex.loyalty.tools.httprequest.response.CliqqShopResponse;
import com.soldevex.loyalty.tools.loaders.GetCliqqShopCatalogLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;

/** The tables (from R.raw.ormlite_config) that the catalogues and the payments are kept in. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper helper;

    @Before
    public void setUp() {
        helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        helper.close();
    }

    /** Pay bills: the form finds the biller's fields by id, also after the catalogue is refreshed. */
    @Test
    public void billerFieldsAreFoundByIdAfterEachRefresh() throws Exception {
        String catalogue = "{\"data\":{\"payables\":[{\"id\":5,\"name\":\"Power Co\",\"category_code\":1,"
                + "\"first_field\":\"Account Number\",\"first_field_format\":\"numeric\",\"first_field_width\":10,"
                + "\"second_field\":\"Account Name\",\"second_field_format\":\"text\",\"second_field_width\":30}]}}";
        // The same catalogue is imported twice to show that a refresh updates rows by id instead
        // of adding copies.
        new Gson().fromJson(catalogue, BillerResponse.class).createOrUpdate(helper);
        new Gson().fromJson(catalogue, BillerResponse.class).createOrUpdate(helper);

        Dao<Biller, Integer> billerDao = helper.getDao(Biller.class);
        Dao<Field, String> fieldDao = helper.getDao(Field.class);
        // The field is read again through its own DAO by the id the biller points to, so its label
        // and width come from the Field table.
        Field first = fieldDao.queryForId(billerDao.queryForId(5).getFirstField().getId());
        assertEquals("Account Number", first.getLabel());
        assertEquals(10, first.getWidth());
        // There are two rows, the first and second field, even after two imports.
        assertEquals(2, fieldDao.countOf());
    }

    /** A new voucher is kept as PENDING under its pay id; the history titles it with the biller. */
    @Test
    public void newVoucherIsPendingUnderItsPayIdTitledWithTheBiller() throws Exception {
        CreateTransactionForBillerResponse created = new CreateTransactionForBillerResponse();
        created.payID = "P1";
        created.amount = new BigDecimal("100");
        // The stored total is expected to take adjustedAmount (115), not amount (100).
        created.adjustedAmount = new BigDecimal("115");
        Biller biller = new Biller();
        biller.setItemCode("MER");
        biller.setName("Power Co");
        // Builds the history row from the created transaction and the biller, and the biller's
        // name becomes the row's title.
        GetTransactionListResponse.createOrUpdate(helper, created, biller);

        Dao<PaymentTransactions, String> dao = helper.getDao(PaymentTransactions.class);
        PaymentTransactions stored = dao.queryForId("P1");
        assertEquals("PENDING", stored.getStatus());
        assertEquals("Power Co", stored.getTitle());
        // toPlainString compares the number as text, so a scale such as 115.00 would fail this
        // check.
        assertEquals("115", stored.getTotalAmount().toPlainString());
    }

    /**
     * CliqqShop: an item costs the points of its price list (MAXLPTS: points plus the remaining
     * cash); an item known only from the account's orders costs its required points.
     */
    @Test
    public void shopItemCostsComeFromThePriceListElseFromTheRequiredPoints() throws Exception {
        // The dates run from 2020 to 2040, so every item is current on any day the test runs
        // before 2040.
        String dates = "\"fromDate\":\"2020-01-01T00:00:00Z\",\"thruDate\":\"2040-01-01T00:00:00Z\","
                + "\"loyaltyClaimExpiryDate\":\"2040-01-01T00:00:00Z\"";
        // Mug has a peso price and a 500 LPTS price, and Bag has 500 LPTS, 300 MAXLPTS and 50.00
        // remaining cash.
        String catalogue = "{\"productList\":[{\"name\":\"Mug\"," + dates + ",\"cliqqCodes\":[{\"cliqqCode\":\"M1\"}],"
                + "\"priceList\":[{\"amount\":\"100.00\",\"currency\":\"PHP\"},{\"amount\":\"500\",\"currency\":\"LPTS\"}]},"
                + "{\"name\":\"Bag\"," + dates + ",\"remainingCash\":\"50.00\",\"cliqqCodes\":[{\"cliqqCode\":\"B1\"}],"
                + "\"priceList\":[{\"amount\":\"500\",\"currency\":\"LPTS\"},{\"amount\":\"300\",\"currency\":\"MAXLPTS\"}]}]}";
        new Gson().fromJson(catalogue, CliqqShopResponse.class).createOrUpdate(helper);
        ArrayList<IDisplayableContent> items = new ArrayList<>();
        GetCliqqShopCatalogLoader.loadCliqqShopFromDatabase(helper, items);

        // Bag is read at index 0 although it was imported second, so the test depends on the order
        // the loader returns.
        CliqqShopItem bag = (CliqqShopItem) items.get(0);
        // initializeCSCosts must run before the cost getters are read.
        bag.initializeCSCosts();
        // Bag offers both LPTS 500 and MAXLPTS 300; MAXLPTS is chosen and brings the 50.00 cash
        // with it.
        assertEquals("MAXLPTS 300 + 50.00", bag.getCurrency() + " " + bag.getPointsCost() + " + " + bag.getRemainingCash());
        CliqqShopItem mug = (CliqqShopItem) items.get(1);
        mug.initializeCSCosts();
        // The PHP price is ignored, and only the LPTS amount becomes Mug's cost.
        assertEquals("LPTS 500", mug.getCurrency() + " " + mug.getPointsCost());

        // Cap (cliqq code X9) appears only in the account's orders, so its cost must come from the
        // order's own amount and currency.
        String orders = "{\"salesOrderList\":[{\"claimCode\":\"C9\",\"cliqqCode\":\"X9\",\"name\":\"Cap\","
                + "\"claimExpiry\":\"2040-01-01T00:00:00Z\",\"status\":\"Ordered\","
                + "\"amount\":\"200\",\"currency\":\"MAXLPTS\",\"remainingCash\":\"20.00\"}]}";
        new Gson().fromJson(orders, AccountCliqqShopResponse.class).createOrUpdate(helper);
        // The order row is keyed by its claim code, C9.
        CliqqShopItem cap = helper.getAccountCliqqShopDao().queryForId("C9").getCliqqShopItem();
        cap.initializeCSCosts();
        assertEquals("MAXLPTS 200 + 20.00", cap.getCurrency() + " " + cap.getPointsCost() + " + " + cap.getRemainingCash());
    }
}
