/*
 * Names the two launch triggers by their readable text values.
 */
package com.pritanor.android.inapp

enum class LaunchType(val value: String) {
    APP_LAUNCH("app launch"),
    FIRST_APP_LAUNCH("first app launch")
}
