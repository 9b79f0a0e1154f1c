/*
 * Holds the dates and reference number that gift and point history elements share.
 */
package com.soldevex.loyalty.tools.requests.response.history;

import java.util.Date;

public class HistoryResponseElement {
    public Date dateCompleted;
    public Date dateCreated;
    public String referenceNumber;

}
