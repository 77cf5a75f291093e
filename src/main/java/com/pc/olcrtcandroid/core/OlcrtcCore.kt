/*
 * Contract for launching and stopping the client; startClient returns success.
 */
package com.pc.olcrtcandroid.core

interface OlcrtcCore {
    fun startClient(roomId: String, keyHex: String, socksHost: String, socksPort: Int, debug: Boolean): Boolean
    fun stopClient()
}
