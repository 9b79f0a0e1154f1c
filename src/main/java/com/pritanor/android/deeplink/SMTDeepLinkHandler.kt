/*
 * Builds a broadcast Intent that carries a clicked link, custom and plain payloads and the click
 * source, then sends it to the app's own package. getSmtDeeplinkBroadcastIntent returns null on
 * any failure, and smtSendBroadcast ignores null, so the result of one can be passed straight to
 * the other.
 */
package com.pritanor.android.deeplink

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pritanor.android.logger.SMTLogger
import org.json.JSONObject

object SMTDeepLinkHandler {
    private val TAG:String =SMTDeepLinkHandler::class.java.simpleName


    fun getSmtDeeplinkBroadcastIntent(
        context: Context,
        itemLink: String?,
        customPayload: String?,
        normalPayload: String?,
        src: String
    ): Intent? {
        return try {
            val deeplinkIntent = Intent("com.smartech.EVENT_PN_INBOX_CLICK")
                .apply {
                    // Limits receivers to this app's own package.
                    setPackage(context.packageName)
                }

            val bundle = Bundle()
            // The link is stored under two keys.
            itemLink?.let {
                bundle.putString("clickDeepLinkPath", it)
                bundle.putString("smtDeeplink", it)
            }

            customPayload?.let {
                // Round-tripping through JSONObject rejects text that is not a JSON object, and
                // the throw makes the whole method return null.
                val payloadJson = JSONObject(it).toString()
                bundle.putString("clickCustomPayload", payloadJson)
                bundle.putString("smtCustomPayload", payloadJson)
            }
            bundle.putString("smtDeeplinkSource", src)

            normalPayload?.let {
                try {
                    bundle.putString("smtPayload", it)
                } catch (e: Throwable) {
                    SMTLogger.printStackTrace(e)
                }
            }

            deeplinkIntent.putExtras(bundle)
            deeplinkIntent
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    fun smtSendBroadcast(context: Context, intent: Intent?, src: String) {
        try {
            if (intent != null) {
                SMTLogger.internal(TAG,"$src click, deeplink is passing to app")
                context.sendBroadcast(intent)
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

}
