package cn.rensalor.control.dmp_control

import J4.i_2
import J4.j_2
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import b5.f_2
import io.flutter.embedding.engine.a_2
import io.flutter.plugins.GeneratedPluginRegistrant
import x4.h_2

class MainActivity : h_2() {
    @JvmField
    var multicastLock: WifiManager.MulticastLock? = null

    fun acquireMulticastLock() {
        // Created once and not reference counted, so one release frees it however many times
        // acquire ran.
        if (multicastLock == null) {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wifi.createMulticastLock("deviceDiscovery").apply {
                setReferenceCounted(false)
            }
        }
        if (multicastLock?.isHeld == false) {
            // Exceptions from acquire are ignored; callers read isHeld to learn whether it worked.
            runCatching { multicastLock?.acquire() }
        }
    }

    fun releaseMulticastLock() {
        if (multicastLock != null && multicastLock!!.isHeld) {
            runCatching { multicastLock?.release() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Swallows undeliverable errors coming from the BLE library, rethrows all others
        u5.a_2.y { e ->
            val cause = if (e is f_2) e.cause else e
            // A missing cause never matches the BLE prefix, so that error is rethrown.
            val className = if (cause != null) cause.javaClass.name else ""
            if (className.startsWith("com.polidea.rxandroidble2.")) {
                Log.w("MainActivity", "Swallowed undeliverable BLE exception: $cause")
                return@y
            }
            Log.e("MainActivity", "Undeliverable exception: $e", e)
            throw e
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        releaseMulticastLock()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        releaseMulticastLock()
    }

    /**
     * The lock is held only while the activity is in the foreground: acquired on resume, released
     * on pause and destroy.
     */
    override fun onResume() {
        super.onResume()
        acquireMulticastLock()
    }

    // Registers the plugins and the app's method channels on the engine
    override fun t(flutterEngine: a_2) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        j_2(flutterEngine.l().j(), "cn.rensalor.control/main_channel").e { call: i_2, result: j_2.d_2 ->
            when (call.a) {
                "openWifiSettings" -> {
                    startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                    result.b(true)
                }
                "openBluetoothSettings" -> {
                    startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    result.b(true)
                }
                "registerAllPlugins" -> {
                    try {
                        GeneratedPluginRegistrant.registerWith(flutterEngine)
                        result.b(true)
                    } catch (e: Exception) {
                        // Failures are reported to the caller as REGISTRATION_FAILED with the
                        // exception message.
                        result.a("REGISTRATION_FAILED", e.message, null)
                    }
                }
                else -> {
                    result.c()
                }
            }
        }

        j_2(flutterEngine.l().j(), "cn.rensalor.control/multicast").e { call, result ->
            when (call.a) {
                "acquire" -> {
                    acquireMulticastLock()
                    // Reports whether the lock is actually held, since acquire failures are
                    // swallowed.
                    result.b(multicastLock?.isHeld == true)
                }
                "release" -> {
                    releaseMulticastLock()
                    // Always answers true, even when no lock was held.
                    result.b(true)
                }
                else -> result.c()
            }
        }
    }
}
