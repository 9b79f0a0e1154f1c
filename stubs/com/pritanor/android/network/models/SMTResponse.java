package com.pritanor.android.network.models;

/**
 * Stand-in for the Smartech SDK's network response (no registry serves it): the body and the API
 * type SMTPushAmpParser reads.
 */
public class SMTResponse {
    public String response;
    public Integer smtApiTypeID;
}
