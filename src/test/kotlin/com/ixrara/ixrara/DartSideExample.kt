/*
 * Launches MainActivity under Robolectric, then sends calls on the "com.ixrara.ixrara/network"
 * channel as the Dart side would and prints each answer as it arrives. After starting the modem
 * monitor with the ssid and password system properties, it fakes a Wi-Fi network appearing by
 * registering a shadow network and firing onAvailable on the registered callbacks. It then prints
 * which network the process is bound to and runs the remaining calls in order. It asserts nothing,
 * so its printed output is checked by eye.
 */
package com.ixrara.ixrara

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * The README's start: Android (Robolectric) launches MainActivity, and this plays the app's Dart side
 * on the channel, with the device offering one Wi-Fi network without INTERNET.
 * Left out of the default test run; run it with -Dtest=DartSideExample -Dssid=... -Dpassword=...
 */
@RunWith(RobolectricTestRunner::class)
class DartSideExample {

    @Test
    fun playTheDartSide() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val device = shadowOf(cm)
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger

        // Answers print whenever success runs, so an answer held back by MainActivity prints
        // later, during some later idle, rather than inside this send.
        fun send(method: String, arguments: Any? = null) {
            dart.send("com.ixrara.ixrara/network", MethodCall(method, arguments), object : MethodChannel.Result {
                // Strings are quoted so that an empty answer still shows up as "" in the output.
                override fun success(result: Any?) = println("$method -> ${if (result is String) "\"$result\"" else result}")
                override fun notImplemented() = println("$method -> not implemented")
            })
            // Runs the work MainActivity posted to the main looper, so answers it posts there
            // print before the next call.
            shadowOf(Looper.getMainLooper()).idle()
        }

        // This answer stays pending until a network comes, so it prints during the idle after
        // onAvailable below.
        send("startModemMonitor", mapOf("ssid" to System.getProperty("ssid"), "password" to System.getProperty("password")))
        val modem = ShadowNetwork.newInstance(100)
        device.addNetwork(modem, null)
        device.setNetworkCapabilities(modem, NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build())
        // Every registered callback is told, not only the monitor's request.
        device.networkCallbacks.forEach { it.onAvailable(modem) }
        shadowOf(Looper.getMainLooper()).idle()
        println("process bound to: ${cm.boundNetworkForProcess} (the modem's network is $modem)")
        // isModemConnected is asked both before and after stopModemMonitor, so the output shows
        // what stopping changes.
        listOf("isModemConnected", "bindWifiNow", "requestWifiNetwork", "getWifiMac", "stopModemMonitor", "isModemConnected")
            .forEach { send(it) }
    }
}
