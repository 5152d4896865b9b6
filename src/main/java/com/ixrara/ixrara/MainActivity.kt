/*
 * Exposes Wi-Fi network control to Flutter over a method channel, so Dart code can request a Wi-Fi
 * network that need not offer internet access, bind the whole app process to it, ask whether one
 * is held, and read the Wi-Fi MAC address. Calls arrive in the handler set up in
 * configureFlutterEngine, which dispatches to startMonitor, stopMonitor or requestWifiAndBind, or
 * binds and reads the MAC inline. These paths share modemNetwork, modemCallback and wasLost, and
 * any earlier callback is unregistered before a new one is stored. Each pending request answers
 * its Result once, guarded by an AtomicBoolean shared by its network callback, its failure path
 * and a timeout posted to the main looper.
 */
package com.ixrara.ixrara

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.NetworkInterface
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : FlutterFragmentActivity() {

    /**
     * The Dart side must open a MethodChannel with this same name for calls to reach the handler
     * below.
     */
    private val CHANNEL = "com.ixrara.ixrara/network"
    /**
     * Callback registered by startMonitor or requestWifiAndBind, kept so stopMonitor or the next
     * request can unregister it.
     */
    private var modemCallback: ConnectivityManager.NetworkCallback? = null
    private var channel: MethodChannel? = null
    /**
     * Set by onLost so that the next onAvailable is reported to Dart as a reconnection; cleared by
     * startMonitor, stopMonitor and that reconnection.
     */
    private var wasLost = false

    /**
     * Network the process was last bound to by any path here. isModemConnected only checks this
     * for null, so it does not prove the network is still up.
     */
    var modemNetwork: Network? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Kept in a field so the monitor callback can later push onModemReconnected to Dart.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel!!.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {

                "startModemMonitor" -> {
                    // Missing arguments become empty strings, which makes startMonitor fall back
                    // to asking for any Wi-Fi network rather than this SSID.
                    val ssid = call.argument<String>("ssid") ?: ""
                    val password = call.argument<String>("password") ?: ""
                    startMonitor(cm, ssid, password, result)
                }

                "stopModemMonitor" -> {
                    stopMonitor(cm)
                    // Always replies true, since stopMonitor swallows unregister errors.
                    result.success(true)
                }

                "requestWifiNetwork" -> {
                    requestWifiAndBind(cm, result)
                }

                "bindWifiNow" -> {
                    // Duyệt tất cả network WiFi hiện có và ưu tiên:
                    //   1. WiFi không có INTERNET hoặc chưa VALIDATED — lấy cái tìm thấy sau cùng.
                    //   2. WiFi có INTERNET và VALIDATED — lấy cái tìm thấy đầu tiên.
                    var noInternetWifi: Network? = null
                    var validatedWifi: Network? = null
                    for (net in cm.allNetworks) {
                        // Networks whose capabilities come back null are skipped.
                        val caps = cm.getNetworkCapabilities(net) ?: continue
                        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue
                        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        Log.i("WegoNetwork", "candidate WiFi: $net internet=$hasInternet validated=$validated")
                        when {
                            validated && hasInternet -> if (validatedWifi == null) validatedWifi = net  // ưu tiên #2
                            else -> noInternetWifi = net  // ưu tiên #1
                        }
                    }
                    // Example: with A (Wi-Fi, internet, validated), then B and C (Wi-Fi, not
                    // validated) in that order, validatedWifi stays A, noInternetWifi ends as C,
                    // and C is chosen.
                    val target = noInternetWifi ?: validatedWifi
                    if (target != null) {
                        val ok = try {
                            cm.bindProcessToNetwork(target); true
                        } catch (e: Exception) {
                            Log.w("WegoNetwork", "bindProcessToNetwork failed: ${e.message}"); false
                        }
                        // Recorded even when binding threw, so isModemConnected can report true
                        // while this call replies false.
                        modemNetwork = target
                        Log.i("WegoNetwork", "bindWifiNow: target=$target bindOk=$ok " +
                            "(prefer-no-internet=${noInternetWifi != null})")
                        result.success(ok)
                    } else {
                        Log.w("WegoNetwork", "bindWifiNow: no WiFi network found")
                        result.success(false)
                    }
                }

                "isModemConnected" -> {
                    result.success(modemNetwork != null)
                }

                "getWifiMac" -> {
                    // Đọc MAC từ NetworkInterface: ưu tiên wlan0, nếu không có thì lấy
                    // interface wlan*/ap*/eth0 đầu tiên có MAC hợp lệ.
                    var mac: String? = null
                    try {
                        val ifaces = NetworkInterface.getNetworkInterfaces()
                        var firstNonStandard: String? = null
                        while (ifaces.hasMoreElements()) {
                            val ni = ifaces.nextElement()
                            val nameLc = ni.name.lowercase(Locale.ROOT)
                            // Any name starting with ap also counts, as does exactly eth0.
                            val isWifi = nameLc.startsWith("wlan") || nameLc.startsWith("ap") || nameLc == "eth0"
                            if (!isWifi) continue
                            val mb = ni.hardwareAddress ?: continue
                            // Interfaces without a hardware address or with one that is not 6
                            // bytes are skipped.
                            if (mb.size != 6) continue
                            // Each byte becomes two lowercase hex digits, e.g. bytes 0A 1B ...
                            // give "0a:1b:...".
                            val candidate = mb.joinToString(":") { "%02x".format(it) }
                            // Bỏ MAC rỗng hoặc MAC giả
                            if (candidate == "00:00:00:00:00:00" || candidate == "02:00:00:00:00:00") continue
                            // Example: if ap0 and wlan0 both have usable addresses, wlan0 wins
                            // whatever the order; with only ap0 and eth0, the one enumerated first
                            // is used.
                            if (nameLc == "wlan0") { mac = candidate; break } // ưu tiên wlan0 nếu có
                            if (firstNonStandard == null) firstNonStandard = candidate
                        }
                        if (mac == null) mac = firstNonStandard
                    } catch (e: Exception) {
                        Log.w("WegoNetwork", "getWifiMac failed: ${e.message}")
                    }
                    Log.i("WegoNetwork", "getWifiMac: $mac")
                    // Replies with an empty string when nothing usable was found or enumeration
                    // threw.
                    result.success(mac ?: "")
                }

                else -> result.notImplemented()
            }
        }
    }

    private fun startMonitor(
        cm: ConnectivityManager,
        ssid: String,
        password: String,
        result: MethodChannel.Result
    ) {
        // Clears the previous binding and callback first, so repeated starts replace rather than
        // stack callbacks; the process stays unbound until the new network arrives.
        stopMonitor(cm)
        wasLost = false

        // On Android Q and later with both SSID and password given, the request targets that SSID
        // with a WPA2 passphrase; otherwise any Wi-Fi network. Every variant removes INTERNET so a
        // network without internet access still matches.
        val request = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ssid.isNotEmpty() && password.isNotEmpty() -> {
                try {
                    val spec = WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase(password)
                        .build()
                    NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(spec)
                        .build()
                } catch (e: Exception) {
                    // If the specifier builder throws on the given SSID or passphrase, the request
                    // falls back to plain Wi-Fi.
                    Log.w("WegoNetwork", "Specifier build failed, using plain WiFi: ${e.message}")
                    NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build()
                }
            }
            else -> NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
        }

        // Ensures the start call's Result is answered once, by whichever of onAvailable, the
        // requestNetwork failure or the timeout comes first.
        val initialResolved = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())

        modemCallback = object : ConnectivityManager.NetworkCallback() {
            // Runs on ConnectivityManager's callback thread, so replies to Dart are posted to the
            // main looper.
            override fun onAvailable(network: Network) {
                Log.i("WegoNetwork", "Modem available: $network (wasLost=$wasLost)")
                cm.bindProcessToNetwork(network)
                modemNetwork = network

                // The first availability answers the start call; later ones notify Dart only after
                // an onLost, and otherwise just rebind.
                if (initialResolved.compareAndSet(false, true)) {
                    mainHandler.post { result.success(true) }
                } else if (wasLost) {
                    wasLost = false
                    mainHandler.post {
                        channel?.invokeMethod("onModemReconnected", null)
                    }
                }
            }

            // Does not unbind the process; it only records the loss for the next onAvailable.
            override fun onLost(network: Network) {
                Log.i("WegoNetwork", "Modem lost: $network")
                wasLost = true
                modemNetwork = null
            }
        }

        try {
            cm.requestNetwork(request, modemCallback!!)
            Log.i("WegoNetwork", "Monitor started for SSID: $ssid")
        } catch (e: Exception) {
            Log.e("WegoNetwork", "requestNetwork failed: ${e.message}")
            // Replies synchronously here, since requestNetwork failed on the calling thread.
            if (initialResolved.compareAndSet(false, true)) {
                result.success(false)
            }
            return
        }

        // Timeout 25s
        mainHandler.postDelayed({
            // If nothing answered within 25000 ms, replies false; the callback stays registered,
            // so a later onAvailable still binds and sets modemNetwork but sends no reply.
            if (initialResolved.compareAndSet(false, true)) {
                Log.w("WegoNetwork", "startMonitor initial timeout")
                result.success(false)
            }
        }, 25000)
    }

    private fun stopMonitor(cm: ConnectivityManager) {
        // Giải phóng process-binding và huỷ callback đang đăng ký.
        cm.bindProcessToNetwork(null)
        modemNetwork = null
        wasLost = false
        // Any exception from unregistering is ignored so stopping always finishes and clears the
        // field.
        modemCallback?.let {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (e: Exception) {
            }
        }
        modemCallback = null
        Log.i("WegoNetwork", "Monitor stopped")
    }

    /**
     * Bind process vào một mạng Wi-Fi.
     *
     * Nếu callback còn đăng ký và network đã lưu vẫn là Wi-Fi thì dùng lại binding đó.
     * Nếu không, request một mạng Wi-Fi không yêu cầu INTERNET và bind khi có.
     */
    private fun requestWifiAndBind(cm: ConnectivityManager, result: MethodChannel.Result) {
        // Dùng lại binding đã lưu nếu còn hợp lệ
        val cached = modemNetwork
        // Reuse needs a registered callback and a stored network whose capabilities still exist
        // and report Wi-Fi transport; a failed or null capability lookup falls through to a fresh
        // request.
        if (modemCallback != null && cached != null) {
            val nc = try { cm.getNetworkCapabilities(cached) } catch (e: Exception) { null }
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                try { cm.bindProcessToNetwork(cached) } catch (_: Exception) {}
                Log.i("WegoNetwork", "requestWifi: reused existing binding $cached")
                result.success(true)
                return
            }
        }

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Same once-only guard as in startMonitor, here with an 8000 ms limit.
        val resolved = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i("WegoNetwork", "requestWifi: onAvailable $network")
                cm.bindProcessToNetwork(network)
                modemNetwork = network
                if (resolved.compareAndSet(false, true)) {
                    mainHandler.post { result.success(true) }
                }
            }
            override fun onLost(network: Network) {
                Log.i("WegoNetwork", "requestWifi: onLost $network")
                // Clears only if the lost network is the stored one, so a network stored later by
                // another path is kept.
                if (modemNetwork == network) modemNetwork = null
            }
            override fun onUnavailable() {
                Log.w("WegoNetwork", "requestWifi: onUnavailable")
                // Replies false unless onAvailable or the timeout answered first.
                if (resolved.compareAndSet(false, true)) {
                    mainHandler.post { result.success(false) }
                }
            }
        }
        // Replaces any monitor callback from startMonitor, which also ends its onModemReconnected
        // notifications.
        modemCallback?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        modemCallback = cb

        try {
            cm.requestNetwork(request, cb)
        } catch (e: Exception) {
            Log.e("WegoNetwork", "requestWifi failed: ${e.message}")
            if (resolved.compareAndSet(false, true)) {
                result.success(false)
            }
            return
        }

        // Timeout 8s
        mainHandler.postDelayed({
            // After 8000 ms without an answer, replies false; cb remains registered and may still
            // bind later.
            if (resolved.compareAndSet(false, true)) {
                Log.w("WegoNetwork", "requestWifi: timeout")
                result.success(false)
            }
        }, 8000)
    }
}
