/*
 * Saves one ClientConfig to a private SharedPreferences file and loads it back, filling in
 * fallback values for settings that are missing.
 */
package com.pc.olcrtcandroid.data

import android.content.Context
import com.pc.olcrtcandroid.model.ClientConfig

class ProfileStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun load(): ClientConfig {
        return ClientConfig(
            roomId = prefs.getString(KEY_ROOM_ID, null).orEmpty().ifBlank { ClientConfig().roomId },
            keyHex = prefs.getString(KEY_KEY_HEX, null).orEmpty().ifBlank { ClientConfig().keyHex },
            socksHost = prefs.getString(KEY_SOCKS_HOST, null).orEmpty().ifBlank { "127.0.0.1" },
            socksPort = prefs.getInt(KEY_SOCKS_PORT, 8809),
            mtu = prefs.getInt(KEY_MTU, 1500),
            dnsServer = prefs.getString(KEY_DNS_SERVER, null).orEmpty().ifBlank { "1.1.1.1" },
        )
    }

    fun save(config: ClientConfig) {
        // apply writes in the background, so a load right after it reads the in-memory values.
        prefs.edit()
            .putString(KEY_ROOM_ID, config.roomId)
            .putString(KEY_KEY_HEX, config.keyHex)
            .putString(KEY_SOCKS_HOST, config.socksHost)
            .putInt(KEY_SOCKS_PORT, config.socksPort)
            .putInt(KEY_MTU, config.mtu)
            .putString(KEY_DNS_SERVER, config.dnsServer)
            .apply()
    }

    private companion object {
        const val PREF_NAME = "olcrtc_android_profile"
        const val KEY_ROOM_ID = "room_id"
        const val KEY_KEY_HEX = "key_hex"
        const val KEY_SOCKS_HOST = "socks_host"
        const val KEY_SOCKS_PORT = "socks_port"
        const val KEY_MTU = "mtu"
        const val KEY_DNS_SERVER = "dns_server"
    }
}
