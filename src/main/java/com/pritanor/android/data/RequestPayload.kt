/*
 * Models a request as a tree of mutable objects: the top level holds scalar fields and four nested
 * sections, and event items carrying attribute lists can sit both in the conversion section and in
 * the header's event group.
 */
package com.pritanor.android.data

class RequestPayload {
    /**
     * The only nullable field; every other property starts with a non-null default.
     */
    var referrer:String? = null
    var priority = 0
    var timestamp:Long = 0
    var statusCode = 0
    var enabled = false
    var appId = "0"
    /**
     * Starts at -1, while the nearby counters start at 0.
     */
    var pageIndex = -1
    var deviceId = ""
    var userId = ""
    var sessionId = "0"
    var packageName = ""
    /**
     * Each section is built eagerly, so callers can set nested fields without null checks.
     */
    var header = PayloadHeader()
    var conversionInfo = ConversionInfo()
    var productList = ProductList()
    var settings = ConfigSettings()
    var campaign = ""
    var clientVersion = "0"
    var installSource = ""
    var attemptCount = 0


    class ConfigSettings {
        var debugEnabled = false
        var appKey = ""
        var baseUrl = ""
        var region = ""
        var environment = ""
        var logLevel = ""
    }

    class ProductItem {
        var productId:String = ""
        var productName:String = ""
    }

    class ProductList {
        var productIds = arrayListOf<String>()
        var products = arrayListOf<ProductItem>()
    }


    class ConversionInfo {
        var conversionId = ""
        /**
         * Holds a single item alongside a list; nothing here keeps the two in step.
         */
        var item = EventItem()
        var items = arrayListOf<EventItem>()
    }

    class PayloadHeader {
        var headerId = ""
        var headerType = ""
        var events = EventGroup()
        var ids = arrayListOf<String>()
        var tags = arrayListOf<String>()
    }


    class EventGroup {
        var groupName = ""
        var items = arrayListOf<EventItem>()
    }

    class EventItem {
        var time:Long = 0
        var itemId = "0"
        var itemName = ""
        var itemType = ""
        var value = ""
        var label = ""
        var attributes = arrayListOf<EventAttribute>()
    }

    class EventAttribute{
        var attrValue = ""
        var attrKey = ""
        var attrName = ""
        var attrType = ""
    }


}
