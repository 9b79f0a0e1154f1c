/*
 * Connects the SDK's message broker with a Flutter-side interface in both directions. init records
 * the app version and marks the module ready, and setFlutterInterface links the interface back to
 * this module. Subscribed broker events reach handleEventData, which forwards screen capture and
 * widget tracking requests to the interface. The PxPebbleInterface callbacks republish the
 * interface's results as broker events. disposeFlutterModule clears the ready flag and the
 * interface, so incoming events are ignored until init runs again.
 */
package io.evdezo.flutter

import android.app.Activity
import android.content.Context
import io.evdezo.core.logger.HSLLogger
import io.evdezo.core.logger.LogGroup
import io.evdezo.core.module.HSLModule
import io.evdezo.core.module.IMessageBroker
import io.evdezo.core.sdkmodels.HSLModuleInitializationData
import io.evdezo.core.security.ICrypto
import io.evdezo.events.EventType

class PxflutterModule : HSLModule(), PxPebbleInterface {

    private var appVersion: String = ""
    /**
     * Gates both broker entry points: while it is false, handleEventData returns false and
     * returnEventData returns null. Only init with non-null data sets it, and disposeModule clears
     * it.
     */
    private var isModuleInitialized = false
    private var mFlutterInterface: PxflutterInterface? = null

    override fun init(
        moduleInitializationData: HSLModuleInitializationData?,
        messageBroker: IMessageBroker?,
        crypto: ICrypto?
    ) {
        super.init(moduleInitializationData, messageBroker, crypto)
        // With null initialization data the module stays uninitialized, so every later event is
        // rejected.
        if (moduleInitializationData != null) {
            val context: Context = moduleInitializationData.app.applicationContext
            val appId: String = moduleInitializationData.sdkIdentifiers.appId
            appVersion = moduleInitializationData.sdkIdentifiers.appVersion.versionName
            isModuleInitialized = true
        }
    }

    fun setFlutterInterface(flutterInterface: PxflutterInterface) {
        this.mFlutterInterface = flutterInterface
        // Registers this module as the receiver of the interface's callbacks, so results from the
        // Flutter side come back through onScreenChange and the other overrides below.
        mFlutterInterface?.setPebbleInterface(this)
    }

    override fun disposeFlutterModule() {
        HSLLogger.d("Module $code disposed.")
        disposeModule()
    }

    override fun getCode(): String {
        return "fm"
    }

    override fun getPublishingEvents(): Array<String> {
        return arrayOf<String>()
    }

    override fun getSubscribingEvents(): Array<String> {
        return arrayOf(
            "FLUTTER_MODULE_INITIALIZED",
            "START_FLUTTER_SCREEN_CAPTURE",
            "FIND_ANCHOR_WIDGET",
            "START_WIDGET_TRACKING",
            "STOP_WIDGET_TRACKING"
        )
    }

    /**
     * Returns true only when an event was dispatched. An unknown name makes EventType.valueOf
     * throw, and the catch turns that into false. A handled event still returns true when no
     * interface is set, because the ?. calls then do nothing.
     */
    override fun handleEventData(event: String?, data: Any?): Boolean {
        HSLLogger.d("handleEventData: $event", LogGroup.FM)
        if (event == null || !isModuleInitialized) {
            return false
        }
        try {
            when (EventType.valueOf(event)) {

                // Pulls the screen name and top activity from other modules through the broker; if
                // either cast fails, the Throwable is caught and the method returns false.
                EventType.START_FLUTTER_SCREEN_CAPTURE -> {
                    val currentScreenName =
                        linkedMessageBroker?.returnEventData(
                            "GET_CURRENT_SCREEN_NAME", null
                        )
                    val currentActivity = linkedMessageBroker.returnEventData(
                        "GET_TOP_ACTIVITY", null
                    ) as Activity
                    mFlutterInterface?.startScreenCapture(
                        currentActivity.javaClass.name,
                        appVersion,
                        currentScreenName as String
                    )
                    return true
                }

                // When data is not a HashMap this branch ends without returning, so control leaves
                // the try and reaches the final return false.
                EventType.FIND_ANCHOR_WIDGET -> {
                    if (data is HashMap<*, *>) {
                        mFlutterInterface?.findAnchorWidget(data)
                        return true
                    }
                }

                EventType.START_WIDGET_TRACKING -> {
                    if (data is HashMap<*, *>) {
                        mFlutterInterface?.startWidgetTracking(data)
                        return true
                    }
                }

                EventType.STOP_WIDGET_TRACKING -> {
                    if (data is HashMap<*, *>) {
                        mFlutterInterface?.stopWidgetTracking(data)
                        return true
                    }
                }

                else -> return false
            }
        } catch (e: Throwable) {
            HSLLogger.printStackTrace(e)
        }
        return false
    }

    override fun returnEventData(event: String?, data: Any?): Any? {
        HSLLogger.d("returnEventData: $event", LogGroup.FM)
        if (event == null || !isModuleInitialized) {
            return null
        }
        try {
            when (EventType.valueOf(event)) {
                // FLUTTER_MODULE_INITIALIZED is answered here, while in handleEventData it falls
                // to else. The guard above already returned null when the module is uninitialized,
                // so this branch always yields true.
                EventType.FLUTTER_MODULE_INITIALIZED -> return isModuleInitialized
                else -> {}
            }
        } catch (e: Throwable) {
            HSLLogger.printStackTrace(e)
        }
        return null
    }

    /**
     * Clearing the flag makes both broker entry points reject events, and dropping the interface
     * stops any further forwarding.
     */
    private fun disposeModule() {
        isModuleInitialized = false
        mFlutterInterface = null
    }

    override fun onScreenChange(data: Map<String, String>) {
        HSLLogger.d("Android onScreenChange $data", LogGroup.FM)
        // Publishes through the broker linked at init; with no broker the ?. call drops the data
        // without error.
        linkedMessageBroker?.publishEvent("FLUTTER_SCREEN_CHANGE", data)
    }

    override fun onFlutterCaptureSuccess(hierarchyJson: String?) {
        HSLLogger.d("Publishing UPLOAD_FLUTTER_CAPTURE_DATA", LogGroup.FM)
        linkedMessageBroker?.publishEvent("UPLOAD_FLUTTER_CAPTURE_DATA", hierarchyJson)
    }

    override fun onAnchorWidgetSuccess(data: Map<String, String>) {
        HSLLogger.d("Android got anchor widget data: $data", LogGroup.FM)
        linkedMessageBroker?.publishEvent("ANCHOR_WIDGET_RESPONSE", data)
    }

    override fun onAnchorWidgetPositionChange(data: Map<String, String>) {
        HSLLogger.d("Android anchor widget position: $data", LogGroup.FM)
        linkedMessageBroker?.publishEvent("ANCHOR_WIDGET_POSITION_UPDATE", data)
    }
}
