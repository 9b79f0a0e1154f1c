/*
 * Holds the reference number and the created and completed dates that all history reply elements
 * share.
 */
package com.soldevex.loyalty.tools.httprequest.response.history;

import java.util.Date;

public class HistoryResponseElement {

    public String referenceNumber;
    public Date dateCreated;
    public Date dateCompleted;

}
