/*
 * Registers the running device as a test device when a deeplink with host "smartech_sdk_td"
 * carries a non-empty auth key and an app id matching the configured one, by posting device
 * details to an add-test-device endpoint. handleDeeplink checks the link, addTestDevice sends a
 * POST with this object as its own response listener, and onResponseSuccess stores
 * isThisDeviceTestDevice = 1. Separately, updateTestDeviceStatus compares the device unique id
 * with the stored "guids" list, writes the same flag as 1 or 0, and either loads test in-app rules
 * or deletes the rules stored under "-1". Every method reads the context through the weak
 * reference and falls back to a default, or skips its work, once that reference is cleared.
 */
package com.pritanor.android.testdevice

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pritanor.android.Smartech
import com.pritanor.android.core.InfoProvider
import com.pritanor.android.core.TestDeviceNotifier
import com.pritanor.android.event.SMTEventCommonDataDump
import com.pritanor.android.inapp.InAppEventProcessor
import com.pritanor.android.inapp.InAppRuleParser
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.SMTEnumHttpMethodType
import com.pritanor.android.network.SMTNetworkManager
import com.pritanor.android.network.SMTRequestQueue
import com.pritanor.android.network.SMTResponseListener
import com.pritanor.android.network.models.SMTRequest
import com.pritanor.android.network.models.SMTResponse
import com.pritanor.android.preference.SMTGUIDPreferenceHelper
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.storage.InAppRuleStore
import com.pritanor.android.utility.SMTCommonUtility
import java.lang.ref.WeakReference
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * This class Manages the addition of current device as test device using deeplink
 */
class TestDeviceManager(private val contextRef: WeakReference<Context>) :
    SMTResponseListener {
    private val tag: String = TestDeviceManager::class.java.simpleName
    /**
     * Appends the common URL parameters from SMTEventCommonDataDump as a query string. If the
     * context is gone, or building the parameters throws, the bare path is returned so a request
     * can still be built.
     */
    private fun getEndPointUrl(): String {
        var url: String
        try {
            contextRef.get()?.let { context ->
                val parameters = SMTEventCommonDataDump(context).getURLParameters()
                // For example, parameters "a=1&b=2" give "v3/test_device/add?a=1&b=2".
                url = "v3/test_device/add?$parameters"
            } ?: run {
                url = "v3/test_device/add"
            }
        } catch (secureTypeCastingException: Throwable) {
            SMTLogger.printStackTrace(secureTypeCastingException)
            url = "v3/test_device/add"
        }
        return url
    }

    /**
     * Reads the base URL from the app preference key SMT_BASE_URL_ADD_TEST_DEVICE and returns an
     * empty string when the context has been cleared.
     */
    private fun getBaseUrl(): String {
        var baseUrl: String
        contextRef.get()?.let { context ->
            baseUrl = SMTPreferenceHelper.getAppPreferenceInstance(context.applicationContext, null)
                .getString("SMT_BASE_URL_ADD_TEST_DEVICE")
        } ?: run {
            baseUrl = ""
        }
        return baseUrl
    }

    /**
     * Returns true only when the URI host is "smartech_sdk_td" and isValidCredentials passes. A
     * null intent or null data, any other host, failed credentials, or a thrown error all give
     * false. osName is read only for the log line.
     */
    fun handleDeeplink(intent: Intent?): Boolean {
        try {
            intent?.data?.toString()?.let { data ->
                SMTLogger.v(tag, "Smartech deeplink data:: $data")
                val deeplinkUri = Uri.parse(data)
                val deeplinkHost = deeplinkUri.host
                SMTLogger.v(tag, "Smartech deeplinkhost: $deeplinkHost")

                // check if host is right or not.
                if(deeplinkHost == "smartech_sdk_td") {
                    val authKey = deeplinkUri.getQueryParameter("authKey")
                    val osName = deeplinkUri.getQueryParameter("osName")
                    val appIdFromDeeplink = deeplinkUri.getQueryParameter("appId")
                    // the auth key itself is never written to the log
                    val maskedAuthKey = if (authKey.isNullOrEmpty()) "" else "****"
                    SMTLogger.v(tag, "authkey=$maskedAuthKey - osName=$osName - appId=$appIdFromDeeplink")

                    // isValidCredentials reports its own failures through TestDeviceNotifier and
                    // the log, so this branch adds no error handling of its own.
                    if(isValidCredentials(authKey, appIdFromDeeplink)) {
                        SMTLogger.internal(tag, "data valid, making api call..")
                        contextRef.get()?.let { context ->
                            addTestDevice(authKey, 1, SMTCommonUtility.getClientId(context))
                        }
                        // True is returned even when the context was cleared and no request was
                        // sent, because this return is outside the context check.
                        return true
                    }
                }
            }
        } catch (smartechTDDeeplinkException: Throwable) {
            SMTLogger.printStackTrace(smartechTDDeeplinkException)
        }
        return false
    }

    /**
     * A client id of zero or less skips the network call and reports an error instead; for
     * example, cid 0 notifies "client id missing on appinit json". Otherwise the result arrives
     * later in onResponseSuccess or onResponseFailure, because this object is set as the listener.
     */
    fun addTestDevice(authKey: String?, tdSrc: Int, cid: Int) {
        if (cid > 0) {
            val requestBuilder = SMTRequest.Builder()
                .setHttpMethod(SMTEnumHttpMethodType.POST)
                .setBaseUrl(getBaseUrl())
                .setEndPoint(getEndPointUrl())
                .setParams(buildRequestParams(authKey, tdSrc, cid))
                .setApiId(SMTRequest.SMTApiTypeID.ADD_TO_TEST_DEVICE)
                .setResponseListener(this)

            // The request is handed to the shared network manager, and the method returns without
            // waiting for the response.
            SMTNetworkManager.getInstance(
                SMTRequestQueue.getInstance()
            ).processRequest(requestBuilder.build())
        } else {
            val clientIdNA = "client id missing on appinit json"
            SMTLogger.e(tag, clientIdNA)
            TestDeviceNotifier.notifyError(clientIdNA)
        }
    }

    /**
     * The failure message is forwarded as an info notification, not as an error, and the stored
     * test-device flag is left unchanged.
     */
    override fun onResponseFailure(response: SMTResponse) {
        try {
            SMTLogger.e(tag, "Add Test Device failure :: ${response.message}")
            TestDeviceNotifier.notifyInfo(response.message)
        } catch (responseRetrievalSecTypCastExp: Throwable) {
            SMTLogger.printStackTrace(responseRetrievalSecTypCastExp)
        }
    }

    /**
     * Writes the same isThisDeviceTestDevice key that updateTestDeviceStatus writes. If the
     * context is gone, only the notification is sent.
     */
    override fun onResponseSuccess(response: SMTResponse) {
        try {
            SMTLogger.v(tag, "Add Test Device success :: ${response.message}")
            contextRef.get()?.let { context ->
                SMTPreferenceHelper.getAppPreferenceInstance(
                    context,
                    null
                ).setInt("isThisDeviceTestDevice", 1)
            }
            TestDeviceNotifier.notifyInfo(response.message)
        } catch (responseRetrievalSecTypCastExp: Throwable) {
            SMTLogger.printStackTrace(responseRetrievalSecTypCastExp)
        }
    }

    /**
     * Only the first element of the array is used. The rules are parsed and stored only if its
     * "guids" list contains the device unique id; otherwise the rules under "-1" are deleted. A
     * null or empty array does nothing.
     */
    private fun processTestInAppRules(testInAppRules: JSONArray?) {
        try {
            testInAppRules?.let { inAppRules ->
                if (inAppRules.length() > 0) {
                    val inappDetails = inAppRules.optJSONObject(0)
                    val item = inappDetails?.optJSONArray("guids")

                    if (containsGuid(
                            Smartech.getInstance(contextRef).deviceUniqueId,
                            item
                        )
                    ) {
                        val testPayloads = InAppRuleParser().parseRules(inappDetails)
                        InAppRuleStore.getInstance(contextRef).insertRules(testPayloads)
                        // When the first parsed rule's conversion event id is 21 and the system
                        // in-app event list is empty, an event map with eventId 21 is passed
                        // straight to InAppEventProcessor. An event id that isn't numeric makes
                        // toInt throw, and the outer catch logs it.
                        if (testPayloads.size > 0 && testPayloads[0].getConversionInfo().getEvent()
                                .getEventId().toInt() == 21
                        ) {
                            if (Smartech.getInstance(contextRef).systemInAppEventList.size == 0) {
                                val params =
                                    java.util.HashMap<String, Any>()
                                params["eventId"] = 21
                                InAppEventProcessor.getInstance().processEvent(params)
                            }
                        }
                    } else {
                        clearTestDeviceId()
                    }
                }
            }
        } catch (testInAppRulesSecTypeCastExp: Throwable) {
            SMTLogger.printStackTrace(testInAppRulesSecTypeCastExp)
        }
    }

    /**
     * Checks the auth key first, so an empty key reports only the auth-key error. The deeplink app
     * id must be non-empty and equal to a configured app id that is itself non-empty. For example,
     * "X" against a configured "X" passes, while a missing config becomes "" and fails.
     */
    private fun isValidCredentials(
        authKey: String?,
        appIdFromDeeplink: String?
    ): Boolean {
        if (!authKey.isNullOrEmpty()) {
            val appConfig = InfoProvider.getInstance(contextRef).getAppInfo()
            val appId: CharSequence = appConfig?.getConfig()?.getAppId() ?: ""
            if (!appIdFromDeeplink.isNullOrEmpty() && appId.isNotEmpty() && appIdFromDeeplink == appId) {
                return true
            } else {
                val appIdInvalid = "appId is either empty or not valid"
                TestDeviceNotifier.notifyError(appIdInvalid)
                SMTLogger.e(tag, appIdInvalid)
            }
        } else {
            val authKeyEmpty = "auth key is empty"
            TestDeviceNotifier.notifyError(authKeyEmpty)
            SMTLogger.e(tag, authKeyEmpty)
        }
        return false
    }

    /**
     * Builds the body as a JSON array holding one object. If the context is cleared, that object
     * stays empty but is still returned. Missing device or app info becomes "NA", and osName is
     * always "android" whatever the deeplink carried.
     */
    private fun buildRequestParams(
        authKey: String?,
        tdSrc: Int,
        cid: Int
    ): JSONArray {
        val dataJsonObject = HashMap<String, Any?>()
        val jsonArray = JSONArray()
        val deviceDataUtility = InfoProvider.getInstance(contextRef)
        contextRef.get()?.let { context ->
            dataJsonObject["appId"] =
                SMTPreferenceHelper.getAppPreferenceInstance(
                    context,
                    null
                ).getString("app_id")
            dataJsonObject["authKey"] = authKey
            dataJsonObject["tdSrc"] = tdSrc
            dataJsonObject["cid"] = cid
            // The guid comes from the separate GUID preference store and oldGuid from the main app
            // preferences; both default to "".
            dataJsonObject["guid"] = SMTGUIDPreferenceHelper
                .getAppPreferenceInstance(
                    context, null
                ).getString("smt_guid", "")
            dataJsonObject["oldGuid"] =
                SMTPreferenceHelper.getAppPreferenceInstance(
                    context,
                    null
                ).getString("oldGuid", "")
            dataJsonObject["osName"] = "android"

            dataJsonObject["osVersion"] =
                deviceDataUtility.getDeviceInfo()?.getOsVersion() ?: "NA"
            dataJsonObject["appVersion"] =
                deviceDataUtility.getAppInfo()?.getAppVersion() ?: "NA"
            dataJsonObject["sdkVersion"] =
                deviceDataUtility.getAppInfo()?.getSdkVersion() ?: "NA"
            dataJsonObject["deviceMake"] =
                deviceDataUtility.getDeviceInfo()?.getDeviceMake() ?: "NA"
            dataJsonObject["deviceModel"] =
                deviceDataUtility.getDeviceInfo()?.getDeviceModel() ?: "NA"
        }
        jsonArray.put((JSONObject(dataJsonObject)))
        return jsonArray
    }

    /**
     * Opens the rule store with the application context and deletes the rules stored under id
     * "-1".
     */
    private fun clearTestDeviceId() {
        contextRef.get()?.let { context ->
            InAppRuleStore.getInstance(WeakReference(context.applicationContext)).deleteRules("-1")
        }
    }

    /**
     * Works the state out again from the stored guid list on every call. A test device gets flag 1
     * and has its rules processed; any other device gets flag 0 and has the "-1" rules deleted. If
     * the context is cleared, nothing is written. Errors go to printStackTrace, not to SMTLogger.
     */
    fun updateTestDeviceStatus(testInAppRules: JSONArray?) {
        try {
            contextRef.get()?.let { context ->
                if (isTestDevice()) {
                    SMTPreferenceHelper.getAppPreferenceInstance(
                        context,
                        null
                    ).setInt("isThisDeviceTestDevice", 1)
                    val isTestDeviceMsg = "This is a test device"
                    SMTLogger.v(tag, isTestDeviceMsg)
                    TestDeviceNotifier.notifyInfo(isTestDeviceMsg)
                    processTestInAppRules(testInAppRules)
                } else {
                    SMTPreferenceHelper.getAppPreferenceInstance(
                        context,
                        null
                    ).setInt("isThisDeviceTestDevice", 0)
                    clearTestDeviceId()
                }
            }
        } catch (inAppGuidValidationSecTyCastException: Throwable) {
            inAppGuidValidationSecTyCastException.printStackTrace()
        }
    }

    /**
     * Parses the "guids" preference as a JSON array. A value that doesn't parse throws, the
     * message is logged, and false is returned; a cleared context also gives false.
     */
    fun isTestDevice(): Boolean {
        try {
            contextRef.get()?.let { context ->
                val deviceUUID = SMTPreferenceHelper.getAppPreferenceInstance(
                    context, null
                ).getString("guids")
                val guidsJSONArray = JSONArray(deviceUUID)
                return containsGuid(
                    Smartech.getInstance(contextRef).deviceUniqueId,
                    guidsJSONArray
                )
            }
        } catch (isTestDeviceSecTypeCastExp: Throwable) {
            SMTLogger.e(tag, isTestDeviceSecTypeCastExp.message.toString())
        }
        return false
    }

    /**
     * Scans the array in order using equals, so only string elements equal to guid match, and a
     * numeric element never does. A null array gives false.
     */
    fun containsGuid(guid: String, guidsArray: JSONArray?): Boolean {
        guidsArray?.let { guids ->
            for (i in 0 until guids.length()) {
                if (guids.get(i) == guid) {
                    return true
                }
            }
        }
        return false
    }
}
