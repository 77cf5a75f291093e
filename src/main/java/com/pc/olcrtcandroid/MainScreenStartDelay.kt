/*
 * Waits 1.5 s, then calls onStart with whatever config the shared state holds at that moment. It
 * sets Connected only if the connection is still Connecting, so a state changed during the wait is
 * kept.
 */
package com.pc.olcrtcandroid

import androidx.compose.runtime.MutableState
import com.pc.olcrtcandroid.model.ClientConfig
import kotlinx.coroutines.delay

private class MainScreenStartDelay(
    private val onStart: (ClientConfig) -> Unit,
    private val configState: MutableState<ClientConfig>,
    private val connectionState: MutableState<ConnectionUiState>,
) {
    // Starts after a short pause and promotes a still-pending connection to connected.
    suspend fun run() {
        delay(1500L)
        onStart(configState.value)
        if (connectionState.value == ConnectionUiState.Connecting) {
            connectionState.value = ConnectionUiState.Connected
        }
    }
}
