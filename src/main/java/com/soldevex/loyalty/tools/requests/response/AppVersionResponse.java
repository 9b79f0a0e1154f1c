/*
 * Extends MessageResponse with a single appVersion string taken from the response body.
 */
package com.soldevex.loyalty.tools.requests.response;

public class AppVersionResponse extends MessageResponse {
    public String appVersion;
}
