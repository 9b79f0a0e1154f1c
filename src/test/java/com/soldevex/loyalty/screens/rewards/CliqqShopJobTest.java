package com.soldevex.loyalty.screens.rewards;

import static com.soldevex.loyalty.Launcher.dialogSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.misc.StoreLocatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import server.Shop;

/** A CLiQQ Shop item redeemed with points for delivery to a chosen store. */
@RunWith(RobolectricTestRunner.class)
public class CliqqShopJobTest extends MemberScreens {

    /** The item as the app stored it from the shop catalogue the home screen loads after logging in. */
    private CliqqShopItem shopItem(int quantity) throws Exception {
        // Product CS100 costs 200 points and has the given stock. With a stock of 5, a redemption
        // leaves 4, and the points go from 500 to 300.
        server.area(Shop.class).products.put("CS100", new Shop.Product("CS100", "Tumbler", "200", quantity));
        helper();
        // A one-slot array lets the polling lambda hand back the row it found, since a lambda
        // cannot assign a local variable.
        CliqqShopItem[] item = new CliqqShopItem[1];
        Launcher.waitFor(() -> (item[0] = stored(CliqqShopItem.class, "CS100")) != null);
        return item[0];
    }

    /** Places the order on the redeem screen: Continue, then the confirmation's PLACE ORDER. */
    private static void placeOrder(Activity redeem) {
        redeem.findViewById(R.id.btn_redeemReward).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_dialog_confirmation).performClick();
    }

    @Test
    public void anItemIsRedeemedForTheStoreChosenOnTheMap() throws Exception {
        CliqqShopItem item = shopItem(5);
        // The location permission is granted before the locator screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity details = Launcher.open(new Intent(app, CliqqShopDetailsActivity.class).putExtra("reward", item));
        details.findViewById(R.id.btn_storeLocator).performClick();
        StoreLocatorActivity locator = (StoreLocatorActivity) Launcher.awaitNext();
        // The store locator's page hands the chosen store back through the app's JavaScript interface.
        ((StoreLocatorActivity.HtmlReaderJavaScriptInterface) shadowOf(locator.getBrowser()).getJavascriptInterface("HtmlViewer"))
                .showHTML("<html><head></head><body>{\"storeNumber\":\"42\",\"storeName\":\"Ayala\",\"storeAddress\":\"Makati\"}</body></html>");
        // Handing over the chosen store makes the app open the redeem screen.
        Activity redeem = Launcher.awaitNext();
        placeOrder(redeem);
        // The store number 42 from the page is shown, and sent, as "0042".
        Launcher.waitFor(() -> dialogSays("You have successfully redeemed Tumbler. Present the barcode to your chosen branch at store 0042 - Ayala"));

        Shop.Order order = server.area(Shop.class).orders.get(ME).get(0);
        assertEquals("0042", order.deliveryLocationId);
        assertEquals(new BigDecimal("300"), member.totalPoints);
        assertEquals("4", server.area(Shop.class).products.get("CS100").availableQuantity);
    }

    @Test
    public void aFailedRedemptionShowsAsFailed() throws Exception {
        // With no stock the server refuses the order. The store is set on the item directly and
        // the redeem screen is opened without the map.
        CliqqShopItem item = shopItem(0);
        item.setStoreNumber("0042");
        item.setStoreName("Ayala");
        Activity redeem = Launcher.open(new Intent(app, RedeemCliqqShopActivity.class).putExtra("data", item));
        placeOrder(redeem);
        Launcher.waitFor(() -> dialogSays("The item is out of stock."));
        assertTrue(server.area(Shop.class).orders.isEmpty());
        // The failed order leaves the 500 points from setup untouched.
        assertEquals(new BigDecimal("500"), member.totalPoints);
    }
}
