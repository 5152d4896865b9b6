/*
 * Tests MainActivity's network channel by sending calls as the Dart side and recording the
 * answers, while Robolectric's ConnectivityManager shadow plays the device. Tests add networks
 * with chosen transports and capabilities, then fire callbacks on the one registered request.
 * Answers that MainActivity holds back are checked by advancing the main looper's clock, which
 * lets the 25 s and 8 s timeouts be tested to the millisecond. Calls the app makes back to Dart
 * are read from the messenger's invokedOnDart list.
 */
package com.ixrara.ixrara

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.NetworkInterface
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Plays the Dart side on the channel, and the device's part through Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh activity, engine
     * and channel handler.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val cm = activity.getSystemService(ConnectivityManager::class.java)!!
    private val device = shadowOf(cm)
    private val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /**
     * Every success value is kept, so asserting listOf(x) proves there was exactly one answer and
     * also catches a call answered twice.
     */
    private class Answer : MethodChannel.Result {
        val values = mutableListOf<Any?>()
        var notImplemented = false
        override fun success(result: Any?) { values.add(result) }
        override fun notImplemented() { notImplemented = true }
    }

    /**
     * Idling the main looper runs posted work, but it does not advance the clock, so an answer
     * that waits on a timeout or a callback is still empty when send returns.
     */
    private fun send(method: String, arguments: Any? = null) = Answer().also {
        dart.send("com.ixrara.ixrara/network", MethodCall(method, arguments), it)
        mainLooper.idle()
    }

    /**
     * Registering the network and its capabilities with the shadow makes the ConnectivityManager
     * report it with exactly one transport and the given capabilities.
     */
    private fun network(netId: Int, transport: Int, vararg capabilities: Int): Network {
        val network = ShadowNetwork.newInstance(netId)
        val caps = NetworkCapabilities.Builder().addTransportType(transport)
        capabilities.forEach { caps.addCapability(it) }
        device.addNetwork(network, null)
        device.setNetworkCapabilities(network, caps.build())
        return network
    }

    /**
     * For 25_000 this idles 24 999 ms and asserts that there is no answer yet, then 1 ms more and
     * asserts a single false, which pins the timeout to the exact millisecond.
     */
    private fun assertFalseAfter(millis: Long, answer: Answer) {
        mainLooper.idleFor(Duration.ofMillis(millis - 1))
        assertTrue(answer.values.isEmpty())
        mainLooper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf(false), answer.values)
    }

    /**
     * single() fails unless exactly one callback is registered, so each use also asserts that only
     * one request is live.
     */
    private fun request() = device.networkCallbacks.single()

    @Test
    fun startModemMonitorBindsTheNetworkThatComesOrAnswersFalseAfter25s() {
        val start = send("startModemMonitor", mapOf("ssid" to "modem", "password" to "secret123"))
        val modem = network(100, TRANSPORT_WIFI)
        request().onAvailable(modem)
        mainLooper.idle()
        assertEquals(listOf(true), start.values)
        assertEquals(modem, cm.boundNetworkForProcess)
        assertEquals(listOf(true), send("isModemConnected").values)

        // A repeat start with no arguments is expected to unbind the process at once; with no
        // network offered, it answers false at 25 s.
        val late = send("startModemMonitor")
        assertNull(cm.boundNetworkForProcess)
        assertFalseAfter(25_000, late)
    }

    @Test
    fun startModemMonitorTellsDartWhenTheModemComesBack() {
        val start = send("startModemMonitor")
        val modem = network(100, TRANSPORT_WIFI)
        request().onAvailable(modem)
        // The first onAvailable answered start; this loss is expected to mark the modem as
        // disconnected without calling Dart.
        request().onLost(modem)
        mainLooper.idle()
        assertEquals(listOf(false), send("isModemConnected").values)
        assertTrue(dart.invokedOnDart.isEmpty())

        request().onAvailable(modem)
        mainLooper.idle()
        // The second onAvailable calls onModemReconnected on Dart, and start keeps its single
        // true, so start is not answered again.
        assertEquals(listOf("onModemReconnected"), dart.invokedOnDart.map { it.method })
        assertEquals(listOf(true), start.values)
        assertEquals(listOf(true), send("isModemConnected").values)
    }

    @Test
    fun stopModemMonitorDropsTheBindingAndTheCallbackTwiceOver() {
        send("startModemMonitor")
        request().onAvailable(network(100, TRANSPORT_WIFI))
        assertEquals(listOf(true), send("stopModemMonitor").values)
        assertNull(cm.boundNetworkForProcess)
        assertTrue(device.networkCallbacks.isEmpty())
        assertEquals(listOf(false), send("isModemConnected").values)
        // A second stop still answers true even though there is nothing left to drop.
        assertEquals(listOf(true), send("stopModemMonitor").values)
    }

    @Test
    fun requestWifiNetworkReusesALiveWifiBindingElseRequestsOne() {
        send("startModemMonitor")
        val monitor = request()
        val modem = network(100, TRANSPORT_WIFI)
        monitor.onAvailable(modem)
        // Unbinding by hand leaves the monitor's modem live as Wi-Fi, so the request below rebinds
        // to it and registers no new callback.
        cm.bindProcessToNetwork(null)
        assertEquals(listOf(true), send("requestWifiNetwork").values)
        assertEquals(setOf(monitor), device.networkCallbacks)
        assertEquals(modem, cm.boundNetworkForProcess)

        // The modem now reports cellular, so a new request is expected; request() on the next
        // lines succeeds only because the monitor's callback was removed.
        device.setNetworkCapabilities(modem, NetworkCapabilities.Builder().addTransportType(TRANSPORT_CELLULAR).build())
        val asked = send("requestWifiNetwork")
        val wifi = network(101, TRANSPORT_WIFI)
        request().onAvailable(wifi)
        mainLooper.idle()
        assertEquals(listOf(true), asked.values)
        assertTrue(monitor !in device.networkCallbacks)
        assertEquals(wifi, cm.boundNetworkForProcess)
    }

    @Test
    fun requestWifiNetworkAnswersFalseOnUnavailableOrAfter8s() {
        val refused = send("requestWifiNetwork")
        request().onUnavailable()
        mainLooper.idle()
        assertEquals(listOf(false), refused.values)

        // No callback fires for this second request, so it answers false when the 8 s timeout runs
        // out.
        assertFalseAfter(8_000, send("requestWifiNetwork"))
    }

    @Test
    fun bindWifiNowPrefersTheLastWifiWithoutInternetOrValidatedThenTheFirstValidated() {
        device.clearAllNetworks()
        // Both Wi-Fi networks have INTERNET and VALIDATED, so the first of them, 100, is chosen
        // and the cellular one is ignored.
        val validated = network(100, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        network(101, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        network(102, TRANSPORT_CELLULAR)
        assertEquals(listOf(true), send("bindWifiNow").values)
        assertEquals(validated, cm.boundNetworkForProcess)

        // 103 lacks VALIDATED and 104 lacks INTERNET; both qualify, and the later one, 104, is
        // expected to be bound ahead of the validated pair.
        network(103, TRANSPORT_WIFI, NET_CAPABILITY_INTERNET)
        val modem = network(104, TRANSPORT_WIFI, NET_CAPABILITY_VALIDATED)
        network(105, TRANSPORT_CELLULAR)
        assertEquals(listOf(true), send("bindWifiNow").values)
        assertEquals(modem, cm.boundNetworkForProcess)
        assertEquals(listOf(true), send("isModemConnected").values)
    }

    @Test
    fun bindWifiNowAnswersFalseWithoutWifi() {
        // Clearing first removes the shadow's default networks, so only the cellular one is
        // offered.
        device.clearAllNetworks()
        network(100, TRANSPORT_CELLULAR)
        assertEquals(listOf(false), send("bindWifiNow").values)
        assertNull(cm.boundNetworkForProcess)
        assertEquals(listOf(false), send("isModemConnected").values)
    }

    @Test
    fun getWifiMacTakesWlan0ElseTheFirstRealMacOfAWifiName() {
        // Each int is truncated to a byte, so 0xaa becomes -86, as hardwareAddress returns it.
        fun iface(name: String, vararg mac: Int) = mock(NetworkInterface::class.java).also {
            `when`(it.name).thenReturn(name)
            `when`(it.hardwareAddress).thenReturn(ByteArray(mac.size) { i -> mac[i].toByte() })
        }
        var interfaces = listOf<NetworkInterface>()
        // thenAnswer reads the interfaces variable on every call, so reassigning it changes what
        // the next send sees.
        mockStatic(NetworkInterface::class.java).use { jvm ->
            jvm.`when`<Any> { NetworkInterface.getNetworkInterfaces() }.thenAnswer { Collections.enumeration(interfaces) }
            // With only these four, the expected answer is an empty string: wlan1 is all zeros,
            // ap0 has five bytes, and the others are also expected to be passed over.
            val skipped = listOf(
                iface("wlan0", 2, 0, 0, 0, 0, 0),
                iface("wlan1", 0, 0, 0, 0, 0, 0),
                iface("ap0", 0x0a, 0x1b, 0x2c, 0x3d, 0x4e),
                iface("rmnet0", 0x11, 0x22, 0x33, 0x44, 0x55, 0x66))
            interfaces = skipped
            assertEquals(listOf(""), send("getWifiMac").values)

            interfaces = skipped + iface("eth0", 0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f) + iface("ap1", 0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0xff)
            // eth0 is taken ahead of the later ap1, and each byte is written as two lowercase hex
            // digits joined by colons.
            assertEquals(listOf("0a:1b:2c:3d:4e:5f"), send("getWifiMac").values)

            interfaces = interfaces + iface("wlan0", 0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0x01)
            // A usable wlan0 wins even though it is listed last, while the earlier wlan0 is still
            // skipped.
            assertEquals(listOf("aa:bb:cc:dd:ee:01"), send("getWifiMac").values)
        }
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        val answer = send("scanModems")
        assertTrue(answer.notImplemented)
        assertTrue(answer.values.isEmpty())
    }
}
