/*
 * Runs the VPN as a foreground service. A start intent becomes a ClientConfig, and one worker
 * thread then starts the core, establishes the tun interface and launches tun2socks on it, in that
 * order; a failing step releases what was started and sets an error status. Stop, revoke and
 * destroy queue the same release on that worker, so it never overlaps a connect.
 */
package com.pc.olcrtcandroid.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.pc.olcrtcandroid.R
import com.pc.olcrtcandroid.core.BinaryOlcrtcCore
import com.pc.olcrtcandroid.model.ClientConfig
import com.pc.olcrtcandroid.runtime.RuntimeState
import java.util.concurrent.Executors

class OlcrtcVpnService : VpnService() {
    // One worker runs every start and stop in order, off the main thread; only it touches the parts.
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Each part is stored as soon as it exists, so release() can free it when a later step fails.
     */
    private var core: BinaryOlcrtcCore? = null
    private var tun: ParcelFileDescriptor? = null
    private var tun2Socks: Tun2SocksRunner? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // An extra missing from the intent takes the ClientConfig default: an intent with
                // only room_id connects on port 8809 with mtu 1500.
                val defaults = ClientConfig()
                val config = ClientConfig(
                    roomId = intent.getStringExtra("room_id") ?: defaults.roomId,
                    keyHex = intent.getStringExtra("key_hex") ?: defaults.keyHex,
                    socksHost = intent.getStringExtra("socks_host") ?: defaults.socksHost,
                    socksPort = intent.getIntExtra("socks_port", defaults.socksPort),
                    mtu = intent.getIntExtra("mtu", defaults.mtu),
                    dnsServer = intent.getStringExtra("dns_server") ?: defaults.dnsServer,
                )
                startForeground(NOTIFICATION_ID, buildNotification())
                RuntimeState.setStatus("connecting")
                worker.execute { connect(config) }
            }
            // Queued behind any connect still running, not run at once.
            ACTION_STOP -> stopVpn()
        }
        // A null or unknown action does nothing; START_NOT_STICKY keeps the system from restarting
        // the service after its process is killed.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        RuntimeState.log("[vpn] revoked by the system")
        stopVpn()
    }

    override fun onDestroy() {
        // The release is queued first; shutdown() still runs tasks already submitted before the
        // worker ends.
        stopVpn()
        worker.shutdown()
        super.onDestroy()
    }

    private fun connect(config: ClientConfig) {
        RuntimeState.log("[vpn] starting core room=${config.roomId} socks=${config.socksHost}:${config.socksPort}")
        val core = BinaryOlcrtcCore(this).also { core = it }
        if (!core.startClient(config.roomId, config.keyHex, config.socksHost, config.socksPort, false)) {
            return fail("core")
        }

        RuntimeState.log("[vpn] establishing interface mtu=${config.mtu} dns=${config.dnsServer}")
        // The app itself stays outside the tunnel, so the core's own traffic is not looped back.
        val tun = runCatching {
            // A builder exception, such as a bad mtu, is logged and ends in fail("interface"); a
            // null from establish() ends there too, without its own log line.
            Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(config.mtu)
                .addAddress(TUN_ADDRESS, 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(config.dnsServer)
                .addDisallowedApplication(packageName)
                .establish()
        }.onFailure { RuntimeState.log("[vpn] interface setup failed: ${it.message}") }.getOrNull()
            ?: return fail("interface")
        this.tun = tun

        RuntimeState.log("[vpn] starting tun2socks on fd=${tun.fd}")
        val runner = Tun2SocksRunner(this).also { tun2Socks = it }
        if (!runner.start(tun, config.socksHost, config.socksPort, config.mtu)) {
            return fail("tun2socks")
        }
        RuntimeState.log("[vpn] connected")
        RuntimeState.setStatus("connected")
    }

    /**
     * Unlike stopVpn, this leaves the service started: it releases what connect stored, drops the
     * notification and ends with a status naming the failed step.
     */
    private fun fail(step: String) {
        RuntimeState.log("[vpn] $step failed, releasing what was started")
        release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        RuntimeState.setStatus("error: $step")
    }

    private fun stopVpn() {
        worker.execute {
            RuntimeState.log("[vpn] stopping")
            release()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            RuntimeState.setStatus("idle")
        }
    }

    /**
     * tun2socks ends first, since it reads the tun descriptor and uses the core's SOCKS port;
     * nulling each field makes a repeated release, as fail then stop, do nothing.
     */
    private fun release() {
        tun2Socks?.stop()
        tun2Socks = null
        core?.stopClient()
        core = null
        tun?.close()
        tun = null
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists changes nothing, so every start can repeat this.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.vpn_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val ACTION_START = "com.pc.olcrtcandroid.action.START"
        const val ACTION_STOP = "com.pc.olcrtcandroid.action.STOP"
        const val CHANNEL_ID = "olcrtc_vpn"
        const val NOTIFICATION_ID = 1
        const val TUN_ADDRESS = "10.8.0.2"
    }
}
