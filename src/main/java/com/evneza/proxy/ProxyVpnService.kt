/*
 * Runs a VPN that sends the IPv4 traffic of the covered apps through a SOCKS5 or HTTP proxy, by
 * passing the VPN file descriptor and a generated YAML config to TProxyService on a background
 * thread. A start intent supplies the proxy settings; if it carries no host, the selected profile
 * is read from shared preferences instead. A "DISCONNECT" intent or onDestroy tears everything
 * down through stopVpn. Status, profile name, elapsed time and traffic totals are published
 * through companion StateFlows, which a coroutine refreshes once a second while isRunning is true.
 * isRunning guards both startVpn and stopVpn, so a repeated start or stop returns without doing
 * anything.
 */
package com.evneza.proxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import hev.sockstun.TProxyService
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProxyVpnService : VpnService() {
    /**
     * Set only after establish succeeds, read by the native thread, and closed and nulled by
     * stopVpn.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Set true just before the native thread starts and false first thing in stopVpn; the stats
     * loop also checks it on each pass.
     */
    private var isRunning = false

    private var statsJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts to it, so it is made once per
        // instance here rather than on every start command.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sent by the notification's Disconnect action; START_NOT_STICKY stops the system from
        // recreating the service after this stop.
        if (intent?.action == "DISCONNECT") {
            stopVpn()
            return START_NOT_STICKY
        }

        // A sticky restart delivers a null intent, so every value falls back to its default and
        // the empty host triggers the saved-profile lookup below.
        var host = intent?.getStringExtra("HOST") ?: ""
        var port = intent?.getIntExtra("PORT", 1080) ?: 1080
        var type = intent?.getStringExtra("TYPE") ?: "SOCKS5"
        var user = intent?.getStringExtra("USER") ?: ""
        var pass = intent?.getStringExtra("PASS") ?: ""
        var name = intent?.getStringExtra("PROFILE_NAME") ?: "Evneza Proxy"
        var dnsMode = intent?.getStringExtra("DNS_MODE") ?: "CLOUDFLARE"
        val splitPackages = intent?.getStringArrayListExtra("SPLIT_PACKAGES") ?: arrayListOf()

        // An empty host means the intent carried no settings, so the selected saved profile is
        // used instead.
        if (host.isEmpty()) {
            val prefs = getSharedPreferences("evneza_proxy_prefs", Context.MODE_PRIVATE)
            val selectedId = prefs.getString("selected_id", "") ?: ""
            val profilesJson = prefs.getString("profiles_json", null)
            if (!profilesJson.isNullOrEmpty() && selectedId.isNotEmpty()) {
                try {
                    val jsonArray = org.json.JSONArray(profilesJson)
                    var target: org.json.JSONObject? = null
                    // Linear search; the first object whose id matches wins.
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        // getString throws for an object without an id, and the catch below then
                        // abandons the whole lookup.
                        if (obj.getString("id") == selectedId) {
                            target = obj
                            break
                        }
                    }
                    if (target != null) {
                        host = target.getString("host")
                        // The port is stored as a string: "8080" gives 8080, while "abc" or an
                        // empty value gives 1080.
                        port = target.getString("port").toIntOrNull() ?: 1080
                        type = target.getString("type")
                        user = target.optString("user", "")
                        pass = target.optString("pass", "")
                        name = target.optString("name", "Evneza Proxy")
                        dnsMode = target.optString("dnsMode", "CLOUDFLARE")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // With no host, no foreground notification or VPN is started, yet START_STICKY is still
        // returned.
        if (host.isNotEmpty()) {
            _activeProfileName.value = name
            startForeground(NOTIF_ID, createNotification(name))
            startVpn(host, port, type, user, pass, dnsMode, splitPackages)
        }

        return START_STICKY
    }

    private fun startVpn(host: String, port: Int, type: String, user: String, pass: String, dnsMode: String, splitPackages: List<String>) {
        // A second start while running is ignored, even though the profile name and notification
        // above have already been updated.
        if (isRunning) return

        val builder = Builder()
            .setSession("EvnezaProxy")
            .setMtu(1500)
            .addAddress("10.0.0.2", 24)
            .addDnsServer("1.1.1.1")
            .addDnsServer("1.0.0.1")
            .addRoute("0.0.0.0", 0)

        // Apply split tunneling apps
        if (splitPackages.isNotEmpty()) {
            // Android rejects mixing allowed and disallowed apps on one builder, so only one list
            // is used. A package that is not installed throws and is skipped; with none left, our
            // own package is excluded as below.
            var added = false
            for (pkg in splitPackages) {
                try {
                    builder.addAllowedApplication(pkg)
                    added = true
                } catch (e: Exception) {
                    // ignore
                }
            }
            // If every listed package failed to install as allowed, the builder falls back to
            // covering everything except this app.
            if (!added) builder.addDisallowedApplication(packageName)
        } else {
            // Exclude our own package from the VPN
            builder.addDisallowedApplication(packageName)
        }

        // establish returns null when the app is not prepared for VPN use or its permission was
        // revoked.
        val descriptor = builder.establish()

        if (descriptor == null) {
            // Undoes the foreground state taken in onStartCommand; isRunning is still false, so no
            // other cleanup is needed.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        vpnInterface = descriptor

        // Single quotes inside YAML single-quoted scalars are escaped by doubling them
        fun quote(value: String) = value.replace("'", "''")

        // Compared case-insensitively; any type other than HTTP becomes socks5.
        val protocol = if (type.equals("HTTP", true)) "http" else "socks5"
        // Each string is single-quoted, so a host a'b is written as address: 'a''b'.
        val configContent = buildString {
            appendLine("tunnel:")
            appendLine("  mtu: 1500")
            appendLine("  ipv4: 10.0.0.2")
            appendLine("$protocol:")
            appendLine("  port: $port")
            appendLine("  address: '${quote(host)}'")
            // Credentials are written only when both user and pass are non-empty.
            if (user.isNotEmpty() && pass.isNotEmpty()) {
                appendLine("  username: '${quote(user)}'")
                appendLine("  password: '${quote(pass)}'")
            }
            appendLine("misc:")
            appendLine("  log-level: warn")
        }

        val configFile = File(filesDir, "tunnel.conf")
        // Rewritten in the app's private files directory on every start.
        configFile.writeText(configContent)

        // Must be set before startStatsTracker, whose loop exits as soon as isRunning is false.
        isRunning = true
        _vpnStatus.value = true
        startStatsTracker()

        // The native tunnel is kept off the main thread; if it throws, the whole VPN is torn down.
        thread {
            try {
                val fd = vpnInterface!!.fd
                TProxyService.TProxyStartService(configFile.absolutePath, fd)
            } catch (e: Exception) {
                e.printStackTrace()
                stopVpn()
            }
        }
    }

    private fun startStatsTracker() {
        // Cancels any earlier tracker so that only one loop writes the flows.
        statsJob?.cancel()
        statsJob = CoroutineScope(Dispatchers.Default).launch {
            // The TrafficStats totals are device-wide counters, so the differences count all
            // device traffic since connecting, not only proxied traffic.
            val startTime = System.currentTimeMillis()
            val startRx = TrafficStats.getTotalRxBytes()
            val startTx = TrafficStats.getTotalTxBytes()

            while (isActive && isRunning) {
                // Connection duration
                val currentTime = System.currentTimeMillis()
                // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as
                // 01:02:05.
                val diffSeconds = (currentTime - startTime) / 1000
                val hours = diffSeconds / 3600
                val minutes = (diffSeconds % 3600) / 60
                val seconds = diffSeconds % 60
                _connectionDuration.value = String.format("%02d:%02d:%02d", hours, minutes, seconds)

                // Real-time traffic stats
                val currentRx = TrafficStats.getTotalRxBytes()
                val currentTx = TrafficStats.getTotalTxBytes()

                var downBytes: Long = 0
                // If the platform reports UNSUPPORTED for the baseline, the total stays at 0 B.
                if (startRx != TrafficStats.UNSUPPORTED.toLong()) {
                    // coerceAtLeast keeps the total from going negative if the counters drop below
                    // the baseline.
                    downBytes = (currentRx - startRx).coerceAtLeast(0)
                }

                var upBytes: Long = 0
                if (startTx != TrafficStats.UNSUPPORTED.toLong()) {
                    upBytes = (currentTx - startTx).coerceAtLeast(0)
                }

                _trafficDownload.value = formatBytes(downBytes)
                _trafficUpload.value = formatBytes(upBytes)

                // The loop ends within about a second after isRunning becomes false, or at once on
                // cancel.
                delay(1000)
            }
        }
    }

    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        // exp is the whole number of 1024 powers: 1536 bytes gives exp 1 and 'K', producing "1.5
        // KB", and 5,000,000 bytes gives exp 2, producing "4.8 MB".
        val exp = (Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt()
        val pre = "KMGTPE"[exp - 1]
        return String.format("%.1f %sB", bytes / Math.pow(1024.0, exp.toDouble()), pre)
    }

    private fun stopVpn() {
        // The guard makes a second call a no-op, such as onDestroy after a Disconnect has already
        // stopped everything.
        if (!isRunning) return
        isRunning = false
        statsJob?.cancel()
        // The flows are reset to the same values the companion starts with.
        _vpnStatus.value = false
        _activeProfileName.value = ""
        _connectionDuration.value = "00:00:00"
        _trafficUpload.value = "0 B"
        _trafficDownload.value = "0 B"

        try {
            // Errors are swallowed so that the interface is still closed and the service still
            // stops.
            TProxyService.TProxyStopService()
        } catch (e: Exception) {
            // ignore
        }

        // Closing the descriptor removes the VPN interface.
        vpnInterface?.close()
        vpnInterface = null

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotification(name: String): Notification {
        // Tapping the notification opens MainActivity; the low priority keeps it quiet.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Evneza Proxy Active")
            .setContentText("Connected to: $name")
            .setSmallIcon(R.drawable.logo_evneza)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

        // Routes back into onStartCommand, where the DISCONNECT action calls stopVpn.
        val disconnectIntent = Intent(this, ProxyVpnService::class.java).apply {
            action = "DISCONNECT"
        }

        builder.addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Disconnect",
            PendingIntent.getService(
                this,
                1,
                disconnectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        return builder.build()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW shows the ongoing notification without sound.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Evneza Proxy Connection Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Displays running status of Evneza Proxy connection"
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        // Cleans up in case the system destroys the service while it is still running.
        stopVpn()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "evneza_proxy_vpn_channel"
        private const val NOTIF_ID = 2026

        /**
         * Kept in the companion, so the state is shared process-wide and the UI can observe it
         * without binding to the service.
         */
        private val _vpnStatus = MutableStateFlow(false)
        val vpnStatus: StateFlow<Boolean> = _vpnStatus.asStateFlow()

        private val _activeProfileName = MutableStateFlow("")
        val activeProfileName: StateFlow<String> = _activeProfileName.asStateFlow()

        private val _connectionDuration = MutableStateFlow("00:00:00")
        val connectionDuration: StateFlow<String> = _connectionDuration.asStateFlow()

        private val _trafficUpload = MutableStateFlow("0 B")
        val trafficUpload: StateFlow<String> = _trafficUpload.asStateFlow()

        private val _trafficDownload = MutableStateFlow("0 B")
        val trafficDownload: StateFlow<String> = _trafficDownload.asStateFlow()
    }
}
