/*
 * Defines how in-app message events, dismissals and batches of tracked events are recorded and
 * flushed.
 */
package com.pritanor.android.inapp

import com.pritanor.android.data.InAppRule
import org.json.JSONArray

interface InAppEventRecorder {
    fun recordInAppEvent(eventId: Int, inAppRule: InAppRule, url: String? = null)
    fun trackEvents(events: JSONArray)
    fun recordInAppDismissEvent(isRecordInAppDismissEent:Boolean)
    fun flushEvents()
}
