/*
 * Holds Xiaomi push settings: disabled by default, with intervals of 60 and 7.
 */
package com.pritanor.android.utility.xiaomi

class SMTXiaomiPushConfig {
    var isXiaomiPushEnabled: Boolean = false
    var tokenSendInterval: Int = 60
    var tokenRefreshInterval: Int = 7
    var enableXiaomiPushFor: ArrayList<Int> = ArrayList()
}
