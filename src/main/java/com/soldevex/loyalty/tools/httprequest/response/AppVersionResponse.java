/*
 * Gson target for the app-version check: the current version string, whether an update is forced,
 * and six per-feature button strings.
 */
package com.soldevex.loyalty.tools.httprequest.response;

public class AppVersionResponse extends MessageResponse {

    public String appVersion;
    public boolean forceUpdate;

    public String redeemRewardsAppButton;
    public String cliqqShopAppButton;
    public String buyLoadAppButton;
    public String payBillsAppButton;
    public String peraPadalaAppButton;
    public String addEmoneyAppButton;
}
