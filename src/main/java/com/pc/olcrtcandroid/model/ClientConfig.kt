/*
 * A client profile; each default applies wherever a caller gives no value.
 */
package com.pc.olcrtcandroid.model

data class ClientConfig(
    val roomId: String = "",
    val keyHex: String = "",
    val socksHost: String = "127.0.0.1",
    val socksPort: Int = 8809,
    val mtu: Int = 1500,
    val dnsServer: String = "1.1.1.1",
)
