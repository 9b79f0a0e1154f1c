/*
 * Turns a push-amp network response into an SMTPushAmpResponse by parsing the raw body as one JSON
 * object. Each field is read in its own try block, so a bad field is logged and skipped while the
 * others still fill pushAmpData. These fields are the enable flag, the interval, the notification
 * list and the two scheduled lists. A null body returns an empty response, and parse failures are
 * logged rather than thrown.
 */
package com.pritanor.android.smartechpush.workmanager

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.models.SMTResponse
import com.pritanor.android.smartechpush.workmanager.models.SMTPushAmpResponse
import org.json.JSONObject

class SMTPushAmpParser {

    private val TAG = SMTPushAmpParser::class.java.simpleName
    private val KEY_PUSH_AMP_DATA = "pushAmpData"
    private val KEY_PUSH_AMP_ENABLED = "pa_enable"
    private val KEY_PUSH_AMP_INTERVAL = "pa_freq"
    private val KEY_PUSH_AMP_NOTIFICAIONS = "notifications"
    private val KEY_PUSH_AMP_SCHEDULED_NOTIFICAIONS = "schPn"
    private val KEY_PUSH_AMP_REMOVE_SCH_NOTIFICATIONS = "rmSchPn"


    /**
     * Returns a new SMTPushAmpResponse on every path, never null. Callers must check pushAmpData
     * and its lists, which stay unset when their JSON is missing or malformed.
     */
    internal fun parse(networkResponse: SMTResponse): SMTPushAmpResponse {
        val pushAmpResponse = SMTPushAmpResponse()
        if(networkResponse.response == null) {
            SMTLogger.v(TAG, "PushAmp response is null")
            return pushAmpResponse
        }
        
        try {
            pushAmpResponse.smtApiTypeID = networkResponse.smtApiTypeID
            // If the body is not a JSON object, this throws before pushAmpData is created, so the
            // outer catch returns a response holding only smtApiTypeID.
            val mainObject = JSONObject(networkResponse.response?: "")
            pushAmpResponse.pushAmpData = SMTPushAmpResponse.PushAmpData()
            try {
                // Only the value 1 enables push amp: 1 gives true, while 0, 2 or a missing key
                // give false.
                val enableFlag = mainObject.optInt(KEY_PUSH_AMP_ENABLED, 0)
                pushAmpResponse.pushAmpData?.apply {
                    paEnabled = enableFlag?.let {
                        enableFlag.takeIf { enableFlag != 0 && enableFlag == 1 }
                            ?.let { true } ?: false
                    }
                }
            } catch(pushAmpEnabledException: Throwable) {
                SMTLogger.printStackTrace(pushAmpEnabledException)
            }
            try {
                // optInt with no default yields 0 when the interval key is absent or not numeric.
                pushAmpResponse.pushAmpData?.paInterval = mainObject.optInt(KEY_PUSH_AMP_INTERVAL)
            } catch(pushAmpIntervalException: Throwable) {
                SMTLogger.printStackTrace(pushAmpIntervalException)
            }
            try {
                // The scheduled lists below check has() first, but this one does not, so a missing
                // key throws here and leaves notificationString unset.
                val notifications = mainObject.getJSONArray(KEY_PUSH_AMP_NOTIFICAIONS)
                val notList: ArrayList<String> = ArrayList()
                if (notifications.length() > 0) {
                    for (index in 0 until notifications.length()) {
                        // Each element is kept as its string form, so a nested object becomes its
                        // JSON text.
                        notList.add(notifications.get(index).toString())
                    }
                }
                pushAmpResponse.pushAmpData?.notificationString = notList
            } catch(notificationException: Throwable) {
                SMTLogger.printStackTrace(notificationException)
            }
            try {
                // When the key is absent, the field keeps its default instead of being set to an
                // empty list.
                if(mainObject.has(KEY_PUSH_AMP_SCHEDULED_NOTIFICAIONS)) {
                    val scheduledNotifications = mainObject.getJSONArray(KEY_PUSH_AMP_SCHEDULED_NOTIFICAIONS)
                    val scheduleList:ArrayList<String> = ArrayList()
                    if (scheduledNotifications.length() > 0) {
                        for (index in 0 until scheduledNotifications.length()) {
                            scheduleList.add(scheduledNotifications.get(index).toString())
                        }
                    }
                    pushAmpResponse.pushAmpData?.scheduledNotification = scheduleList
                }
            }catch (schNotiException: Throwable){
                SMTLogger.printStackTrace(schNotiException)
            }
            try {

                if(mainObject.has(KEY_PUSH_AMP_REMOVE_SCH_NOTIFICATIONS)){
                    val removeScheduledNo = mainObject.getJSONArray(KEY_PUSH_AMP_REMOVE_SCH_NOTIFICATIONS)
                    val removeList:ArrayList<String> = ArrayList()
                    if (removeScheduledNo.length() > 0) {
                        for (index in 0 until removeScheduledNo.length()) {
                            removeList.add(removeScheduledNo.get(index).toString())
                        }
                    }
                    pushAmpResponse.pushAmpData?.removeScheduledNotification = removeList
                }
            }catch (remSchNo: Throwable){
                SMTLogger.printStackTrace(remSchNo)
            }

        }catch(pushAmpParsingException: Throwable) {
            SMTLogger.printStackTrace(pushAmpParsingException)
        }
        return pushAmpResponse
    }
}
