/*
 * Hosts the Flutter UI and keeps a Wi-Fi multicast lock held only while the activity is in the
 * foreground: onResume acquires it, and onPause and onDestroy release it. Before the activity
 * starts, it installs a global RxJava error handler. It exposes two method channels. One opens
 * system settings screens and can re-run plugin registration. The other lets Dart acquire or
 * release the same shared lock on demand.
 */
package cn.rensalor.control.dmp_control

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

class MainActivity : FlutterActivity() {
    /**
     * The lock stays null until the first acquire. It is then created once and reused by both the
     * lifecycle callbacks and the multicast channel.
     */
    @JvmField
    var multicastLock: WifiManager.MulticastLock? = null

    fun acquireMulticastLock() {
        if (multicastLock == null) {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wifi.createMulticastLock("deviceDiscovery").apply {
                // Without reference counting, repeated acquires from onResume and the channel
                // don't stack, so a single release frees the lock.
                setReferenceCounted(false)
            }
        }
        if (multicastLock?.isHeld == false) {
            // Any failure from acquire is discarded. The lock then stays unheld, and the channel's
            // "acquire" reports false.
            runCatching { multicastLock?.acquire() }
        }
    }

    fun releaseMulticastLock() {
        // Release is only attempted on a held lock, and any exception it throws is discarded.
        if (multicastLock != null && multicastLock!!.isHeld) {
            runCatching { multicastLock?.release() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Swallows undeliverable errors coming from the BLE library, rethrows all others
        RxJavaPlugins.setErrorHandler { e ->
            val cause = if (e is UndeliverableException) e.cause else e
            // A null cause matches no prefix, so that error is logged and rethrown.
            val className = if (cause != null) cause.javaClass.name else ""
            if (className.startsWith("com.polidea.rxandroidble2.")) {
                Log.w("MainActivity", "Swallowed undeliverable BLE exception: $cause")
                return@setErrorHandler
            }
            Log.e("MainActivity", "Undeliverable exception: $e", e)
            throw e
        }
        // The handler is set before super.onCreate, so it is already in place when the Flutter
        // setup runs.
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        releaseMulticastLock()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Pairing this release with the reacquire in onResume keeps the lock from being held while
        // the app is in the background.
        releaseMulticastLock()
    }

    override fun onResume() {
        super.onResume()
        acquireMulticastLock()
    }

    // Registers the plugins and the app's method channels on the engine
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "cn.rensalor.control/main_channel").setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "openWifiSettings" -> {
                    startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    result.success(true)
                }
                "openBluetoothSettings" -> {
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    result.success(true)
                }
                "registerAllPlugins" -> {
                    try {
                        // Registration runs again on the same engine. Any exception is returned to
                        // Dart as REGISTRATION_FAILED with its message.
                        GeneratedPluginRegistrant.registerWith(flutterEngine)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("REGISTRATION_FAILED", e.message, null)
                    }
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "cn.rensalor.control/multicast").setMethodCallHandler { call, result ->
            when (call.method) {
                "acquire" -> {
                    acquireMulticastLock()
                    // Reports whether the lock is actually held after the attempt, not merely that
                    // the call was made.
                    result.success(multicastLock?.isHeld == true)
                }
                "release" -> {
                    releaseMulticastLock()
                    // Replies true even when no lock was held.
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }
}
