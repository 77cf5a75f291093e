package com.pc.olcrtcandroid

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.core.content.ContextCompat
import com.pc.olcrtcandroid.data.ProfileStore
import com.pc.olcrtcandroid.model.ClientConfig
import com.pc.olcrtcandroid.runtime.RuntimeState
import com.pc.olcrtcandroid.vpn.OlcrtcVpnService

class MainActivity : ComponentActivity() {
    private lateinit var profileStore: ProfileStore
    private var pendingConfig: ClientConfig? = null

    /**
     * Holds the config across the system VPN consent dialog. It is cleared on either result, so a
     * later grant never starts an old config.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            pendingConfig?.let { startVpnService(it) }
        } else {
            RuntimeState.log("[ui] VPN permission denied")
            RuntimeState.setStatus("permission denied")
        }
        pendingConfig = null
    }

    private val notificationsPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        RuntimeState.log("[ui] notifications permission granted=$granted")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationsPermissionIfNeeded()
        profileStore = ProfileStore(this)
        val initial = profileStore.load()

        setContent {
            MaterialTheme {
                MainScreen(
                    initial,
                    { updated ->
                        profileStore.save(updated)
                        requestVpnPermissionAndStart(updated)
                    },
                    {
                        stopVpnService()
                    }
                )
            }
        }
    }

    private fun requestNotificationsPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions grant it at
        // install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (granted) return
        notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun requestVpnPermissionAndStart(config: ClientConfig) {
        // prepare returns null when this app already holds VPN consent, so no dialog is shown.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent == null) {
            startVpnService(config)
            return
        }
        pendingConfig = config
        vpnPermissionLauncher.launch(prepareIntent)
    }

    private fun startVpnService(config: ClientConfig) {
        val intent = Intent(this, OlcrtcVpnService::class.java).apply {
            action = "com.pc.olcrtcandroid.action.START"
            putExtra("room_id", config.roomId)
            putExtra("key_hex", config.keyHex)
            putExtra("socks_host", config.socksHost)
            putExtra("socks_port", config.socksPort)
            putExtra("mtu", config.mtu)
            putExtra("dns_server", config.dnsServer)
        }
        // From API 26 this is required to start a foreground service. The service must then call
        // startForeground promptly.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopVpnService() {
        val intent = Intent(this, OlcrtcVpnService::class.java).apply {
            action = "com.pc.olcrtcandroid.action.STOP"
        }
        // Sent as an intent action rather than stopService, so the service receives STOP in
        // onStartCommand.
        startService(intent)
    }
}
