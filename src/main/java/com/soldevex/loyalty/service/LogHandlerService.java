/*
 * Sends one named event to Facebook App Events, to NetcoreUtils, or to both, chosen by a log type
 * string. logEvents builds a separate property container for each destination from parallel key
 * and value arrays: a Bundle for Facebook and a HashMap for NetcoreUtils. An empty container makes
 * the handler send the event without parameters.
 */
package com.soldevex.loyalty.service;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.soldevex.loyalty.Utils.NetcoreUtils;

import java.util.HashMap;

public class LogHandlerService {
    public static final String FACEBOOK_LOG = "Facebook";
    public static final String APPSEE_LOG = "Appsee";
    public static final String CLEVERTAP_LOG = "Clevertap";
    /**
     * Matches every branch in logEvents, so the event goes to each destination.
     */
    public static final String ALL_LOG ="All";

    private static void clevertapEventHandler(Context ctx,String eventName, HashMap<String, Object> properties){
        final NetcoreUtils nc = new NetcoreUtils();
        // The map is empty when either array is null or no keys were given, so the event is sent
        // without properties.
        if(properties.isEmpty()) {
            nc.trackEvent(eventName);
        } else{
            nc.trackEvent(eventName, properties);
        }
    }

    private static void facebookEventHandler(Context ctx,String eventName, Bundle properties){
        AppEventsLogger logger = AppEventsLogger.newLogger(ctx);
        if(properties.isEmpty()) {
            logger.logEvent(eventName);
        } else {
            logger.logEvent(eventName, properties);
        }
    }

    /**
     * Keys drive the loop: keys {a, b, c} with values {x} give a=x, b="-", c="-". Extra values are
     * ignored, and a repeated key keeps its last value.
     */
    private static HashMap<String, Object> getClevertapProperties(String[] propertiesKey, String[] propertiesValue) {
        HashMap<String, Object> clevertapProperties = new HashMap<>();
        if(propertiesKey != null && propertiesValue != null) {
            for (int i = 0; i < propertiesKey.length; i++) {
                if(propertiesValue.length > i){
                    clevertapProperties.put(propertiesKey[i], propertiesValue[i]);
                } else {
                    clevertapProperties.put(propertiesKey[i], "-");
                }
            }
        }
        return clevertapProperties;
    }


    /**
     * Builds the same pairs as getClevertapProperties, but as String entries in a Bundle.
     */
    private static Bundle getFacebookProperties(String[] propertiesKey, String[] propertiesValue) {
        Bundle facebookProperties = new Bundle();
        if(propertiesKey != null && propertiesValue != null) {
            for (int i = 0; i < propertiesKey.length; i++) {
                if(propertiesValue.length > i){
                    facebookProperties.putString(propertiesKey[i], propertiesValue[i]);
                } else {
                    facebookProperties.putString(propertiesKey[i], "-");
                }
            }
        }
        return facebookProperties;
    }

    /**
     * logType must not be null, since equals is called on it; a value matching none of the
     * constants logs nothing.
     */
    public static void logEvents(Context ctx,String logType, String eventName, String[] propertiesKey, String[] propertiesValue){
        //This method logs events to any analytics supported by the application
        if(logType.equals(FACEBOOK_LOG) || logType.equals(ALL_LOG)) {
            facebookEventHandler(ctx, eventName, getFacebookProperties(propertiesKey, propertiesValue));
        }

        if(logType.equals(CLEVERTAP_LOG) || logType.equals(ALL_LOG)) {
            clevertapEventHandler(ctx, eventName, getClevertapProperties(propertiesKey, propertiesValue));
        }
        if(logType.equals(APPSEE_LOG) || logType.equals(ALL_LOG)) {

        }
    }
}
