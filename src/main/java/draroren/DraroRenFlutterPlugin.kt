/*
 * Bridges a Flutter app to a USB HID device manager, a firmware updater and Android media-key
 * dispatch. Each call on the method channel runs in a background coroutine, is routed by method
 * name in handleMethodCall, and is answered on the main thread. Outgoing data travels over five
 * event channels, each with a sink that is set while Dart listens. Connection state and received
 * data are collected from attach until detach cancels the scope, but the device list and
 * permission status are collected only while Dart listens. onAttachedToEngine must run first,
 * because it sets the context, the manager and the updater.
 */
package draroren

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.media.AudioManager
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import app.draroren.FirmwareUpdater
import app.draroren.DraroRenManager
import app.draroren.UsbState
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Flutter 插件的主入口点和协调者。
 * 负责管理与 Dart 层的通信，并作为 Dart 与原生构建模块之间的桥梁。
 */
class DraroRenFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Assigned in onAttachedToEngine. Any access before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var methodChannel: MethodChannel
    private lateinit var context: Context
    
    // 在 onAttachedToEngine 中初始化
    private var hidManager: DraroRenManager? = null
    /**
     * Wraps hidManager, so it can only be non-null when the manager was created.
     */
    private var firmwareUpdater: FirmwareUpdater? = null

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others, such as the
     * long-running flow collectors. Dispatchers.Default keeps device work off the platform thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Each sink is non-null only between onListen and onCancel of its channel. Emitters use ?. so
     * events sent while nobody listens are silently dropped.
     */
    private var connectionStateSink: EventChannel.EventSink? = null
    private var deviceListSink: EventChannel.EventSink? = null
    private var receivedDataSink: EventChannel.EventSink? = null
    private var firmwareUpdateSink: EventChannel.EventSink? = null
    private var permissionResultSink: EventChannel.EventSink? = null
    /**
     * Holds the statusEvents collector, so a repeated onListen can cancel the old one first.
     */
    private var permissionResultJob: Job? = null

    /**
     * Holds the devices collector, for the same reason as permissionResultJob.
     */
    private var deviceListJob: Job? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        val messenger = flutterPluginBinding.binaryMessenger

        methodChannel = MethodChannel(messenger, "cn.devtech/usb_hid")
        methodChannel.setMethodCallHandler(this)

        try {
            hidManager = DraroRenManager(context)
            // If the DraroRenManager constructor throws, firmwareUpdater is also left null, and
            // later method calls report IllegalStateException.
            firmwareUpdater = FirmwareUpdater(hidManager!!)
            // Reached only when both constructors succeed.
            Log.d("DraroRenFlutterPlugin", "DraroRenManager and FirmwareUpdater initialized.")
        } catch (e: Exception) {
            Log.e("DraroRenFlutterPlugin", "Failed to initialize managers", e)
        }

        // Channels are registered even when initialisation failed, so Dart can still listen, but
        // it receives no device or status events.
        registerEventChannels(flutterPluginBinding)
        // Returns at once if hidManager is null, so no connection or data events are ever
        // produced.
        startObservers()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        // Cancelling stops every collector and any method call still running.
        scope.cancel()
        hidManager?.dispose()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The work runs on Dispatchers.Default. Flutter requires result.success and result.error
        // on the main thread, hence the withContext(Main) switches.
        scope.launch {
            try {
                val data = handleMethodCall(call)
                withContext(Dispatchers.Main) { result.success(data) }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    Log.e("DraroRenFlutterPlugin", "Error on method ${call.method}", e)
                    // The error code is the exception's simple class name, for example
                    // "IllegalArgumentException" when openDevice gets no vendorId. The details
                    // field carries the full stack trace.
                    result.error(e::class.java.simpleName, e.message, e.stackTraceToString())
                }
            }
        }
    }

    private fun dispatchMediaKey(keyCode: Int) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        
        // 创建 KeyEvent
        val downTime = SystemClock.uptimeMillis()
        // Down and up share one timestamp and a repeat count of 0, so they form a single tap
        // rather than a long press.
        val eventDown = KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, keyCode, 0)
        val eventUp = KeyEvent(downTime, downTime, KeyEvent.ACTION_UP, keyCode, 0)

        // 直接模拟物理按键事件分发
        // 注意：对于播放/暂停等切换指令，Down 和 Up 通常需要成对发送
        audioManager.dispatchMediaKeyEvent(eventDown)
        audioManager.dispatchMediaKeyEvent(eventUp)
    }

    private suspend fun handleMethodCall(call: MethodCall): Any? {
        // This check runs before any branch, so even isMusicActive and sendMediaKey fail with
        // IllegalStateException when the manager could not be created.
        val manager = hidManager ?: throw IllegalStateException("DraroRenManager not initialized.")
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        return when (call.method) {
            "isMusicActive" -> {
                audioManager.isMusicActive
            }
            "sendMediaKey" -> {
                val keyCode = call.argument<String>("keyCode") ?: run {
                    Log.w("DraroRenFlutterPlugin", "sendMediaKey called with null keyCode")
                    // The non-local return leaves handleMethodCall with false, so Dart gets
                    // success(false) rather than an error.
                    return false
                }
                
                // 确定要发送的媒体按键码
                val keyEventCode = when (keyCode) {
                    "play_pause" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    "next" -> KeyEvent.KEYCODE_MEDIA_NEXT
                    "previous" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
                    else -> null
                }

                if (keyEventCode != null) {
                    Log.d("DraroRenFlutterPlugin", "Dispatching media key event: $keyEventCode")
                    dispatchMediaKey(keyEventCode)
                    // For example, "next" maps to KEYCODE_MEDIA_NEXT, is dispatched, and replies
                    // true. Any other string replies false without dispatching.
                    true
                } else {
                    Log.w("DraroRenFlutterPlugin", "Unknown media key code: $keyCode")
                    false
                }
            }
            "scanDevice" -> {
                manager.refreshDevices()
                // Replies null. Devices reach Dart only through the deviceList event stream.
                null
            }
            "openDevice" -> {
                val args = call.arguments as? Map<String, Any>
                    ?: throw IllegalArgumentException("Device arguments are required")
                // A safe cast means a missing or non-Int value raises IllegalArgumentException
                // with a readable message instead of a ClassCastException.
                val vendorId = args["vendorId"] as? Int ?: throw IllegalArgumentException("vendorId is required")
                val productId = args["productId"] as? Int ?: throw IllegalArgumentException("productId is required")
                
                val device = manager.findDevice(vendorId, productId)
                if (device != null) {
                    manager.connect(device)
                }
                // True only means findDevice matched and connect was called. Progress and failure
                // arrive on the connectionState stream.
                device != null
            }
            "closeDevice" -> {
                manager.disconnect()
                null
            }
            "requestPermission" -> {
                val args = call.arguments as Map<String, Any>
                val vendorId = args["vendorId"] as Int
                val productId = args["productId"] as Int
                val device = manager.findDevice(vendorId, productId)
                if (device != null) {
                    manager.requestPermission(device)
                }
                // Always replies null. The grant or denial is forwarded from statusEvents on the
                // permissionResult stream.
                null
            }
            "hasPermission" -> {
                val args = call.arguments as Map<String, Any>
                val vendorId = args["vendorId"] as Int
                val productId = args["productId"] as Int
                val device = manager.findDevice(vendorId, productId)
                if (device != null) {
                    manager.hasPermission(device)
                } else {
                    // An unknown vendorId/productId pair reports false, the same as a denied
                    // permission.
                    false
                }
            }
            "sendData" -> {
                // A missing "data" argument throws NullPointerException, which reaches Dart as an
                // error with that class name.
                val data = call.argument<ByteArray>("data")!!
                manager.sendData(data)
            }
            "performFirmwareUpdate" -> {
                val updater = firmwareUpdater ?: throw IllegalStateException("FirmwareUpdater not initialized.")
                val path = call.argument<String>("firmwarePath")!!
                
                // The progress callback may be invoked from any thread, because
                // reportFirmwareProgress hops to Main itself. The updater's return value becomes
                // the call's reply.
                updater.updateFirmware(path) { progress ->
                    reportFirmwareProgress(progress)
                }
            }
            else -> throw NotImplementedError("Method ${call.method} is not implemented.")
        }
    }

    private fun registerEventChannels(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        EventChannel(messenger, "cn.devtech/usb_hid/connectionState").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { connectionStateSink = events }
            override fun onCancel(arguments: Any?) { connectionStateSink = null }
        })

        EventChannel(messenger, "cn.devtech/usb_hid/deviceList").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { 
                Log.d("DraroRenFlutterPlugin", "Flutter started listening to deviceList.")
                deviceListSink = events
                
                // Cancelling first keeps a second listen from leaving two collectors that would
                // send every list twice.
                deviceListJob?.cancel()
                deviceListJob = scope.launch {
                    // When hidManager is null, the safe calls make the job finish immediately
                    // without emitting anything.
                    hidManager?.devices?.collect { devices ->
                        withContext(Dispatchers.Main) {
                            Log.d("DraroRenFlutterPlugin", "Sending ${devices.size} devices to Flutter.")
                            // Each UsbDevice is converted with buildDeviceMap, because the
                            // standard codec accepts only maps, lists and primitive values.
                            deviceListSink?.success(devices.map { buildDeviceMap(it) })
                        }
                    }
                }
            }
            override fun onCancel(arguments: Any?) { 
                Log.d("DraroRenFlutterPlugin", "Flutter stopped listening to deviceList.")
                deviceListJob?.cancel()
                deviceListJob = null
                deviceListSink = null
            }
        })

        EventChannel(messenger, "cn.devtech/usb_hid/permissionResult").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                Log.d("DraroRenFlutterPlugin", "Flutter started listening to permissionResult.")
                permissionResultSink = events
                permissionResultJob?.cancel()
                permissionResultJob = scope.launch {
                    hidManager?.statusEvents?.collect { status ->
                        withContext(Dispatchers.Main) {
                            // The status value is forwarded unchanged, so it must be a type the
                            // standard message codec can encode.
                            permissionResultSink?.success(status)
                        }
                    }
                }
            }
            override fun onCancel(arguments: Any?) {
                Log.d("DraroRenFlutterPlugin", "Flutter stopped listening to permissionResult.")
                permissionResultJob?.cancel()
                permissionResultJob = null
                permissionResultSink = null
            }
        })

        EventChannel(messenger, "cn.devtech/usb_hid/receivedData").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { receivedDataSink = events }
            override fun onCancel(arguments: Any?) { receivedDataSink = null }
        })

        EventChannel(messenger, "cn.devtech/usb_hid/firmwareUpdate").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { firmwareUpdateSink = events }
            override fun onCancel(arguments: Any?) { firmwareUpdateSink = null }
        })
    }

    private fun reportFirmwareProgress(progress: Int) {
        // Launching on Main allows this to be called from the updater's own thread. A launch after
        // the scope is cancelled does nothing.
        scope.launch(Dispatchers.Main) { firmwareUpdateSink?.success(progress) }
    }

    private fun startObservers() {
        val manager = hidManager ?: return

        scope.launch {
            // For example, Connected produces {"state": "connected", "device": {...}}.
            // ConnectionFailed additionally carries "message", and Disconnected carries only
            // "state".
            manager.connectionState.collect { state ->
                withContext(Dispatchers.Main) {
                    val stateMap = mutableMapOf<String, Any?>()
                    when (state) {
                        is UsbState.Disconnected -> stateMap["state"] = "disconnected"
                        is UsbState.Connecting -> { stateMap["state"] = "connecting"; stateMap["device"] = buildDeviceMap(state.device) }
                        is UsbState.Connected -> { stateMap["state"] = "connected"; stateMap["device"] = buildDeviceMap(state.device) }
                        is UsbState.ConnectionFailed -> { stateMap["state"] = "connectionFailed"; stateMap["device"] = buildDeviceMap(state.device); stateMap["message"] = state.message }
                    }
                    connectionStateSink?.success(stateMap)
                }
            }
        }

        scope.launch {
            manager.receivedData.collect { data ->
                if (data != null) {
                    // Null emissions are skipped, so Dart never receives a null data event.
                    withContext(Dispatchers.Main) { receivedDataSink?.success(data) }
                }
            }
        }
    }

    private fun buildDeviceMap(device: UsbDevice): Map<String, Any?> {
        return mapOf(
            "deviceName" to device.deviceName,
            "vendorId" to device.vendorId,
            "productId" to device.productId,
            "manufacturerName" to try { device.manufacturerName } catch (_: SecurityException) { null },
            "productName" to try { device.productName } catch (_: SecurityException) { null },
            "serialNumber" to try { device.serialNumber } catch (_: SecurityException) { null },
            "interfaces" to (0 until device.interfaceCount).map { index ->
                val iface = device.getInterface(index)
                // Interfaces and their endpoints are listed by index order, nested inside the
                // device map.
                mapOf(
                    "id" to iface.id,
                    "interfaceClass" to iface.interfaceClass,
                    "interfaceSubclass" to iface.interfaceSubclass,
                    "interfaceProtocol" to iface.interfaceProtocol,
                    "endpoints" to (0 until iface.endpointCount).map { epIndex ->
                        val ep = iface.getEndpoint(epIndex)
                        mapOf(
                            "endpointNumber" to ep.endpointNumber,
                            "direction" to (if (ep.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT"),
                            "type" to ep.type,
                            "maxPacketSize" to ep.maxPacketSize
                        )
                    }
                )
            }
        )
    }
}
