/*
 * Manages one USB HID device through Android's USB host API. It keeps a list of attached HID-class
 * devices, requests permission, opens a connection on an interface with interrupt IN and OUT
 * endpoints, writes fixed-size packets and runs a background read loop. A broadcast receiver
 * registered at construction handles permission answers and attach/detach, rescanning the list and
 * disconnecting when the connected device is removed. Results are published as flows: the device
 * list and connection state as StateFlows, the last read packet in receivedData, and permission
 * outcomes as map events on statusEvents. connect runs in the scope and tears down any earlier
 * connection before claiming the interface and starting the listener; dispose must be called last
 * to unregister the receiver and cancel the scope.
 */
package app.draroren

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance owns at most one open connection; its fields are written both from
 * Dispatchers.Default coroutines and from the receiver on the main thread, without a common lock.
 */
class DraroRenManager(private val context: Context) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the scope, so later
     * connect and emit calls still run until dispose cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val _devices = MutableStateFlow<List<UsbDevice>>(emptyList())
    val devices: StateFlow<List<UsbDevice>> = _devices.asStateFlow()

    private val _connectionState = MutableStateFlow<UsbState>(UsbState.Disconnected)
    val connectionState: StateFlow<UsbState> = _connectionState.asStateFlow()

    /**
     * Holds only the latest packet; a collector slower than the reads may skip packets, since
     * StateFlow keeps one value.
     */
    private val _receivedData = MutableStateFlow<ByteArray?>(null)
    val receivedData: StateFlow<ByteArray?> = _receivedData.asStateFlow()

    /**
     * With no replay and no buffer, emit suspends until every current collector has the event, and
     * an event emitted while nobody collects is dropped.
     */
    private val _statusEvents = MutableSharedFlow<Map<String, Any>>()
    val statusEvents: SharedFlow<Map<String, Any>> = _statusEvents.asSharedFlow()

    /**
     * Set only in connect after the interface is claimed, and cleared in disconnect's cleanup.
     */
    var connection: UsbDeviceConnection? = null
        private set
    private var usbInterface: UsbInterface? = null
    var inEndpoint: UsbEndpoint? = null
        private set
    var outEndpoint: UsbEndpoint? = null
        private set

    /**
     * Only one device is tracked; a second request before the first answer replaces it, and the
     * answer is then reported for the newer device.
     */
    private var pendingDevice: UsbDevice? = null


    private var listenerJob: Job? = null


    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    synchronized(this) {
                        val device: UsbDevice? = pendingDevice
                        if (device != null) {
                            // Cleared before the event goes out, so a request that a collector
                            // makes on receiving it is kept.
                            pendingDevice = null
                            // Permission is read back from UsbManager rather than from the
                            // intent's extras.
                            val granted = usbManager.hasPermission(device)
                            // Emitting needs a coroutine because emit suspends and onReceive
                            // cannot.
                            scope.launch {
                                _statusEvents.emit(
                                    mapOf(
                                        "status" to if (granted) "granted" else "denied",
                                        "vendorId" to device.vendorId,
                                        "productId" to device.productId
                                    )
                                )
                                if (granted) {
                                    Log.d("DraroRenManager", "USB permission granted for: ${device.deviceName} (checked directly). Notifying Flutter.")
                                } else {
                                    Log.w("DraroRenManager", "USB permission denied for: ${device.deviceName} (checked directly). Notifying Flutter.")
                                }
                            }
                        } else {
                            Log.e("DraroRenManager", "Received permission result but cannot determine the target device.")
                        }
                    }
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    Log.d("DraroRenManager", "USB device ${intent.action}: ${device?.deviceName}")
                    val connectedDevice = (_connectionState.value as? UsbState.Connected)?.device
                    // Only a detach of the device in the Connected state disconnects; a detach
                    // during Connecting leaves the state unchanged.
                    if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED && device == connectedDevice) {
                        disconnect()
                    }
                    refreshDevices()
                }
            }
        }
    }

    /**
     * Registering here means an instance receives broadcasts from construction on; dispose is the
     * matching teardown.
     */
    init {
        registerReceiver()
        refreshDevices()
    }

    fun hasPermission(device: UsbDevice): Boolean {
        return usbManager.hasPermission(device)
    }

    /**
     * True as soon as any interface has the HID class, whatever its endpoints; connect uses the
     * stricter findHidEndpoints.
     */
    fun hasHidInterface(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_HID) return true
        }
        return false
    }

    /**
     * Cancels the read loop and suspends until it ends, so the caller can then use the public
     * connection and endpoints alone. Since bulkTransfer blocks up to 1000 ms and cancellation is
     * seen only between reads, this can wait about a second.
     */
    suspend fun stopListener() {
        Log.d("DraroRenManager", "Pausing data listener and waiting for it to stop...")
        try {
            listenerJob?.cancelAndJoin()
            listenerJob = null
            Log.d("DraroRenManager", "Data listener has been confirmed to be stopped.")
        } catch (e: CancellationException) {
            throw e
        }  catch (e: Exception) {
            Log.e("DraroRenManager", "Exception while waiting for data listener to stop.", e)
        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Not exported, so only broadcasts from this app and from the system reach the receiver;
        // the permission intent is aimed at this package.
        ContextCompat.registerReceiver(context, permissionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * If permission is already held, "granted" is emitted without a dialog; otherwise the answer
     * arrives later through permissionReceiver.
     */
    fun requestPermission(device: UsbDevice) {
        if (hasPermission(device)) {
            Log.d("DraroRenManager", "Already has permission for ${device.deviceName}, emitting status directly.")
            scope.launch {
                _statusEvents.emit(mapOf("status" to "granted", "vendorId" to device.vendorId, "productId" to device.productId))
            }
            return
        }

        Log.d("DraroRenManager", "Requesting USB permission for: ${device.deviceName}")
        pendingDevice = device
        val permissionIntent = createPermissionIntent()
        usbManager.requestPermission(device, permissionIntent)
    }

    /**
     * startListening returns early while a loop is active, so calling this twice does not start
     * two readers.
     */
    fun resumeDataListener() {
        Log.d("DraroRenManager", "Data listener is being resumed by starting a new job.")
        startListening()
    }

    fun refreshDevices() {
        // A collector quick enough to see the empty value observes an update even when the
        // rescanned list equals the old one.
        _devices.value = emptyList()
        val hidDevices = usbManager.deviceList.values.filter { hasHidInterface(it)}
        _devices.value = hidDevices
        Log.d("DraroRenManager", "HID device list updated. Found ${hidDevices.size} devices.")
    }

    fun sendData(data: ByteArray): Boolean {
        val conn = connection
        val out = outEndpoint

        // Local copies are checked, so a concurrent disconnect clearing the fields cannot null
        // them mid-transfer.
        if (_connectionState.value !is UsbState.Connected || conn == null || out == null) {
            Log.e("DraroRenManager", "Cannot send data: Not connected or output endpoint is unavailable.")
            return false
        }

        return try {
            // Every write is one full packet: data goes to the front and the rest stays zero. With
            // a 64-byte endpoint, a 3-byte command is sent as those 3 bytes plus 61 zeros. Data
            // longer than the packet makes copyInto throw, which the catch turns into false.
            val bufferSize = out.maxPacketSize;
            val buffer = ByteArray(bufferSize)
            data.copyInto(buffer);

            // Blocks up to 1000 ms and returns the byte count, or a negative value on error or
            // timeout.
            val bytesWritten = conn.bulkTransfer(out, buffer, buffer.size, 1_000)

            if (bytesWritten > 0) {
                Log.d("DraroRenManager", "Data sent successfully: ${data.joinToString(" ") { "%02X".format(it) }}")
                true
            } else {
                Log.e("DraroRenManager", "Failed to send data (bytesWritten=$bytesWritten)")
                false
            }
        } catch (e: Exception) {
            Log.e("DraroRenManager", "Exception while sending data", e)
            false
        }
    }

    private fun startListening() {
        // Keeps a second reader off the same endpoint.
        if (listenerJob?.isActive == true) return

        listenerJob = scope.launch {

            // The 64 fallback applies only with no IN endpoint, in which case the loop below exits
            // at once.
            val bufferSize = inEndpoint?.maxPacketSize ?: 64
            val buffer = ByteArray(bufferSize)

            // ループ開始時のconnectionとinEndpointをローカル変数に保持する
            val conn = connection
            val inEp = inEndpoint

            // Ends on cancellation, when disconnect flips the state, or on an exception; a
            // timed-out read returns a negative count and simply loops again.
            while (isActive && _connectionState.value is UsbState.Connected && conn != null && inEp != null) {
                try {
                    val bytesRead = conn.bulkTransfer(inEp, buffer, buffer.size, 1_000)

                    if (bytesRead > 0) {
                        // A copy is needed because buffer is reused by the next read; each copy is
                        // a new array, so it counts as a new StateFlow value.
                        val receivedData = buffer.copyOf(bytesRead)
                        _receivedData.value = receivedData

                        Log.d("DraroRenManager", "Data received: ${receivedData.joinToString(" ") { "%02X".format(it) }}")
                    }
                } catch (e: Exception) {
                    // Errors raised after a shutdown has begun are not logged.
                    if (isActive && (_connectionState.value is UsbState.Connected)) {
                        Log.e("DraroRenManager", "Data listening error", e)
                    }
                    break
                }
            }
            Log.d("DraroRenManager", "Data listener stopped.")
        }
    }

    /**
     * disconnect runs before scope.cancel, and its ATOMIC launch lets the cleanup run despite the
     * cancel.
     */
    fun dispose() {
        disconnect()
        try {
            context.unregisterReceiver(permissionReceiver)
        } catch (e: IllegalArgumentException) {
            Log.w("DraroRenManager", "Receiver not registered.", e)
        }
        scope.cancel()
    }

    /**
     * Returns at once; the outcome shows in connectionState as Connecting, then Connected or
     * ConnectionFailed, or stays Connecting while permission is pending.
     */
    fun connect(device: UsbDevice) {

        val currentConnectedDevice = (_connectionState.value as? UsbState.Connected)?.device
        // Skips only when already Connected to this device; a repeat call during Connecting starts
        // over.
        if (currentConnectedDevice == device) {
            Log.d("DraroRenManager", "Already connected to this device.")
            return
        }

        scope.launch {

            if (_connectionState.value !is UsbState.Disconnected) {
                disconnect()
                // A fixed 200 ms wait, not a join, giving disconnect's coroutine time to release
                // the old interface before a new claim.
                delay(200)
            }

            _connectionState.value = UsbState.Connecting(device)

            // Nothing here retries after the answer; the state stays Connecting until connect is
            // called again.
            if (!hasPermission(device)) {
                Log.w("DraroRenManager", "No permission to connect. Requesting permission.")
                // Runs on Main, the thread on which the receiver reads pendingDevice.
                withContext(Dispatchers.Main) {
                    requestPermission(device)
                }
                return@launch
            }

            try {
                val (iface, inEp, outEp) = findHidEndpoints(device)
                if (iface == null || inEp == null || outEp == null) {
                    throw IOException("Could not find required HID interface or endpoints.")
                }

                val newConnection = usbManager.openDevice(device) ?: throw IOException("Failed to open USB device.")


                // force = true detaches a kernel driver bound to the interface so it can be
                // claimed.
                if (!newConnection.claimInterface(iface, true)) {
                    newConnection.close()
                    throw IOException("Failed to claim USB interface.")
                }

                // Fields are set only after a successful claim, so disconnect never releases an
                // unclaimed interface.
                this@DraroRenManager.connection = newConnection
                this@DraroRenManager.usbInterface = iface
                this@DraroRenManager.inEndpoint = inEp
                this@DraroRenManager.outEndpoint = outEp

                _connectionState.value = UsbState.Connected(device)
                Log.d("DraroRenManager", "Successfully connected to: ${device.deviceName}")

                // Started after the Connected state is set, because the loop condition requires
                // it.
                startListening()

            } catch (e: Exception) {
                Log.e("DraroRenManager", "Connection failed for ${device.deviceName}", e)
                disconnect()
                // Overwrites the Disconnected state that disconnect just set, so the failure stays
                // visible.
                _connectionState.value = UsbState.ConnectionFailed(device, e.message)
            }
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and apps targeting Android
     * 12 (S) or higher must state mutability, hence FLAG_IMMUTABLE there.
     */
    private fun createPermissionIntent(): PendingIntent {
        val intent = Intent(ACTION_USB_PERMISSION).apply {
            `package` = context.packageName
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun disconnect() {
        // Returning early when already Disconnected keeps calls from detach and connect failure
        // from launching duplicate cleanups.
        if (_connectionState.value is UsbState.Disconnected) return

        val stateBeforeDisconnect = _connectionState.value
        // The state flips synchronously so sendData and the read loop stop at once; resources are
        // released later in the coroutine. It starts atomically, so that dispose() cancelling the
        // scope right after cannot skip it.
        _connectionState.value = UsbState.Disconnected

        scope.launch(start = CoroutineStart.ATOMIC) {
            try {
                // 1. 分岐よりも先にリスナージョブのキャンセルを行う
                listenerJob?.cancel()
                // cancel does not wait; the loop may still be inside a blocking read.
                listenerJob = null

                // 2. スマートキャストのためにconnectionをローカル変数に保存
                val conn = connection
                if (conn != null) {
                    // 3. ifのブロックの外で、まずinterfaceをローカル変数に保存
                    val iface = usbInterface
                    if (iface != null) {
                        try {
                            conn.releaseInterface(iface)
                        } catch (e: Exception) {
                            Log.w("DraroRenManager", "Failed to release interface: ${e.message}")
                        }
                    }
                    conn.close()
                }
            } catch (e: Exception) {
                Log.e("DraroRenManager", "Error during disconnection", e)
            } finally {
                // Cleared in finally, so even a failed close leaves the fields null for the next
                // connect.
                connection = null
                usbInterface = null
                inEndpoint = null
                outEndpoint = null

                // Uses the state captured earlier, since the live state is already Disconnected.
                val deviceName = (stateBeforeDisconnect as? UsbState.Connected)?.device?.deviceName
                if (deviceName != null) {
                    Log.d("DraroRenManager", "Disconnected from: $deviceName")
                } else {
                    Log.d("DraroRenManager", "Connection process terminated.")
                }
            }
        }
    }

    /**
     * Searches only the cached HID list from the last refresh, not the live device list.
     */
    fun findDevice(vendorId: Int, productId: Int): UsbDevice? {
        return _devices.value.find { it.vendorId == vendorId && it.productId == productId }
    }

    /**
     * Takes the first HID interface that has both an interrupt IN and an interrupt OUT endpoint;
     * if one direction has several, the last wins. All three are null when no interface qualifies.
     */
    fun findHidEndpoints(device: UsbDevice): Triple<UsbInterface?, UsbEndpoint?, UsbEndpoint?> {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_HID) {
                var inEp: UsbEndpoint? = null
                var outEp: UsbEndpoint? = null
                for (j in 0 until iface.endpointCount) {
                    val ep = iface.getEndpoint(j)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (ep.direction == UsbConstants.USB_DIR_IN) inEp = ep
                        if (ep.direction == UsbConstants.USB_DIR_OUT) outEp = ep
                    }
                }
                if (inEp != null && outEp != null) {
                    return Triple(iface, inEp, outEp)
                }
            }
        }
        return Triple(null, null, null)
    }

    companion object {
        /**
         * Must match between the PendingIntent and the receiver's filter for the permission answer
         * to arrive.
         */
        private const val ACTION_USB_PERMISSION = "cn.devtech.usb_hid.USB_PERMISSION"
    }

}
