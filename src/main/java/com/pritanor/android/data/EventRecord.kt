/*
 * Holds one event as five lateinit strings; reading any before assignment throws.
 */
package com.pritanor.android.data

class EventRecord {
    lateinit var id: String
    lateinit var eventSource: String
    lateinit var eventName: String
    lateinit var eventPayload: String
    lateinit var eventDate: String
}
